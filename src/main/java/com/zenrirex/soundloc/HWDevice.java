package com.zenrirex.soundloc;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Class for the interface to sound hardware.
 * 
 */
public class HWDevice extends AudioDevice {
    // reference to the audio line opened with the hardware device,
    // the audio input stream linked to it
    private TargetDataLine mLine;
    private AudioInputStream mIStream;

    /**
     * Standard constructor.
     *
     * @param bufferSecs size of the audio buffer in seconds
     * @param audioFormat audio format to open the sound device with
     * @param mixerInfo mixer information for the sound device to open
     * @throws UnsupportedAudioFileException if format is unsupported
     * @throws LineUnavailableException if audio line becomes unavailable
     * @throws IOException if I/O error occurs
     */
    public HWDevice(double bufferSecs, AudioFormat audioFormat, Mixer.Info mixerInfo)
            throws IOException, UnsupportedAudioFileException, LineUnavailableException {
        super(bufferSecs);
        // The line is obtained for the given format on the chosen mixer and started before
        // wrapping, so the stream delivers live capture data.
        mLine = AudioSystem.getTargetDataLine(audioFormat, mixerInfo);
        mLine.open();
        mLine.start();
        mIStream = new AudioInputStream(mLine);
    }

    @Override
    public AudioFormat getFormat() {
        // The format comes from the stream, which takes it from the line.
        return mIStream.getFormat();
    }

    @Override
    protected void readRaw(byte[] buffer) throws IOException {
        // AudioInputStream reads whole frames only, so buffer length should be a multiple of the
        // frame size. Only a negative count, meaning end of stream, is an error; a shorter
        // positive count is accepted.
        int bytesRead = mIStream.read(buffer,0, buffer.length);
        if (bytesRead<0)
            throw new IOException("HWDevice.readRaw(): Audio bytes requested: " + buffer.length + "; read: " + bytesRead);
    }
}
