/*
 * Checks the signal building blocks that the localization jobs depend on. Tests cover the FFT's
 * size check and where a sine's energy lands, the pre-filter chosen for a sample rate, peak
 * picking in LocalizationAlgorithm.compute, looping in WavDevice, the algorithms' output on silent
 * and delayed frames, and the synthesized sine. Every test builds its own objects through the
 * synth helper, which creates and initializes a 16-bit stereo little-endian SynthDevice. Only the
 * temporary folder is shared, and only the WAV test uses it.
 */
package com.zenrirex.soundloc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.sound.sampled.AudioFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zenrirex.soundloc.LocalizationAlgorithm.Az;
import com.zenrirex.soundloc.SynthDevice.SigType;

/**
 * The signal tools and rules that the localization jobs rest on.
 */
public class SignalTest
{
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	@Test
	public void fftRefusesOtherSizesAndFindsASinesBin()
	{
		try
		{
			// 48 is not a power of two. The AssertionError after the call is an Error, so the
			// catch below cannot swallow it if the constructor accepts the size.
			new FFT( 48 );
			throw new AssertionError( "size 48 accepted" );
		}
		catch( IllegalArgumentException e )
		{
			assertTrue( e.getMessage().contains("not power of 2") );
		}

		// There are exactly five sine periods over 64 samples, so all the energy falls in bin 5.
		float[] x = new float[64];
		for( int i = 0; i < x.length; i++ )
			x[i] = (float)Math.sin( 2 * Math.PI * 5 * i / 64 );
		// The result holds interleaved real and imaginary pairs, so bin k is at indices 2k and
		// 2k+1.
		float[] X = new FFT( 64 ).compute( x );
		int best = 0;
		// Only bins 0 to 31 are searched, because a real input's spectrum above half the length
		// mirrors them.
		for( int k = 0; k < 32; k++ )
			if( Math.hypot(X[2*k], X[2*k+1]) > Math.hypot(X[2*best], X[2*best+1]) )
				best = k;
		assertEquals( 5, best );
		// An unscaled transform of a unit sine gives magnitude N/2, which is 64/2 = 32, in bin 5
		// at indices 10 and 11.
		assertEquals( 32.0, Math.hypot(X[10], X[11]), 1e-3 );
	}

	@Test
	public void preFiltersPassTheBandOfTheirSampleRate() throws Exception
	{
		// Edges are normalized frequencies, so multiplying by 48000 turns them into Hz for the
		// range checks.
		AudioFilter iir = preFilter( 48000 );
		assertTrue( iir instanceof IIRFilter );
		float lo = iir.minNormFreq() * 48000, hi = iir.maxNormFreq() * 48000;
		assertTrue( "low edge " + lo, lo > 50 && lo < 100 );
		assertTrue( "high edge " + hi, hi > 5000 && hi < 6000 );
		// The response leaves the filter reset: a second one is the same
		assertArrayEquals( iir.impulseResponse(), iir.impulseResponse(), 0f );
		assertEquals( 2048, iir.frequencyResponse().length );

		// Other rates are not filtered
		AudioFilter dummy = preFilter( 8000 );
		// At 8000 Hz the filter is a pass-through spanning 0 to 0.5, the whole band up to Nyquist
		// in normalized units.
		assertTrue( dummy instanceof DummyFilter );
		assertEquals( 0f, dummy.minNormFreq(), 0f );
		assertEquals( 0.5f, dummy.maxNormFreq(), 0f );
	}

	@Test
	public void peaksAboveHalfAtMostTenHighestFirst() throws Exception
	{
		// Local maxima at odd indices; one is below 0.5, twelve are above
		final float[] heights = { 0.4f, 0.55f, 0.7f, 0.51f, 0.9f, 0.6f, 0.52f, 0.8f, 0.65f, 0.53f, 0.75f, 0.85f, 0.95f };
		// Even indices stay 0, so each height at an odd index is a local maximum.
		final float[] func = new float[2 * heights.length];
		for( int i = 0; i < heights.length; i++ )
			func[2*i + 1] = heights[i];
		// The subclass skips real processing: execute always returns func, and initAzVals maps
		// index i to azimuth i, so a peak's azimuth equals its index.
		LocalizationAlgorithm alg = new LocalizationAlgorithm( 0.205, 0.062, synth(SigType.IMPULSE, 8000) )
		{
			protected void initAlg() {}
			protected float[] initAzVals() { float[] az = new float[func.length]; for( int i = 0; i < az.length; i++ ) az[i] = i; return az; }
			protected float[] execute(float[] l, float[] r) { return func; }
		};
		alg.init();
		List<Az> peaks = alg.compute();
		// Twelve heights exceed 0.5, but the result is capped at ten.
		assertEquals( 10, peaks.size() );
		assertEquals( 0.95f, peaks.get(0).getHeight(), 0f );
		// 0.95 is heights[12], stored at index 2*12+1 = 25, which is azimuth 25.
		assertEquals( 25f, peaks.get(0).getAzimuth(), 0f );
		for( int i = 1; i < peaks.size(); i++ )
			assertTrue( peaks.get(i).getHeight() < peaks.get(i-1).getHeight() );
		// In falling order the tenth height above 0.5 is 0.53, so 0.52 and 0.51 are dropped.
		assertEquals( 0.53f, peaks.get(9).getHeight(), 0f );
	}

