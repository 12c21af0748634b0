package com.zenrirex.soundloc;

import java.util.Arrays;

/**
 * Abstract class to be extended to implement any audio filter.
 * It is possible to subclass this class in order to implement various kinds of linear processing,
 *   as one sample of output may depend on a number of samples of the input signal. 
 */
public abstract class AudioFilter {
	
	/**
	 * To be implemented by subclasses, sample per sample filtering.
	 * @param x Input sample
	 * @return The filter's filterSample function computes one output sample given one input sample.
	 */
	public abstract float filterSample(float x);
	
	/**
	 * Resets any variable so that the filtering can resume from zero initial conditions.
	 */
	public abstract void reset();
	
	/**
	 * Defines the impulse response of the filter on the basis of the filter sample method.
	 * @return The filter's impulse response (2048 samples).
	 */
	public final float[] impulseResponse() {
		float[] impResp = new float[2048];
		// DiracDelta
		impResp[impResp.length >> 1] = 1f;

		// The impulse sits at index 1024, so the filter first sees zeros and the response appears
		// delayed by 1024 samples.
		for (int i = 0; i < impResp.length; i++) {	
			impResp[i] = filterSample(impResp[i]);
		}
		// Clears the state left by the probe so later filtering starts from zero.
		reset();
		return impResp;
	}
	
	/**
	 * Returns the lower half of the FFT of the 2048-sample impulse response, with real and
	 * imaginary parts interleaved as the pair indexing in the callers assumes.
	 */
	public final float[] frequencyResponse() {
		// Compute the frequency response of the filter by performing FFT on impulse response
		float[] impResp = impulseResponse(); 
		FFT fft = new FFT(impResp.length);		
		float[] cmplxFR = fft.compute(impResp);
		// First half of the spectrum
		return Arrays.copyOf(cmplxFR, cmplxFR.length >> 1);		
	}
	
	/**
	 * Calculate the maximum normalized frequency outside of the filter's stopband.
	 * @return The maximum normalized frequency outside of the filter's stopband or
	 * 0 if there is no passband.
	 */
	public final float maxNormFreq() {
		// Compute the frequency response of the filter by performing FFT on impulse response
		float[] freqResp = frequencyResponse();
		
		// Scans pairs from the highest bin down; the first bin with magnitude of at least 0.1 sets
		// the result. For example, pair index 10 is bin 5 and gives 6/2048.
		int i = freqResp.length - 2;
		for (; i >= 0; i -= 2) {
			double m = Math.sqrt(freqResp[i] * freqResp[i] + freqResp[i + 1] * freqResp[i + 1]);
			if (m >= 0.1)
				break;
		}
		
		// i < 0 if no passband
		return i < 0 ? 0f : ((i >> 1) + 1) / 2048f;
	}
	
	/**
	 * Calculate the minimum normalized frequency outside of the filter's stopband.
	 * Because of the symmetry of the frequency response, normalized frequencies are
	 * computed only up to Fs/2.
	 * @return The minimum normalized frequency outside of the filter's stopband or
	 * 0.5 if there is no passband.
	 */
	public final float minNormFreq() {
		// Compute the frequency response of the filter by performing FFT on impulse response
		float[] freqResp = frequencyResponse();
		int i = 0;
		// Scans upward; the first bin with magnitude of at least 0.1 gives bin/2048. For example,
		// pair index 20 gives 10/2048.
		for (; i < freqResp.length; i += 2) {
			double m = Math.sqrt(freqResp[i] * freqResp[i] + freqResp[i + 1] * freqResp[i + 1]);
			if (m >= 0.1)
				break;
		}
		
		// i reaches freqResp.length if no passband
		return (i >> 1) > 1024 ? 0.5f : (i >> 1) / 2048.0f; 
	}
}
