package com.zenrirex.soundloc;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * Produces stereo test signals in which the right channel is offset from the left by the time
 * difference a source at the given azimuth would cause between the two microphones.
 */
public class SynthDevice extends AudioDevice {

    /**
     * Describes the possible types of signal.
     */
    public enum SigType {
        IMPULSE, NOISE, SINE
    }
    private AudioFormat mAf;
    private SigType mType;
    private long mAmpMax;
    private long mAmpOffset;
    private float mSineFreq;
    private double mVirtITDsecs;
    private int mVirtITDspls;
    private long mSineSplNum = 0;

    /**
     * Create a synthetic sound output device, implementing the interface of AudioDevice.
     *
     * @param type       Type of signal to produce.
     * @param azAngle    Azimuth of the virtual sound source.
     * @param baseline   Distance between the two microphones in meters.
     * @param tfSizeSecs Size in seconds of the time frame to read.
     * @param af         Parameters of the audio to produce.
     */
    public SynthDevice(SigType type, double azAngle, double baseline, double tfSizeSecs,
            AudioFormat af) {
        super(tfSizeSecs);

        mType = type;
        // The output is always two-channel, signed and little-endian, which matches readRaw
        // writing each sample low byte first.
        mAf = new AudioFormat(af.getSampleRate(), af.getSampleSizeInBits(), 2, true, false);

        mAmpMax = (1L << af.getSampleSizeInBits()) - 1;
        // The shift binds after the subtraction, so this is 1 << (bits - 1). For 16 bits it is
        // 32768, and mAmpMax - mAmpOffset peaks at 32767.
        mAmpOffset = 1L << af.getSampleSizeInBits() - 1;

        // virtual ITD calculation
        double ITDmax = baseline / LocalizationAlgorithm.soundSpeed;
        mVirtITDsecs = baseline * Math.sin(azAngle * Math.PI / 180.0) / LocalizationAlgorithm.soundSpeed;
        // Keeps the delay within plus or minus baseline / soundSpeed.
        if (Math.abs(mVirtITDsecs) > ITDmax) {
            mVirtITDsecs = ITDmax * Math.signum(mVirtITDsecs);
        }

        // For example, 0.0005 s at 44100 Hz rounds to 22 samples.
        mVirtITDspls = (int) Math.round(mVirtITDsecs * af.getSampleRate());
    }

    /**
     * Set the frequency for sine waves.
     *
     * This is only meaningful when constructing with type = SigType.SINE.
     *
     * @param f The frequency.
     */
    public void setSineFreq(float f) {
        mSineFreq = f;
    }

    @Override
    public AudioFormat getFormat() {
        return mAf;
    }

    @Override
    protected void readRaw(byte[] rawData) throws IOException {
        // these are the output buffered signals
        long[] outBufLeft = new long[mTFSizeSpls];
        long[] outBufRight = new long[mTFSizeSpls];

        // fill in the buffers with the desired signal
        switch (mType) {
            case IMPULSE:
                impulse(outBufLeft, outBufRight);
                break;
            case NOISE:
                noise(outBufLeft, outBufRight);
                break;
            case SINE:
                sine(outBufLeft, outBufRight);
                break;
            default:
                throw new IOException("SynthDevice.readRaw(): Unknown signal type selected!");
        }

        int rawCount = 0;
        for (int i = 0; i < mTFSizeSpls; ++i) {
            long value = outBufLeft[i];
            // The arithmetic shift keeps negative samples sign-extended across their bytes.
            for (int n = 0; n < mSampleSizeInBytes; ++n) {
                rawData[rawCount++] = (byte) (value & 0xFF);
                value = value >> 8;
            }

            value = outBufRight[i];
            for (int n = 0; n < mSampleSizeInBytes; ++n) {
                rawData[rawCount++] = (byte) (value & 0xFF);
                value = value >> 8;
            }
        }
    }

    /**
     * Generate and fill in a buffer with an impulse, taking ITD into account.
     *
     * @param outBufLeft  Left channel: the signal is always placed in the middle of this array.
     * @param outBufRight Right channel.
     */
    private void impulse(long[] outBufLeft, long[] outBufRight) {
        outBufLeft[mTFSizeSpls >> 1] = mAmpMax - mAmpOffset;
        outBufRight[(mTFSizeSpls >> 1) - mVirtITDspls] = mAmpMax - mAmpOffset;
    }

    /**
     * Generate and fill in a buffer with noise, taking ITD into account.
     *
     * @param outBufLeft  Left channel.
     * @param outBufRight Right channel.
     */
    private void noise(long[] outBufLeft, long[] outBufRight) {
        int ITDrspls = mVirtITDspls / 2;
        int ITDlspls;
        if (mVirtITDspls % 2 != 0) {
            if (mVirtITDspls < 0) {
                ITDlspls = (-mVirtITDspls / 2) + 1;
            } else {
                ITDlspls = (-mVirtITDspls / 2) - 1;
            }
        } else {
            ITDlspls = -mVirtITDspls / 2;
        }

        // Padding by the larger shift keeps every index in the copy loop inside noiseBuf.
        int ITDpads = (Math.abs(ITDlspls) > Math.abs(ITDrspls)) ?
                Math.abs(ITDlspls) : Math.abs(ITDrspls);

        // keep in mind that the noise buffer is padded on either side by ITDpads samples and that
        // the ITD is the number of samples to shift right/left from the center of the buffer
        long[] noiseBuf = new long[mTFSizeSpls + 2 * ITDpads];
        // generate the noise
        for (int i = 0; i < noiseBuf.length; i++) {
            // Values fall between -mAmpOffset and mAmpMax - mAmpOffset, for example -32768 to
            // 32767 at 16 bits.
            noiseBuf[i] = Math.round(mAmpMax * Math.random()) - mAmpOffset;
        }

        // fill in the output buffers, taking into account the padding
        for (int i = 0; i < mTFSizeSpls; ++i) {
            outBufLeft[i] = noiseBuf[i + ITDpads + ITDlspls];
            outBufRight[i] = noiseBuf[i + ITDpads + ITDrspls];
        }
    }

    private void sine(long[] outBufLeft, long[] outBufRight) {
        // ITD made of a phase difference (in radians)
        double phase = mVirtITDsecs * Math.PI * mSineFreq;

        for (int i = 0; i < mTFSizeSpls; ++i) {
            // The sample counter persists across calls, so the sine stays continuous from frame to
            // frame.
            double t = mSineSplNum++ / mAf.getSampleRate();
            outBufLeft[i] = Math.round(
                    (mAmpMax - mAmpOffset) * Math.sin(2 * Math.PI * mSineFreq * t - phase));
            outBufRight[i] = Math.round(
                    (mAmpMax - mAmpOffset) * Math.sin(2 * Math.PI * mSineFreq * t + phase));
        }
    }
}
