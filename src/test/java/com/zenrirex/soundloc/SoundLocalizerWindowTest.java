/*
 * Drives the real main window as a user would. Each test starts the program through main and finds
 * the shown frame. It then sets controls located by their text, tooltip, border title or combo
 * item, presses Start and polls the AzDisplay's private peak list until a first peak appears.
 * After every test a running job is stopped and the window disposed. Component access goes through
 * onEdt, and every wait goes through waitFor with a 30 s limit. The package-visible helpers
 * azimuth, noise and writeWav build inputs with a known delay, and SignalTest reuses writeWav.
 */
package com.zenrirex.soundloc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zenrirex.soundloc.LocalizationAlgorithm.Az;
import com.zenrirex.soundloc.SynthDevice.SigType;

/**
 * The jobs that start in the main window, run through its controls as a user runs them.
 */
public class SoundLocalizerWindowTest
{
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private SoundLocalizerWindow mWin;

	@Before
	public void start() throws Exception
	{
		// main returns nothing, so the window is found by polling Frame.getFrames until one is
		// showing.
		SoundLocalizerWindow.main( new String[0] );
		mWin = waitFor( () -> {
			for( Frame f : Frame.getFrames() )
				if( f instanceof SoundLocalizerWindow && f.isShowing() )
					return (SoundLocalizerWindow)f;
			return null;
		});
	}

	@After
	public void close() throws Exception
	{
		final JButton stop = find( mWin, JButton.class, "Stop" );
		// Stop is pressed only while enabled, that is, while a job is still running, before the
		// window is disposed.
		onEdt( () -> { if( stop.isEnabled() ) stop.doClick(); mWin.dispose(); return null; } );
	}

	@Test
	public void startOpensTheMainWindow() throws Exception
	{
		assertEquals( "SoundLocalizer", mWin.getTitle() );
		for( String title : new String[]{ "Audio setup", "General setup", "Algorithms" } )
			find( mWin, JPanel.class, title );
		find( mWin, AzDisplay.class, null );
		JSpinner az = find( mWin, JSpinner.class, "Virtual source azimuth" );
		// The synthesized source defaults to 31.3°, while detected peaks land on 31.0 because the
		// delay is rounded to whole samples.
		assertEquals( "31.3°", ((JSpinner.DefaultEditor)az.getEditor()).getTextField().getText() );
		assertTrue( find( mWin, JButton.class, "Start" ).isEnabled() );
		assertFalse( find( mWin, JButton.class, "Stop" ).isEnabled() );
	}

	@Test
	public void synthSourceWithDualDelayLineShowsItsAzimuth() throws Exception
	{
		for( SigType st : SigType.values() )
		{
			select( "Synthesized signal type", st );
			assertEquals( st.toString(), 31.0f, peakAfterStart(), 0.01f );
			// Stopping re-enables Start for the next signal type.
			click( "Stop" );
		}
	}

	@Test
	public void synthSourceWithCrossCorrelationShowsItsAzimuth() throws Exception
	{
		click( "Cross-correlation" );
		select( "Synthesized signal type", SigType.NOISE );
		// A 15-sample delay at 48000 Hz over 0.205 m gives asin(5100/9840), about 31.2°.
		assertEquals( azimuth(15, 48000, 0.205), peakAfterStart(), 0.01f );
	}

	@Test
	public void wavFileTypedInIsLocalized() throws Exception
	{
		File wav = mTmp.newFile( "d10.wav" );
		// 24000 frames is 0.5 s, and d32 needs 4 bytes per sample instead of 2.
		byte[] d16 = noise( 2, 10, 24000 ), d32 = new byte[2 * d16.length];
		writeWav( wav, 2, 16, d16 );
		click( "WAV file : " );
		enter( "Enter filename here ...", wav.getPath() );
		assertEquals( azimuth(10, 48000, 0.205), peakAfterStart(), 0.5f );
		click( "Stop" );

		// The same samples in 32 bits
		for( int i = 0; i < d16.length; i++ )
			d32[i / 2 * 4 + 2 + i % 2] = d16[i];
		// The loop put each 16-bit sample's two bytes at offsets 2 and 3 of its 4-byte slot, for
		// example bytes 0,1 to 2,3 and bytes 2,3 to 6,7. Each sample is scaled by 65536 with the
		// low bytes zero. The file is overwritten in place, and the field still holds its path.
		writeWav( wav, 2, 32, d32 );
		assertEquals( azimuth(10, 48000, 0.205), peakAfterStart(), 0.5f );
	}

	@Test
	public void hardwareDeviceReadsTheStandInCapture() throws Exception
	{
		// 240000 frames is 5 s of noise with a 15-sample delay, written where the hardware device
		// reads its capture.
		Files.write( new File("stubs/capture.raw").toPath(), noise(2, 15, 240000) );
		click( "Hardware device: " );
		// The combo is found by its own item text, through hasItem.
		select( "null [default]", "null [default]" );
		select( "Sampling frequency", "48000 Hz" );
		assertEquals( azimuth(15, 48000, 0.205), peakAfterStart(), 0.5f );
	}