	@Test
	public void wavDeviceLoopsAtTheEndOfTheFile() throws Exception
	{
		// Two frames of 2976 samples: +1000, then -1000
		ByteBuffer b = ByteBuffer.allocate( 2 * 2976 * 4 ).order( ByteOrder.LITTLE_ENDIAN );
		// The first 2976*2 shorts, one frame of both channels, are +1000 and the rest are -1000.
		for( int i = 0; i < 2 * 2976 * 2; i++ )
			b.putShort( (short)(i < 2976 * 2 ? 1000 : -1000) );
		File wav = mTmp.newFile( "two.wav" );
		SoundLocalizerWindowTest.writeWav( wav, 2, 16, b.array() );

		WavDevice dev = new WavDevice( 0.062, wav.getPath() );
		dev.init();
		// Four reads cover twice the file's two frames, so the third read must wrap to the start.
		float[][] l = new float[4][2976];
		for( int i = 0; i < 4; i++ )
			dev.read( l[i], new float[2976] );
		assertNotEquals( l[0][0], l[1][0], 0f );
		assertArrayEquals( l[0], l[2], 0f );
	}

	@Test
	public void algorithmsIntegrateFramesAndStayFiniteOnSilence() throws Exception
	{
		// A silent frame gives a flat zero function, not NaN
		float[] silent = new float[2976];
		DDLAlgorithm ddl = new DDLAlgorithm( 0.205, 361, 0.88, 4096, 0.062, synth(SigType.IMPULSE, 48000) );
		ddl.init();
		// A NaN here would fail the comparison with 0, so this also proves the silent frame gives
		// no division by zero.
		assertEquals( 0f, ddl.execute(silent, silent)[180], 0f );
		// The second argument, 1.0, is the integration length that the comment below calls 1 s.
		CorrelationAlgorithm corr = new CorrelationAlgorithm( 0.205, 1.0, 0.062, synth(SigType.IMPULSE, 48000) );
		corr.init();
		assertEquals( 0f, corr.execute(silent, silent)[0], 0f );

		// Noise at one lag, then at the opposite lag: with 1 s integration both stay above half
		Random r = new Random( 1 );
		// Ten extra samples let late be n shifted by 10 while keeping a full 2976-sample frame.
		float[] n = new float[2976 + 10];
		for( int i = 0; i < n.length; i++ )
			n[i] = r.nextFloat() - 0.5f;
		float[] early = Arrays.copyOf( n, 2976 ), late = Arrays.copyOfRange( n, 10, n.length );
		corr.execute( early, late );
		float[] f = corr.execute( late, early );
		// Lag 0 sits at the middle of the function, so ±10 are the two delays fed in. The first
		// frame's peak must survive integration into the second call.
		assertTrue( f[f.length / 2 - 10] > 0.5f && f[f.length / 2 + 10] > 0.5f );
	}

	@Test
	public void synthSineIsCenteredOnZero() throws Exception
	{
		SynthDevice dev = synth( SigType.SINE, 48000 );
		// The expected value starts at phase 0 with no offset, to within 1e-3.
		dev.setSineFreq( 500 );
		float[] l = new float[2976];
		dev.read( l, new float[2976] );
		for( int i = 0; i < l.length; i++ )
			assertEquals( Math.sin(2 * Math.PI * 500 * i / 48000), l[i], 1e-3 );
	}

	private static SynthDevice synth(SigType type, int fs) throws Exception
	{
		// The format is signed and little-endian. 0.062 s frames give 2976 samples at 48000 Hz.
		SynthDevice dev = new SynthDevice( type, 0, 0.205, 0.062, new AudioFormat(fs, 16, 2, true, false) );
		dev.init();
		return dev;
	}

	/** The left channel's pre-filter that the algorithm picks for a sample rate. */
	private static AudioFilter preFilter(int fs) throws Exception
	{
		// mFilterLeft is private to LocalizationAlgorithm, so it is read through reflection. Only
		// the constructor runs, without init.
		Field f = LocalizationAlgorithm.class.getDeclaredField( "mFilterLeft" );
		f.setAccessible( true );
		return (AudioFilter)f.get( new CorrelationAlgorithm(0.205, 0.01, 0.062, synth(SigType.IMPULSE, fs)) );
	}
}
