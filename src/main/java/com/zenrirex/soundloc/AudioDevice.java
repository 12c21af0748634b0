package com.zenrirex.soundloc;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

/**
 * Abstract class to open any stereo sound device in various formats.  
 */
public abstract class AudioDevice {
	
	/** Length of time-frames in seconds*/
	protected double mTFSizeSecs;
	/** Length of time-frames in samples*/
	protected int mTFSizeSpls;
	/** The size of one sample in bytes.*/
	protected int mSampleSizeInBytes;
		
	private AudioFormat mAf;
	private byte[] mRawBuff;
	private long mNormOffset;
	private float mNormFactor;	
	
	public AudioDevice(double TFsizeSecs) {
		mTFSizeSecs = TFsizeSecs;
	}
	
	/**
	 * Returns the audio format delivered by the device.
	 * @return The device's audio format.
	 */
	public abstract AudioFormat getFormat();
	
	/**
	 * Reads raw audio bytes from the device into the given buffer.
	 * @param buf Buffer to fill with raw audio data.
	 * @throws IOException if reading from the device fails.
	 */
	protected abstract void readRaw(byte[] buf) throws IOException;
	
	/**
	 * Allocates the raw buffer and computes the normalization parameters from the device's format.
	 * @throws IOException if the audio data is not stereo.
	 */
	public final void init() throws IOException {
		mAf = getFormat();
		if (mAf.getChannels() != 2)
			throw new IOException("AudioDevice.init(): Only stereo (2 channels) audio data accepted!");
		int fs = Math.round(mAf.getSampleRate());		

		// Timeframe length is rounded to whole samples. For example, 0.05 s at 44100 Hz gives 2205
		// samples per channel.
		mTFSizeSpls = (int)Math.round(mTFSizeSecs * fs);
		// The frame size covers both channels, so 2205 frames of 16-bit stereo need 8820 bytes.
		mRawBuff = new byte[mTFSizeSpls * mAf.getFrameSize()];
		// For 16 bits the offset is 32768 and the factor is 2/65535, so -32768 maps to -1 and
		// 32767 maps to +1.
		mNormOffset = (1L << (mAf.getSampleSizeInBits()-1));
		mNormFactor = 2f / ((1L << mAf.getSampleSizeInBits()) - 1f);
		
		// Whole bytes only: read() consumes this many bytes per channel sample.
		mSampleSizeInBytes = mAf.getSampleSizeInBits() >> 3;
	}

	/**
	 * Reads a frame of stereo data from the audio device.  Every sample comprises mSampleSizeInBytes bytes, 
	 *   left and right samples alternating in the raw data.
	 * @param left	Left channel audio data.
	 * @param right Right channel audio data.
	 * @see		#init()
	 */
	public final void read(float[] left, float[] right) throws IOException {
		assert left.length == mTFSizeSpls : "Invalid sample buffer length";
		assert left.length == right.length : "Left sample buffer length != right sample buffer length";
		
		readRaw(mRawBuff);
		
		int off = 0;		
		for (int i = 0; i < mTFSizeSpls; i++) {

			// Only the most significant byte carries the sign
			long lbuf = 0;
			// Bytes are taken from the highest offset down, which reads each sample as
			// little-endian. Only the top byte keeps its sign; the lower ones are masked to
			// 0..255.
			for (int j = mSampleSizeInBytes; j > 0; j--)
				lbuf = (lbuf << 8) + (j == mSampleSizeInBytes ? mRawBuff[off + j - 1] : mRawBuff[off + j - 1] & 0xFF); 
			
			// The right sample follows the left one directly in the raw buffer.
			off += mSampleSizeInBytes;			
			
			long rbuf = 0;
			for (int j = mSampleSizeInBytes; j > 0; j--)
				rbuf = (rbuf << 8) + (j == mSampleSizeInBytes ? mRawBuff[off + j - 1] : mRawBuff[off + j - 1] & 0xFF); 
			
			off += mSampleSizeInBytes;

			// Shift signed samples to the unsigned range and scale to [-1, 1]
			left[i] = (mNormOffset + lbuf) * mNormFactor - 1.0f;
			right[i] = (mNormOffset + rbuf) * mNormFactor - 1.0f;
		}	
	}
}