	@Test
	public void baselineIsUsedBySourceAndAlgorithm() throws Exception
	{
		final JSpinner baseline = find( mWin, JSpinner.class, "Distance between the 2 microphones" );
		onEdt( () -> { baseline.setValue( 30.0 ); return null; } );
		click( "Cross-correlation" );
		// Synth ITD is round(0.30 m * sin(31.3°) / 340 * 48000) = 22 samples
		assertEquals( azimuth(22, 48000, 0.30), peakAfterStart(), 0.01f );
	}

	@Test
	public void loggingWritesFilesPerFrame() throws Exception
	{
		final File dir = mTmp.newFolder( "logs" );
		click( "Enable logging" );
		enter( "Enter path ...", dir.getPath() );
		click( "Start" );
		// Logs are numbered from 0, so LocFunc_1 means a second frame has been written.
		waitFor( () -> new File(dir, "LocFunc_1.log").exists() ? true : null );
		for( String name : new String[]{ "DDL_DelayPhases.log", "DDL_CoincMap_0.log", "DDL_CoincMap_1.log" } )
			assertTrue( name, new File(dir, name).exists() );
		// Lines starting with "#" are headers. The remaining 361 are the function's values.
		List<String> lines = Files.readAllLines( new File(dir, "LocFunc_0.log").toPath() );
		lines.removeIf( l -> l.startsWith("#") );
		assertEquals( 361, lines.size() );

		// Let the frame being logged finish before the folder is removed
		click( "Stop" );
		// n starts at -1 so that the loop always samples at least twice. It ends once two total
		// sizes taken 2 s apart are equal.
		for( long n = -1; n != size(dir); Thread.sleep(2000) )
			n = size( dir );
		// The log files are all closed
		for( File fd : new File("/proc/self/fd").listFiles() )
			assertFalse( fd.getCanonicalPath(), fd.getCanonicalPath().startsWith(dir.getCanonicalPath()) );
	}

	@Test
	public void stopClearsTheDisplayAndStartWorksAgain() throws Exception
	{
		peakAfterStart();
		click( "Stop" );
		// This gives the stop time to clear the display before the peak list is read.
		Thread.sleep( 300 );
		assertTrue( peaks().isEmpty() );
		assertTrue( find( mWin, JButton.class, "Start" ).isEnabled() );
		assertEquals( 31.0f, peakAfterStart(), 0.01f );
	}

	@Test
	public void setupErrorsAreShownInADialog() throws Exception
	{
		// The WAV source is selected with no filename entered yet.
		click( "WAV file : " );
		assertTrue( errorAfterStart().contains("No WAV file has been set!") );

		File mono = mTmp.newFile( "mono.wav" );
		writeWav( mono, 1, 16, noise(1, 0, 4800) );
		enter( "Enter filename here ...", mono.getPath() );
		assertTrue( errorAfterStart().contains("Only stereo") );

		// Switching back to the synth source makes the logging path the only setup error left.
		click( "Synth device: " );
		click( "Enable logging" );
		assertTrue( errorAfterStart().contains("No log file path has been set!") );
		click( "Enable logging" );

		// Without its capture file the stand-in device cannot be opened
		Files.deleteIfExists( new File("stubs/capture.raw").toPath() );
		click( "Hardware device: " );
		assertTrue( errorAfterStart().contains("format") );
		// Start becomes usable again after each failed setup.
		assertTrue( find( mWin, JButton.class, "Start" ).isEnabled() );
	}

	private static long size(File dir)
	{
		long n = 0;
		for( File f : dir.listFiles() )
			n += f.length();
		return n;
	}

	/** Azimuth in degrees of an inter-channel delay of d samples. */
	static float azimuth(int d, int fs, double baseline)
	{
		// With c = 340 m/s, sin(azimuth) = c·d/(fs·baseline). For example d=10 at 48000 Hz over
		// 0.205 m gives asin(0.3455), about 20.2°. An argument above 1 yields NaN.
		return (float)Math.toDegrees( Math.asin(340.0 * d / (fs * baseline)) );
	}

	/** 16-bit little-endian white noise at 48000 Hz; the left channel lags the right by delay samples. */
	static byte[] noise(int channels, int delay, int frames)
	{
		// A fixed seed makes every call return the same noise.
		Random r = new Random( 1 );
		// delay extra samples keep s[i + delay] in range for the last frame.
		short[] s = new short[frames + delay];
		for( int i = 0; i < s.length; i++ )
			s[i] = (short)r.nextInt();
		ByteBuffer b = ByteBuffer.allocate( frames * channels * 2 ).order( ByteOrder.LITTLE_ENDIAN );
		for( int i = 0; i < frames; i++ )
		{
			// Left takes s[i] and right takes s[i + delay], so right is ahead by delay samples.
			// Mono output uses only s[i].
			b.putShort( s[i] );
			if( channels == 2 )
				b.putShort( s[i + delay] );
		}
		return b.array();
	}

