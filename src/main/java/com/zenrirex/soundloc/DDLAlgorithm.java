package com.zenrirex.soundloc;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * Compares the two spectra under a set of candidate delays; the output peaks where left and right
 * differ least.
 */
public class DDLAlgorithm extends LocalizationAlgorithm {
	
	private int mNDelays, mFFTSize, mFFTSize_2;
	private FFT mFFT;
	// Phase factors e^(-i w eta_k), real and imaginary parts interleaved
	private float[] mDelayFactors;
	// DDL coincidence map integrated over successive timeframes
	private float[] mCoincMap;
	// Coincidence map integration rate for successive time frames:
	//   new_val = old_val * beta + current_val
	private float mBeta;	
	
	private float mLeftIn[], mRightIn[], mWindow[];
		
	public DDLAlgorithm(double baseline, int nDelays, double beta, int FFTSize, double tfSizeSecs, AudioDevice device) {
		super(baseline, tfSizeSecs, device);
		
		mNDelays = nDelays;
		mFFTSize = FFTSize;
		mBeta = (float)beta;		
	}

	@Override
	protected void initAlg() throws FileNotFoundException {
		// The timeframe is zero-padded up to the FFT size
		if (mFFTSize < mTFSizeSpls)
			throw new IllegalArgumentException("DDLAlgorithm.initAlg(): Size of FFT smaller than size of timeframe!");

		mLeftIn = new float[mTFSizeSpls];
		mRightIn = new float[mTFSizeSpls];
		mWindow = new float[mTFSizeSpls];
		
		// Precompute a Hamming function
		double angleStep = Math.PI * 2 / (mTFSizeSpls - 1);
		double angle = 0;
		for (int i = 0; i < mTFSizeSpls; i++) {
			mWindow[i] = 0.54f - 0.46f * (float)Math.cos(angle);
			angle += angleStep;
		}
				
		mFFT = new FFT(mFFTSize);
		mFFTSize_2 = mFFTSize >> 1;

		// Interleaved re/im pairs at index (delay * mFFTSize_2 + bin) * 2.
		mDelayFactors = new float[mNDelays * mFFTSize_2 * 2];
		mCoincMap = new float[mFFTSize_2 * mNDelays];  // Compute only positive frequencies

		double eta;

		// Calculate delay factors for sinusoidally spaced delays between
		// [-mMaxITDsecs / 2, mMaxITDsecs / 2]
		for (int i = 0; i < mNDelays; i++) {
			// Delay i runs from -mMaxITDsecs/2 at i = 0 to +mMaxITDsecs/2 at the last index. The
			// sine spacing pairs with the evenly spaced azimuths from initAzVals.
			eta = mMaxITDsecs / 2d * Math.sin(i / (mNDelays - 1d) * Math.PI - Math.PI / 2);
			for (int y = 0; y < mFFTSize_2; y++) {
				// Phase shift of delay eta at the frequency of bin y
				double phi = - 2 * Math.PI * ((double)(y * mADevice.getFormat().getSampleRate()) / mFFTSize) * eta; 
				// Bin y lies at y * fs / mFFTSize Hz; for example, bin 10 at 44100 Hz with 1024
				// points is about 430.7 Hz.
				mDelayFactors[(i * mFFTSize_2 + y) * 2] = (float)Math.cos(phi);
				mDelayFactors[(i * mFFTSize_2 + y) * 2 + 1] = (float)Math.sin(phi);
			}
		}

		// Log delay factors
		if (mLogging){
			PrintStream out = new PrintStream(mLogPath + "DDL_DelayPhases.log");
			out.println("#");			
			out.println("# Column 1: azimuth (degrees); Column2: frequency (Hz); Column 3: unwrapped phase");
			out.println("#");
			double dFreq = (double)mADevice.getFormat().getSampleRate() / mFFTSize;
			double past_angle = 0;
			double delta;
			for (int i = 0; i < mNDelays; i++) {
				// Unwrapping restarts at bin 0 for each delay.
				past_angle = 0;
				for (int y = 0; y < mFFTSize_2; y++) {
					out.print(String.valueOf(mAzVals[i]) + '\t'); 
					out.print(String.valueOf(y * dFreq) + '\t');
					double phase = Math.atan2(mDelayFactors[(i * mFFTSize_2 + y) * 2 + 1], mDelayFactors[(i * mFFTSize_2 + y) * 2]);
					// Adds the multiple of 2π that brings the phase closest to the previous bin's
					// value.
					delta = (past_angle - phase) * (1 / (2 * Math.PI));
					phase = phase +  Math.round(delta) * 2 * Math.PI;
					out.println(String.valueOf(phase));
					past_angle = phase;					
				}
				out.println();
			}			
			out.close();
		}
	}

