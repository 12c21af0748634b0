package com.zenrirex.soundloc;

/**
 * Dummy audio filter class that does nothing.
 */
public class DummyFilter extends AudioFilter {

	@Override
	public float filterSample(float x) { return x; }

	@Override
	public void reset() {}
}
