/*
 * Supplies audio frames from a WAV file to the AudioDevice reading path and reports the file's own
 * format. Playback loops: when a read comes up short, the stream is reopened at the start of the
 * file and the rest of the buffer is read from there.
 */
package com.zenrirex.soundloc;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class WavDevice extends AudioDevice {

    private File mWavFile;
    private AudioInputStream mIStream;

    WavDevice(double tfSizeSecs, String path) throws IOException,
            UnsupportedAudioFileException {

        super(tfSizeSecs);

        mWavFile = new File(path);
        mIStream = AudioSystem.getAudioInputStream(mWavFile);
    }

    @Override
    public AudioFormat getFormat() {
        return mIStream.getFormat();
    }

    @Override
    protected void readRaw(byte[] rawData) throws IOException {
        assert rawData.length != 0 : "rawData.length == 0!";

        // Returns -1 at end of stream, or fewer bytes than requested, and both count as a short
        // read below.
        int bytesRead = mIStream.read(rawData, 0, rawData.length);

        // circular buffering if necessary
        if (bytesRead < rawData.length) {
            try {
                mIStream.close();
                // The file is opened again, so reading starts over at its first audio frame.
                mIStream = AudioSystem.getAudioInputStream(mWavFile);
                // fill the rest of the buffer from the start of the file
                int off = Math.max(bytesRead, 0);
                mIStream.read(rawData, off, rawData.length - off);
            } catch (Exception e) {
                // Any failure while reopening or refilling ends the whole process.
                e.printStackTrace();
                System.exit(1);
            }
        }
    }
}