	@Override
	protected float[] initAzVals() {
		float[] azVals = new float[mNDelays];
		// Azimuths are stored in reverse order
		for (int i = 0; i < mNDelays; i++) {
			azVals[mNDelays - 1 - i] = 90 - ((float)i / (mNDelays - 1)) * 180;
		}
		return azVals;
	}

	// Both channels must have the same length!
	@Override
	protected float[] execute(float[] left, float[] right) throws FileNotFoundException {
		assert left.length == right.length : "Left and right channels must have the same length!";
		assert left.length == mTFSizeSpls : "Input signals must have length equal to timeframe size";

		// Apply a Hamming window function to the input signals
		for (int i = 0; i < mTFSizeSpls; i++) {
			mLeftIn[i] = mWindow[i] * left[i];
			mRightIn[i] = mWindow[i] * right[i];			
		}

		// copyOf zero-pads to mFFTSize. From here left and right hold the spectra; the caller's
		// arrays are untouched.
		left = mFFT.compute(Arrays.copyOf(mLeftIn, mFFTSize));
		right = mFFT.compute(Arrays.copyOf(mRightIn, mFFTSize));

		// Compute DDL coincidence detection map
		for (int i = 0; i < mNDelays; i++) {
			for (int y = 0; y < mFFTSize_2; y++) {
				float left_re = left[y << 1];
				float left_im = left[(y << 1) + 1];
				float right_re = right[y << 1];
				float right_im = right[(y << 1) + 1];
				float delay_re = mDelayFactors[(i * mFFTSize_2 + y) << 1];
				float delay_im = mDelayFactors[((i * mFFTSize_2 + y) << 1) + 1];
				
				// Total complex coincidence between left and right function in frequency domain 
				float compl_re = (left_re - right_re) * delay_re - (left_im + right_im) * delay_im;				
				float compl_im = (left_im - right_im) * delay_re + (left_re + right_re) * delay_im;

				// Leaky integration of the coincidence magnitude
				mCoincMap[i * mFFTSize_2 + y] *= mBeta;
				mCoincMap[i * mFFTSize_2 + y] += (float)Math.sqrt(compl_re * compl_re + compl_im * compl_im);
			}			
		}

		// Log coincidence map
		if (mLogging){			
			// One log file per timeframe, named by mTFNum.
			PrintStream out = new PrintStream(mLogPath + "DDL_CoincMap_" + (mTFNum) + ".log");
			double dFreq = (double)mADevice.getFormat().getSampleRate() / mFFTSize;
			
			out.println("#");
			out.println("# Column 1: azimuth (degrees); Column2: frequency (Hz); Column 3: dissimilarity");
			out.println("#");
			for (int i = 0; i < mNDelays; i++) {
				for (int y = 0; y < mFFTSize_2; y++) {
					out.println(String.valueOf(mAzVals[i]) + '\t' + y * dFreq + '\t' + mCoincMap[i * mFFTSize_2 + y]);					
				}
				out.println();
			}			
			out.close();
		}

		float[] chans = new float[mNDelays];
		float max = -Float.MAX_VALUE;
		float min = Float.MAX_VALUE;
		// Sum the contributions of different frequencies
		// Also reverse the delay order since azimuth list is reversed as well
		for (int i = 0; i < mNDelays; i++) {
			for (int y = 0; y < mFFTSize_2; y++) {
				// Summing over bins gives one dissimilarity per delay, stored at the reversed
				// index to follow the azimuth order.
				chans[mNDelays - 1 - i] += mCoincMap[i * mFFTSize_2 + y];				
			}
			// Minimum dissimilarity is expected in the direction of the sound source
			if (chans[mNDelays - 1 - i] >= max)
				max = chans[mNDelays - 1 - i];
			if (chans[mNDelays - 1 - i] < min)
				min = chans[mNDelays - 1 - i];
		}

		float factor = max > min ? 1.0f / (max - min) : 0f;
		
		for (int i = 0; i < chans.length; i++) {
			// Inverted scaling: the least dissimilarity becomes 1 and the largest 0; a flat map
			// yields all zeros.
			chans[i] = (max - chans[i]) * factor;			
		}
				
		return chans;
	}
}