	static void writeWav(File f, int channels, int bits, byte[] data) throws IOException
	{
		AudioFormat af = new AudioFormat( 48000f, bits, channels, true, false );
		// The frame count is bytes divided by bytes per frame: 4 for 16-bit stereo, 8 for 32-bit
		// stereo.
		AudioSystem.write( new AudioInputStream(new ByteArrayInputStream(data), af, data.length / (bits / 8 * channels)),
				AudioFileFormat.Type.WAVE, f );
	}

	private float peakAfterStart() throws Exception
	{
		click( "Start" );
		// Null while the list is empty keeps waitFor polling. Otherwise the azimuth of the list's
		// first entry is returned.
		return waitFor( () -> { List<Az> p = peaks(); return p.isEmpty() ? null : p.get(0).getAzimuth(); } );
	}

	@SuppressWarnings("unchecked")
	private List<Az> peaks() throws Exception
	{
		final AzDisplay disp = find( mWin, AzDisplay.class, null );
		final Field f = AzDisplay.class.getDeclaredField( "mPeakList" );
		f.setAccessible( true );
		// The list is copied inside onEdt, so the caller works on a snapshot taken on the event
		// thread.
		return onEdt( () -> new ArrayList<Az>( (List<Az>)f.get(disp) ) );
	}

	/** Presses Start and returns the text of the error dialog that follows, closing it. */
	private String errorAfterStart() throws Exception
	{
		click( "Start" );
		final JDialog d = waitFor( () -> {
			for( Window w : Window.getWindows() )
				if( w instanceof JDialog && w.isShowing() )
					return (JDialog)w;
			return null;
		});
		// The dialog is disposed on the event thread after its JOptionPane message is read.
		return onEdt( () -> { String msg = (String)find( d, JOptionPane.class, null ).getMessage(); d.dispose(); return msg; } );
	}

	private void click(String text) throws Exception
	{
		final AbstractButton b = find( mWin, AbstractButton.class, text );
		onEdt( () -> { b.doClick(); return null; } );
	}

	/** Types text into a field and confirms it with Enter. */
	private void enter(String field, final String text) throws Exception
	{
		final JTextField tf = find( mWin, JTextField.class, field );
		// postActionEvent fires the field's action listeners, as pressing Enter does.
		onEdt( () -> { tf.setText( text ); tf.postActionEvent(); return null; } );
	}

	private void select(String combo, final Object item) throws Exception
	{
		final JComboBox<?> cb = find( mWin, JComboBox.class, combo );
		onEdt( () -> { cb.setSelectedItem( item ); return null; } );
		// A non-editable combo ignores items it lacks, so this check catches a missing item.
		assertEquals( item, cb.getSelectedItem() );
	}

	/**
	 * First component of the type whose text, tooltip, border title or combo box item is the given text
	 * (any text if null).
	 */
	private static <T extends Component> T find(Container root, Class<T> type, String text)
	{
		T found = findOrNull( root, type, text );
		assertNotNull( "no " + type.getSimpleName() + " " + text, found );
		return found;
	}

	private static <T extends Component> T findOrNull(Container root, Class<T> type, String text)
	{
		for( Component c : root.getComponents() )
		{
			// The search is depth-first and pre-order, so an outer match wins over any match
			// inside it.
			if( type.isInstance(c) && (text == null || text.equals(label(c)) || hasItem(c, text)) )
				return type.cast( c );
			T found = findOrNull( (Container)c, type, text );
			if( found != null )
				return found;
		}
		return null;
	}

	private static String label(Component c)
	{
		// Buttons with empty text fall through to border title or tooltip.
		if( c instanceof AbstractButton && ((AbstractButton)c).getText().length() > 0 )
			return ((AbstractButton)c).getText();
		// A text field matches on its current text, so a placeholder can be found only until
		// something else is entered.
		if( c instanceof JTextField )
			return ((JTextField)c).getText();
		if( c instanceof JComponent && ((JComponent)c).getBorder() instanceof TitledBorder )
			return ((TitledBorder)((JComponent)c).getBorder()).getTitle();
		return c instanceof JComponent ? ((JComponent)c).getToolTipText() : null;
	}

	private static boolean hasItem(Component c, String text)
	{
		if( c instanceof JComboBox )
			for( int i = 0; i < ((JComboBox<?>)c).getItemCount(); i++ )
				if( text.equals(String.valueOf(((JComboBox<?>)c).getItemAt(i))) )
					return true;
		return false;
	}

	private static <T> T onEdt(final Callable<T> call) throws Exception
	{
		// Lambdas cannot assign locals, so the result and any exception pass out through these
		// holders. The exception is rethrown on the caller's thread.
		final List<T> ret = new ArrayList<T>();
		final Exception[] err = new Exception[1];
		SwingUtilities.invokeAndWait( () -> {
			try { ret.add( call.call() ); } catch( Exception e ) { err[0] = e; }
		});
		if( err[0] != null )
			throw err[0];
		return ret.get( 0 );
	}

	/** Polls until the call returns non-null, for at most 30 s. */
	private static <T> T waitFor(Callable<T> call) throws Exception
	{
		// The call is retried every 50 ms until 30000 ms have passed.
		for( long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50) )
		{
			T t = call.call();
			if( t != null )
				return t;
		}
		throw new AssertionError( "timed out" );
	}
}
