package com.zenrirex.soundloc;

/**
 * Implementation of the cross-correlation algorithm.
 *
 */
public class CorrelationAlgorithm extends LocalizationAlgorithm {

	// Time in seconds until exponential decay by '1/e' is reached; replaced by the per-sample decay factor in initAlg().
	private float mIntegrationT; 
	
	private float[] mCorr;

	public CorrelationAlgorithm(double baseline, double integrationT, double tfSizeSecs, AudioDevice device) {
		super(baseline, tfSizeSecs, device);
		
		mIntegrationT = (float)integrationT;
	}

	@Override
	protected void initAlg() {
		// Turns the time constant into a per-sample decay; for example, 0.1 s at 44100 Hz gives
		// exp(-1/4410) ≈ 0.99977. It overwrites mIntegrationT, so a second call compounds the
		// conversion.
		mIntegrationT = (float)Math.exp(-1.0/(mIntegrationT * mADevice.getFormat().getSampleRate()));
		// One accumulator per lag from -mMaxITDspls to +mMaxITDspls.
		mCorr = new float[2 * mMaxITDspls + 1];
	}

	@Override
	protected float[] initAzVals() {
		float deg = (float)(180 / Math.PI);
		float[] azVals = new float[mMaxITDspls * 2 + 1];
		for (int t = -mMaxITDspls; t <= mMaxITDspls; t++) {
			// A lag of t samples is t/fs seconds, and the sine of the azimuth is that delay times
			// the sound speed over the baseline.
			azVals[t + mMaxITDspls] = (float)Math.asin(soundSpeed * t / (mADevice.getFormat().getSampleRate() * mBaseline));
			azVals[t + mMaxITDspls] *= deg;
		}
		return azVals;
	}

	@Override
	protected float[] execute(float left[], float right[]) {
		assert left.length == right.length : "Left and right channels must have the same length!";
		assert left.length - mMaxITDspls > mMaxITDspls : "Signals too short!";
		assert left.length == mTFSizeSpls : "Input signals must have length equal to timeframe size";

		// Cross-correlation
		// Leaky integration of the correlation for each lag value
		for (int k = mMaxITDspls; k < mTFSizeSpls - mMaxITDspls; k++) {
			for (int tau = -mMaxITDspls; tau <= mMaxITDspls; tau++) {
				mCorr[tau + mMaxITDspls] *= mIntegrationT;
				mCorr[tau + mMaxITDspls] += left[k] * right[k - tau];
			}
		}
		
		// In order to get similar percentage ranges between methods
		// output is normalized to between 0 and 1
		
		float max = -Float.MAX_VALUE;
		float min = Float.MAX_VALUE;
		for (float val : mCorr) {
			if (val >= max)
				max = val;
			if (val < min)
				min = val;
		}		
		// A flat map gives a factor of 0, so all outputs are 0 instead of dividing by zero.
		float factor = max > min ? 1.0f / (max - min) : 0f;
		
		float[] corr = new float[mCorr.length];
		for (int i = 0; i < mCorr.length; i++) {
			corr[i] = (mCorr[i] - min) * factor;		
		}

		return corr;
	}
}
