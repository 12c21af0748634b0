package com.zenrirex.soundloc;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.zenrirex.soundloc.SynthDevice.SigType;

/**
 * Main window for the sound localizer GUI.
 * 
 */
public class SoundLocalizerWindow extends JFrame
{
	/**
	 * GUID
	 */
	private static final long serialVersionUID = 3325918384617427035L;
	
	/**
	 * Sampling frequency combo box.
	 */
	private JComboBox mSFreqCB;
	
	/**
	 * Audio source combo box
	 */
	private JComboBox mHwCB;
	
	/**
	 * Synthetized signal combo box.
	 */
	private JComboBox mSynCB;
	
	/**
	 * Synthetized signal sample freq combo box.
	 */
	private JComboBox mSFreqSynCB;
	
	/**
	 * Algorithm choice button group.
	 */
	private ButtonGroup mAlgorithmBttnGrp;
	
	/**
	 * Wav file name. 
	 */
	private JTextField mFileNameTF;
	
	/**
	 * Baseline spinner.
	 */
	private JSpinner mBaselineSpin;
	
	/**
	 * Synthetized signal azimuth.
	 */
	private JSpinner mSynAz;
	
	/**
	 * Synthetized signal sine wave frequency.
	 */
	private JSpinner mSynSineFreq;
	
	/**
	 * The azimuth display.
	 */
	private AzDisplay mAzDisp;
	
	/**
	 * Enable logging button.
	 */
	private JCheckBox mEnableLoggingBttn;
	
	/**
	 * Log path text field.
	 */
	private JTextField mLogPathTF;
	
	/**
	 * Selected audio source: "HW", "WAV" or "SYN".
	 */
	private String mUseAudioDev;
    
    /**
     * Becomes true once a WAV path is confirmed with Enter or chosen in the dialog and is never
     * reset; setupAlgorithm refuses the WAV source until then.
     */
    private boolean mIsFilenameSet = false;

    /**
     * Becomes true once a log directory is confirmed with Enter or chosen; setupAlgorithm refuses
     * to enable logging until then.
     */
    private boolean mIsLogPathSet = false;
	
	/**
	 * Available audio hardware.
	 */
    private Map<String, Mixer.Info> mAudioHWlst;
	
    /**
     * Main algorithm.
     */
	private LocalizationAlgorithm mAlg = null;
	
	/**
	 * Localizer task.
	 */
	private LocalizerTask mLocTask;
	
	/**
	 * Initialize the SoundLocalizer GUI. Pretty much self-explanatory
	 */
	public SoundLocalizerWindow()
	{
		super("SoundLocalizer");
		
		setLayout( new GridBagLayout() );
		GridBagConstraints c = new GridBagConstraints();
		
		mAzDisp = new AzDisplay();
		c.gridx = 0;
		c.gridy = 0;
		// The display spans rows 0-3 and takes all extra space; the panels to the right keep their
		// preferred width.
		c.gridheight = 4;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.anchor = GridBagConstraints.NORTH;
		c.fill = GridBagConstraints.BOTH;
		add( mAzDisp, c );		
		
		AudioPanel ap = new AudioPanel(this);
		c.gridx = 1;
		c.gridy = 0;
		// Reset so the panels below do not inherit the display's row span and weights.
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		add( ap, c );
		
		GeneralPanel gp = new GeneralPanel(this);
		c.gridx = 1;
		c.gridy = 1;
		add( gp, c );
		
		AlgorithmPanel algp = new AlgorithmPanel();
		c.gridx = 1;
		c.gridy = 2;
		add( algp, c );
		
		ControlsPanel cp = new ControlsPanel();
		// Sits under the display in column 0, inheriting HORIZONTAL fill and zero weights.
		c.gridx = 0;
		c.gridy = 4;
		add( cp, c );
		
	}// constructor
	
	/**
	 * Starts the program: shows the main window on the Swing event thread.
	 */
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(
				new Runnable()
				{
					public void run()
					{
						SoundLocalizerWindow w = new SoundLocalizerWindow();
						w.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
						w.pack();
						w.setVisible( true );
					}
				});
	}// main
	
	/**
	 * Panel for audio source choice (hardware device, .wav file or in-memory synthesized signal)
	 */
	private class AudioPanel extends JPanel	
	{
		/**
		 * GUID 
		 */
		private static final long serialVersionUID = -2577235885772698568L;

		/**
		 * Construct the panel.
		 */
		AudioPanel(final Component prnt)
		{
			super(new GridBagLayout());
			
			mFileNameTF = new JTextField( "Enter filename here ..." );
			// Hardware and WAV controls start disabled and synth controls enabled, matching the
			// default SYN source.
			mFileNameTF.setEnabled( false );
			mFileNameTF.setFont( mFileNameTF.getFont().deriveFont(Font.ITALIC) );
			mFileNameTF.setToolTipText( mFileNameTF.getText() + " or click button to the right" );
			mFileNameTF.addActionListener(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							// A typed path confirmed with Enter counts as set
							mIsFilenameSet = true;
							// Plain font marks the text as a real path rather than the italic
							// placeholder.
							mFileNameTF.setFont( mFileNameTF.getFont().deriveFont(Font.PLAIN) );
							mFileNameTF.setToolTipText( mFileNameTF.getText() );
						}
					});
			
			final JButton fileBtn = new JButton("...");
			fileBtn.setEnabled( false );
			fileBtn.setToolTipText( "Click to select file" );
			fileBtn.addActionListener(
					new ActionListener() 
					{
						public void actionPerformed(ActionEvent e)
						{
							// Create a file chooser
							final JFileChooser fc = new JFileChooser();
							
							// Filter
							FileNameExtensionFilter filter = 
									new FileNameExtensionFilter( ".wav audio files", "wav", "WAV" );
							fc.setFileFilter( filter );
							
					        // Show it and get the selected file
					        int returnVal = fc.showOpenDialog( prnt );
					        if( returnVal == JFileChooser.APPROVE_OPTION )
					        {
					        	mIsFilenameSet = true;
					        	mFileNameTF.setFont( mFileNameTF.getFont().deriveFont(Font.PLAIN) );
					        	mFileNameTF.setText( fc.getSelectedFile().getPath() );
					        	mFileNameTF.setToolTipText( mFileNameTF.getText() );
					        }					        
						}	
					});
			
			// Fill the sample rate combo box
			String[] str = { "48000 Hz" , "44100 Hz", "22050 Hz" , "16000 Hz", "11025 Hz"};
			mSFreqCB = new JComboBox<>(str);
			mSFreqCB.setEditable( false );
			mSFreqCB.setEnabled( false );
			mSFreqCB.setToolTipText( "Sampling frequency" );
			
			// Enumerate all the hardware audio sources
			mAudioHWlst = enumerateAudioHW();
			// Items are mixer names; setupAlgorithm looks the selected name up in mAudioHWlst to
			// get the Mixer.Info.
			mHwCB = new JComboBox<>( mAudioHWlst.keySet().toArray() );
			mHwCB.setEditable( false );
			mHwCB.setEnabled( false );
			
			// Fill the sample rate combo box
			mSFreqSynCB = new JComboBox<>(str);
			mSFreqSynCB.setEditable( false );
			mSFreqSynCB.setToolTipText( "Sampling frequency" );
			
			// Fill the synthetized signal combo box
			SigType [] ssc = { SigType.IMPULSE, SigType.NOISE, SigType.SINE };
			mSynCB = new JComboBox<>( ssc );
			mSynCB.setEditable( false );
			mSynCB.setToolTipText( "Synthesized signal type" );
			mSynCB.addActionListener(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							@SuppressWarnings("unchecked")
							JComboBox<SigType> cb = (JComboBox<SigType>)e.getSource();
							SigType st = (SigType)cb.getSelectedItem();
							
							// The sine frequency applies only to the SINE signal type.
							if( st.equals(SigType.SINE) )
								mSynSineFreq.setEnabled( true );
							else
								mSynSineFreq.setEnabled( false );
						}
					});
			
			// Spinner for synthetized signal azimuth
			mSynAz = new JSpinner( 
					new SpinnerNumberModel( 31.3f, -90.0f, 90.0f, 0.1f ) );
			mSynAz.setToolTipText( "Virtual source azimuth" );
			mSynAz.setEditor( new JSpinner.NumberEditor(mSynAz, "0.0°") );
			
			// Spinner for the synthetized sine signal frequency
			mSynSineFreq = new JSpinner( 
					new SpinnerNumberModel( 500.0f, 0.0f, 24000.0f, 10.0f ) );
			mSynSineFreq.setToolTipText( "Synthesized sine frequency (only for SINE signal type)" );
			mSynSineFreq.setEditor( new JSpinner.NumberEditor(mSynSineFreq, "0 Hz") );
			
			// Set the enability of the sine frequency spinner w.r.t the synthetized signal combo box
			if( ((SigType)mSynCB.getSelectedItem()).equals(SigType.SINE) )
				mSynSineFreq.setEnabled( true );
			else
				mSynSineFreq.setEnabled( false );
			
			// Create buttons for the signal source (HW, WAV, Synth)
			JRadioButton hwButton = new JRadioButton("Hardware device: ");
			hwButton.setActionCommand("HW");
			
			JRadioButton wavButton = new JRadioButton("WAV file : ");			
			// Must match the radio button selected by default (synButton), since only the listener
			// updates this field afterwards.
			mUseAudioDev = "SYN";
			wavButton.setActionCommand("WAV");
			
			JRadioButton synButton = new JRadioButton("Synth device: ");
			synButton.setActionCommand("SYN");
			synButton.setSelected(true);
			
			//Group the radio buttons.
			ButtonGroup group = new ButtonGroup();
			group.add(hwButton);
			group.add(wavButton);
			group.add(synButton);

			//Register a listener for the radio buttons.
			ActionListener listener = new ActionListener() 
			{
			    public void actionPerformed(ActionEvent e)
			    {
			        // Each branch enables only the controls of its own source and disables the
			        // rest.
			        if("HW".equals(e.getActionCommand()))
			        {
			        	mUseAudioDev = "HW";
			        	mSFreqCB.setEnabled(true);	
			        	mHwCB.setEnabled(true);
			        	mFileNameTF.setEnabled(false);
			        	fileBtn.setEnabled(false);
			        	mSynCB.setEnabled(false);
			        	mSFreqSynCB.setEnabled(false);
			        	mSynAz.setEnabled(false);
			        	mSynSineFreq.setEnabled(false);
			        }
			        else if("WAV".equals(e.getActionCommand()))
			        {
			        	mUseAudioDev = "WAV";
			        	mSFreqCB.setEnabled(false);	
			        	mHwCB.setEnabled(false);
			        	mFileNameTF.setEnabled(true);
			        	fileBtn.setEnabled(true);
			        	mSynCB.setEnabled(false);
			        	mSFreqSynCB.setEnabled(false);
			        	mSynAz.setEnabled(false);
			        	mSynSineFreq.setEnabled(false);
			        }
			        else if("SYN".equals(e.getActionCommand()))
			        {
			        	mUseAudioDev = "SYN";
			        	mSFreqCB.setEnabled(false);
			        	mHwCB.setEnabled(false);
			        	mFileNameTF.setEnabled(false);
			        	fileBtn.setEnabled(false);
			        	mSynCB.setEnabled(true);
			        	mSFreqSynCB.setEnabled(true);
			        	mSynAz.setEnabled(true);
			        	// Re-enabling the synth controls must not enable the sine frequency unless
			        	// SINE is selected.
			        	mSynSineFreq.setEnabled(SigType.SINE.equals(mSynCB.getSelectedItem()));
			        }
			    }
			};

			hwButton.addActionListener(listener);
			wavButton.addActionListener(listener);
			synButton.addActionListener(listener);
			
			// Add all the GUI elements
			GridBagConstraints c = new GridBagConstraints();

			setBorder(BorderFactory.createTitledBorder(
                    BorderFactory.createEtchedBorder(),"Audio setup"));
			
			// HW audio config
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.5;
			c.weighty = 0.5;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			add( hwButton, c );
			
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.gridx = 1;
			add( mHwCB, c );
			c.gridx = 2;
			add( mSFreqCB, c );
			
			//WAV audio config
			c.gridx = 0;
			c.gridy = 1;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			add( wavButton, c );
			
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.gridx = 1;
			add( mFileNameTF, c );
			c.gridx = 2;	
			c.anchor = GridBagConstraints.WEST;
			add( fileBtn, c );
			
			// Synthetized device config
			c.gridx = 0;
			c.gridy = 2;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			add( synButton, c );
			
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.gridx = 1;
			add( mSynCB, c );
			c.gridx = 2;
			add( mSFreqSynCB, c );
			
			c.gridx = 1;
			c.gridy = 3;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			add( mSynSineFreq, c );
			c.gridx = 2;
			add( mSynAz, c );
			
		}// constructor
		
	}// AudioPanel
	
	/**
	 * Enumerates available audio hardware for a name/mixer info map.
	 * The mixer info is used later on by the HWDevice class.
	 * 
	 * @return map from mixer name to mixer info
	 */
    private Map<String, Mixer.Info> enumerateAudioHW()
    {
        Map<String, Mixer.Info> mixerlst = new HashMap<>();
        // Keyed by mixer name, so mixers with the same name keep only the last one seen. Because
        // the map is a HashMap, the combo box order is not the system's order.
        for( Mixer.Info inf : AudioSystem.getMixerInfo() )
            mixerlst.put( inf.getName(), inf );
        
        return mixerlst;
    }// enumerateAudioHW
	
	/**
	 * Panel for general parameters (baseline, logging).
	 */
	private class GeneralPanel extends JPanel
	{
		/**
		 * GUID 
		 */
		private static final long serialVersionUID = -6899356721346088927L;

		/**
		 * Constructs the panel.
		 */
		GeneralPanel( final Component prnt )
		{
			super(new GridBagLayout());
			setBorder(BorderFactory.createTitledBorder(
                    BorderFactory.createEtchedBorder(),"General setup"));
			
			GridBagConstraints c = new GridBagConstraints();
			JLabel l = new JLabel("Baseline: ", SwingConstants.LEFT );
			l.setToolTipText( "Distance between the 2 microphones" );
			
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.5;
			c.weighty = 0.5;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			add( l, c );
			
			// Instantiate the baseline spinner
			mBaselineSpin = new JSpinner( 
					new SpinnerNumberModel( 20.5, 0.0, 100.0, 0.1f ) );
			mBaselineSpin.setToolTipText( "Distance between the 2 microphones" );
			mBaselineSpin.setEditor( new JSpinner.NumberEditor(mBaselineSpin, "0.0 cm") );
			c.gridx = 1;
			c.gridy = 0;
			c.anchor = GridBagConstraints.EAST;
			add( mBaselineSpin, c );
			
			mLogPathTF = new JTextField( "Enter path ..." );
			mLogPathTF.setEnabled( false );
			mLogPathTF.setFont( mLogPathTF.getFont().deriveFont(Font.ITALIC) );
			mLogPathTF.setToolTipText( mLogPathTF.getText() + " or click button to the right" );
			mLogPathTF.addActionListener(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							// A typed path confirmed with Enter counts as set
							mIsLogPathSet = true;
							// Plain font marks the text as a real path rather than the italic
							// placeholder.
							mLogPathTF.setFont( mLogPathTF.getFont().deriveFont(Font.PLAIN) );
							mLogPathTF.setToolTipText( mLogPathTF.getText() );
						}
					});
			
			final JButton fileBtn = new JButton("...");
			fileBtn.setEnabled( false );
			fileBtn.setToolTipText( "Click to select file" );
			fileBtn.addActionListener(
					new ActionListener() 
					{
						public void actionPerformed(ActionEvent e)
						{
							// Create a file chooser
							final JFileChooser fc = new JFileChooser();
							// The log path is a directory, not a file.
							fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY );
							
					        // Show it and get the selected file
					        int returnVal = fc.showOpenDialog( prnt );
					        if( returnVal == JFileChooser.APPROVE_OPTION )
					        {
					        	mIsLogPathSet = true;
					        	mLogPathTF.setFont( mLogPathTF.getFont().deriveFont(Font.PLAIN) );
					        	mLogPathTF.setText( fc.getSelectedFile().getPath() );
					        	mLogPathTF.setToolTipText( mLogPathTF.getText() );
					        }					        
						}	
					});
			
			mEnableLoggingBttn = new JCheckBox("Enable logging", false);
			mEnableLoggingBttn.addActionListener(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							// getSelectedObjects() returns null when the box is unchecked, so the
							// path controls are usable only while logging is on.
							if( mEnableLoggingBttn.getSelectedObjects() == null )
							{
								mLogPathTF.setEnabled(false);
								fileBtn.setEnabled(false);
							}
							else
							{
								mLogPathTF.setEnabled(true);
								fileBtn.setEnabled(true);
							}
								
						}
					});
			
			c.gridx = 0;
			c.gridy = 1;
			c.weightx = 0.5;
			c.weighty = 0.5;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			add( mEnableLoggingBttn, c );
			
			c.gridx = 1;
			c.gridy = 1;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			add( mLogPathTF, c );
			
			c.gridx = 2;
			c.gridy = 1;
			c.anchor = GridBagConstraints.WEST;
			add( fileBtn, c );			

		}// GeneralPanel.constructor
		
		
	}// GeneralPanel
	
	/**
	 * Algorithm choice panel.
	 */
	private class AlgorithmPanel extends JPanel
	{
		/**
		 * GUID
		 */
		private static final long serialVersionUID = 517609382773719324L;

		/**
		 * Instantiate the panel.
		 */
		AlgorithmPanel()
		{
			super(new GridLayout(0,1));
			setBorder(BorderFactory.createTitledBorder(
                    BorderFactory.createEtchedBorder(),"Algorithms"));
			
			// Correlation algorithm button
			JRadioButton corrBttn = new JRadioButton( "Cross-correlation" );
			corrBttn.setActionCommand( "corr" );
			
			// Dual delay-line algorithm button
			JRadioButton ddlBttn = new JRadioButton( "Dual delay-line" );
			ddlBttn.setActionCommand( "ddl" );
			ddlBttn.setSelected( true );
			
			// Add buttons to the group
			mAlgorithmBttnGrp = new ButtonGroup();
			mAlgorithmBttnGrp.add(corrBttn);
			mAlgorithmBttnGrp.add(ddlBttn);
			
			add( corrBttn );
			add( ddlBttn );
			
			
		}// AlgorithmPanel.constructor
		
	}// AlgorithmPanel
	
	/**
	 * Method that sets up the selected algorithm.
	 * @throws IOException if logging is enabled but no log path has been set
	 * @throws UnsupportedAudioFileException if no WAV file has been set
	 * @throws LineUnavailableException if the audio device cannot be opened
	 */
	private void setupAlgorithm() throws IOException, UnsupportedAudioFileException, LineUnavailableException
	{	
		// Audio device object
		AudioDevice dev = null;
		
		if( "HW".equals(mUseAudioDev) )
		{
			String str = (String)mSFreqCB.getSelectedItem();
			// Strips the trailing " Hz" from the item, e.g. "44100 Hz" becomes 44100.
			final int freq = Integer.valueOf( str.substring(0, str.length()-3) );
			
			// Create hardware device with 0.062s packet length
			dev = new HWDevice(0.062, 
					new AudioFormat( freq, 16, 2, true, false ), 
					mAudioHWlst.get( mHwCB.getSelectedItem() ) );
		}
		else if( "WAV".equals(mUseAudioDev) )
		{
			// Test if filename has been set, and proceed if it has.
			if( mIsFilenameSet )
			{
				// Create wav device with 0.062s packet length
				dev = new WavDevice(0.062, mFileNameTF.getText());	
			}
			else throw new UnsupportedAudioFileException("SoundLocalizerWindow.setupAlgorithm(): No WAV file has been set!");
		}
		else if( "SYN".equals(mUseAudioDev) )
		{
			final SigType st = (SigType)mSynCB.getSelectedItem();
			String str = (String)mSFreqSynCB.getSelectedItem();
			// Same " Hz" stripping as the hardware branch, e.g. "16000 Hz" becomes 16000.
			final int freq = Integer.valueOf( str.substring(0, str.length()-3) );
			final double az = (double)mSynAz.getValue();
			final double sineFreq = (double)mSynSineFreq.getValue();
			// The spinner is in centimetres and the device takes metres, e.g. 20.5 cm becomes
			// 0.205.
			final double baseline = (double)mBaselineSpin.getValue()/100.0;
			
			// Create synthetized device with 0.062s packet length
			SynthDevice sd = new SynthDevice(st, az, baseline, 0.062, 
					new AudioFormat( freq, 16, 2, true, false ));
			sd.setSineFreq( (float)sineFreq );
			dev = sd;
		}
				
		// Initialize the device
		dev.init();
		
		// Same cm-to-m conversion as the synth branch; the algorithm gets the baseline in metres.
		final double baseline = (double)mBaselineSpin.getValue()/100.0;
		// Never null, because "ddl" is preselected and a button group cannot be emptied by
		// clicking.
		final String comm = mAlgorithmBttnGrp.getSelection().getActionCommand();
		if( "corr".equals(comm) )
			mAlg = new CorrelationAlgorithm(baseline, 0.01, 0.062, dev);
		else if( "ddl".equals(comm) )
		{
			// Round the packet length up to a power of two
			int packetLength = (int)Math.round( 0.062*dev.getFormat().getSampleRate() );
			// Rounds the packet to a power of two for the delay-line algorithm. At 44100 Hz the
			// packet is round(0.062*44100) = 2734 samples; if the shift gives 2048, the doubling
			// below lifts it to 4096, so n is never below packetLength.
			int n = 1 << FFT.log2( packetLength );
			if( n < packetLength ) n <<= 1;
			mAlg = new DDLAlgorithm(baseline, 361, 0.88, n, 0.062, dev);
		}
		
		// getSelectedObjects() is null only when the box is unchecked. Logging settings are
		// applied before init() is called.
		if( mEnableLoggingBttn.getSelectedObjects() != null )
		{
			if( mIsLogPathSet )
			{
				mAlg.setLoggingEnabled( true );
				mAlg.setLogPath( mLogPathTF.getText() );
			}
			else throw new IOException("SoundLocalizerWindow.setupAlgorithm(): No log file path has been set!");
		}
		
		mAlg.init();
		
	}// setupAlgorithm()
	
	/**
	 * Panel with start/stop buttons.
	 */
	private class ControlsPanel extends JPanel
	{
		/**
		 * GUID 
		 */
		private static final long serialVersionUID = -7936090066397590160L;

		/**
		 * Panel constructor.
		 */
		ControlsPanel()
		{
			super(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			
			final JButton start = new JButton("Start");
			final JButton stop  = new JButton("Stop");
			
			stop.setEnabled( false );
			
			start.addActionListener(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							try
							{
								// Start and Stop are toggled only after setup succeeds, so after
								// any failure Start stays enabled and the user can retry.
								setupAlgorithm();
								
								start.setEnabled(false);
								stop.setEnabled(true);
								
								mLocTask = new LocalizerTask();
								mLocTask.execute();
								
							} 
							catch( IOException ex )
							{
								// Print and show error
								ex.printStackTrace();
								// invokeLater defers the dialog until this listener has returned.
								SwingUtilities.invokeLater( 
										new ShowErrorDialog("I/O error", ex) );
							}
							catch( UnsupportedAudioFileException ex )
							{
								// Print and show error
								ex.printStackTrace();
								SwingUtilities.invokeLater( 
										new ShowErrorDialog("Audio file error", ex) );
							}
							catch( LineUnavailableException ex )
							{
								// Print and show error
								ex.printStackTrace();
								SwingUtilities.invokeLater( 
										new ShowErrorDialog("Unable to open audio", ex) );
							}
							catch( Exception ex )
							{
								// Print and show error
								ex.printStackTrace();
								SwingUtilities.invokeLater( 
										new ShowErrorDialog("Error on algorithm setup", ex) );								
							}
						}
					});
			
			stop.addActionListener(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							// cancel(false) does not interrupt, so the compute() call in progress
							// finishes and the loop ends at its next isCancelled() check.
							mLocTask.cancel( false );							
							                            
							stop.setEnabled(false);
							start.setEnabled(true);							
							mAzDisp.clear();

						}
					});
			
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.5;
			c.fill = GridBagConstraints.HORIZONTAL;
			add( start, c );
			
			c.gridx = 1;
			c.gridy = 0;
			c.weightx = 0.5;
			c.fill = GridBagConstraints.HORIZONTAL;
			add( stop, c );

		}// constructor
		
	}// ControlsPanel
	
	/**
	 * Localization task. Does the main work.
	 */
	class LocalizerTask extends SwingWorker<Void, List<LocalizationAlgorithm.Az> >
	{
        @Override
        public Void doInBackground()
        {
        	try
        	{
	        	while( !isCancelled() )
		    	{        		    			
	        		// Runs until cancelled; an IOException from compute() ends the task and shows
	        		// a dialog.
	        		publish( mAlg.compute() );
		    	}
        	}
        	catch( IOException ex )
        	{
				// Print and show error
				ex.printStackTrace();
				SwingUtilities.invokeLater( 
						new ShowErrorDialog("Audio read error", ex) );
        	}
        	
            return null;
        }
        
        /**
         * JavaDoc: 
         * "... invoked in the event dispatching thread with the list of available intermediate results. 
         * At any given time the argument of this method will contain only new values passed to publish 
         * since the last invocation of this method."
         */
        @Override 
        protected void process(List<List<LocalizationAlgorithm.Az>> l)
        {
            // Only the newest azimuth list is drawn and older ones in the batch are dropped.
            // Results that arrive after cancel are ignored, so the display stays as clear() left
            // it.
            if( !isCancelled() && l.size() > 0 )
            {
            	List<LocalizationAlgorithm.Az> az = l.get( l.size()-1 );
            	mAzDisp.updatePeaks( az );
            }
        }
        
	}// LocalizerTask
	
    /**
     * Helper class to show error dialog.
     *
     */
    private static class ShowErrorDialog implements Runnable
    {
    	/**
    	 * Message to be displayed.
    	 */
        private String msg;
        
        public ShowErrorDialog(String head, Exception e)
        {
        	msg = "<html><b>" + head + ":</b>";
        	// The message is HTML so the heading can be bold; a null exception message shows as
        	// the text "null".
        	msg += "<p>" + e.getMessage() + "</p>";
        }
        
        public void run()
        {
            // A null parent centres the dialog on the screen.
            JOptionPane.showMessageDialog( null, msg,
        			"Error", JOptionPane.ERROR_MESSAGE );    
        }
    }
    
}// SoundLocalizerWindow
