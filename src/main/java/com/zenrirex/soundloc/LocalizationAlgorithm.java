package com.zenrirex.soundloc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Abstract class for interaural time difference (ITD) - based
 * localization algorithms.
 * Additional state machinery (if any) should be added by derived classes.
 *
 */
public abstract class LocalizationAlgorithm {
    public static final double soundSpeed = 340; // speed of sound, m.s^-1
    protected double mBaseline;     // the distance between the two audio sensors, m
    protected double mMaxITDsecs;   // maximum inter-sensor ITD corresponding to baseline, s
    protected int mMaxITDspls;      // rounded down number of time delay samples
    protected double mTFSizeSecs;   // the duration of a time frame, s
    protected int mTFSizeSpls;      // rounded number of time frame samples
    protected long mTFNum = 0;      // the number of the processed time frame
    protected AudioDevice mADevice; // the audio device
    protected float[] mLeftBuff;    // buffer for left channel data
    protected float[] mRightBuff;   // buffer for right channel data
    protected float[] mAzVals;      // azimuth values to compute the localization function for
    private float[] mLocFunc;       // implementation-specific localization function

    protected boolean mLogging;     // whether to log intermediate computations
    protected String mLogPath;      // path to the folders where to write the logs

    // IIR pre-filters, one per channel
    private AudioFilter mFilterLeft;
    private AudioFilter mFilterRight;

    // class encapsulating an azimuth value and a corresponding probability score.
    public static class Az implements Comparable<Az> {
        private float mAzimuth;
        private float mHeight;

        /**
         * Default constructor.
         */
        Az()
        {
            this(0,0);
        }

        /**
         * Standard constructor.
         *
         * @param azimuth azimuth value
         * @param height probability value
         */
        Az(float azimuth, float height)
        {
            mAzimuth = azimuth;
            mHeight = height;
        }

        /**
         * Copy constructor.
         *
         * @param a another instance of Az to deep-copy
         */
        Az(Az a) {
            this(a.mAzimuth, a.mHeight);
        }

        /**
         * Return azimuth attribute.
         *
         * @return azimuth attribute
         */
        public float getAzimuth() {
            return mAzimuth;
        }

        /**
         * Return height/probability attribute.
         *
         * @return height/probability attribute
         */
        public float getHeight() {
            return mHeight;
        }

        /**
         * Overriding equals(), to be consistent with compareTo().
         *
         * @param o object with which to compare the current instance
         * @return true if o is equal to the current instance, false if it is not,
         *      or if it is null, or if it is not of the same class,
         */
        @Override
        public boolean equals(Object o) {
            if (o==null)
                return false;
            if (o==this)
                return true;
            // The classes must match exactly, so a subclass instance never equals an Az.
            if (!o.getClass().equals(this.getClass()))
                return false;
        
            Az o2 = (Az) o;
            // Floats are compared with ==, so NaN heights never match, and 0f matches -0f.
            return (mAzimuth==o2.mAzimuth) &&
                   (mHeight==o2.mHeight);
        }

        /**
         * Returns the azimuth and height as "(azimuth; height)".
         *
         * @return the string representation
         */
        @Override
        public String toString() {
            return "(" + mAzimuth + "; " + mHeight + ")";
        }

        /**
         * Comparator between instances of class Az, for sorting
         * based on the value of the mHeight field.
         *
         * @param o another instance of Az with which to compare
         * @return -1, 0, +1 if this is <, = or > o, respectively
         */
        @Override
        public int compareTo(Az o) {
            // Ordering uses mHeight only, so equal heights with different azimuths compare as 0
            // while equals returns false.
            if (this==o || this.equals(o))
                return 0;

            return Float.compare(mHeight, o.mHeight);
        }
    }

    /**
     * Standard constructor.
     *
     * @param baseline distance between the two audio sensors, in m
     * @param tfSizeSecs duration of time frames, in s
     * @param audioDevice the audio device
     */
    public LocalizationAlgorithm(double baseline, double tfSizeSecs, AudioDevice audioDevice) {
        mADevice = audioDevice;
        mBaseline = baseline;
        mMaxITDsecs = mBaseline/soundSpeed;
        // getSampleRate returns a float; it is rounded so the switch can match exact integer
        // rates.
        int sampleRate = Math.round(audioDevice.getFormat().getSampleRate());
        // For example, a baseline of 0.2 m gives 0.2/340 = 0.000588 s, which at 44100 Hz is 25.9,
        // so 25 samples.
        mMaxITDspls = (int)Math.floor(mMaxITDsecs*sampleRate);
        mTFSizeSecs = tfSizeSecs;
        // For example, 0.1 s at 44100 Hz gives 4410 samples per channel buffer.
        mTFSizeSpls = (int)Math.round(mTFSizeSecs*sampleRate);
        mLeftBuff = new float[mTFSizeSpls];
        mRightBuff = new float[mTFSizeSpls];
        // Only these five rates get a bandpass pre-filter; any other rate uses DummyFilter. Each
        // channel gets its own copy, so the two histories stay separate.
        switch (sampleRate) {
            // The filt fields are instance initializers, which run before this constructor body,
            // so they are already built here.
            case 11025: mFilterLeft = new IIRFilter(filt11025);
                        mFilterRight = new IIRFilter(filt11025);
                        break;
            case 16000: mFilterLeft = new IIRFilter(filt16000);
                        mFilterRight = new IIRFilter(filt16000);
                        break;
            case 22050: mFilterLeft = new IIRFilter(filt22050);
                        mFilterRight = new IIRFilter(filt22050);
                        break;
            case 44100: mFilterLeft = new IIRFilter(filt44100);
                        mFilterRight = new IIRFilter(filt44100);
                        break;
            case 48000: mFilterLeft = new IIRFilter(filt48000);
                        mFilterRight = new IIRFilter(filt48000);
                        break;
            default: mFilterLeft = new DummyFilter();
                     mFilterRight = new DummyFilter();
                     break;
        }
    }

    /**
     * Initializes the azimuth values and the localization algorithm.
     *
     * @throws FileNotFoundException
     */
    public final void init() throws FileNotFoundException {
        // initAzVals runs before initAlg, so initAlg may use getAzVals. init must precede compute,
        // which reads mAzVals when a peak is found or logging is on.
        mAzVals = initAzVals();
        initAlg();
    }

    /**
     * Performs additional algorithm-dependent initialization.
     *
     */
    protected abstract void initAlg() throws FileNotFoundException;

    /**
     * Performs the localization algorithm in three steps:
     *  - read a time frame of frame size duration from the audio device
     *  - compute the localization function
     *  - return the peaks of the localization function
     * 
     * @return the peaks of the localization function
     * @throws IOException
     */
    public final List<Az> compute() throws IOException {
        // Filter state is never reset between frames, so each frame continues from the end of the
        // previous one.
        mADevice.read(mLeftBuff, mRightBuff);
        for (int i=0; i<mTFSizeSpls; i++) {
            mLeftBuff[i] = mFilterLeft.filterSample(mLeftBuff[i]);
            mRightBuff[i] = mFilterRight.filterSample(mRightBuff[i]);
        }
        // execute must return one value per entry of mAzVals, since logging and pickPeaks index
        // both arrays together.
        mLocFunc = execute(mLeftBuff, mRightBuff);
        if (mLogging) {
            // One file is written per logged frame, and it should be named through setLogPath,
            // which adds the trailing separator. A file that cannot be created throws
            // FileNotFoundException, an IOException.
            PrintStream out = new PrintStream(mLogPath +
                                              "LocFunc_" +
                                              String.valueOf(mTFNum) + ".log");
            out.println("#");
            out.println("# Column 1: azimuth (degrees); " +
                        "Column2: localization function value");
            out.println("#");
            for (int i=0; i<mLocFunc.length; i++) {
                out.println(String.valueOf(mAzVals[i]) +
                            '\t' + String.valueOf(mLocFunc[i]));
            }
            out.close();
            // mTFNum advances only for logged frames, so file numbers count logged frames, not all
            // frames.
            mTFNum += 1;
        }
        return pickPeaks(mLocFunc);
    }

    /**
     * Enable or disable logging.
     */
    public final void setLoggingEnabled(boolean loggingEnabled) {
        mLogging = loggingEnabled;
    }

    /**
     * Return whether logging is enabled or disabled.
     */
    public final boolean getLoggingEnabled() {
        return mLogging;
    }

    /**
     * Set the log files folder.
     *
     * @param logPath the path to the folders where to write the logs
     */
    public final void setLogPath(String logPath) {
        // For example, "logs" becomes "logs/" where the separator is "/", and a path already
        // ending in it is kept.
        String separator = System.getProperty("file.separator");
        mLogPath = logPath;
        if (!mLogPath.endsWith(separator))
            mLogPath += separator;
    }

    /**
     * Return the path to the folders where to write the logs.
     */
    public final String getLogPath() {
        return mLogPath;
    }

    // accessor to read-only azimuths array
    protected final float[] getAzVals() {return mAzVals;}

    /**
     * Computes the azimuth values for which to compute
     * the localization function.
     *
     * @return the azimuth array
     */
    protected abstract float[] initAzVals();

    /**
     * Computes the localization function from the current time
     * frame data.
     *
     * @return an array containing the values of the localization
     *      function for azimuths of mAzVals
     * @throws FileNotFoundException
     */
    protected abstract float[] execute(float[] left, float[] right)
                                       throws FileNotFoundException;

    /**
     * Picks the peaks of the localization function, sort them from
     * highest to lowest and limit their number to the 10 highest.
     *
     * @param locFunc the localization function values
     * @return the list of peaks
     */
    private List<Az> pickPeaks(float[] locFunc) {
        List<Az> ret = new ArrayList<Az>(10);
        // Neighbours wrap around, so index 0 is compared with the last value and the last with
        // index 0, treating azimuths as circular.
        int m1 = locFunc.length - 1; // index of previous value
        int p1 = 1; //index of next value
        final int maxPeakNum = 10; // the maximum number of peaks to keep

        ret.clear();
        for (int i=0; i<locFunc.length; i++, m1 = (m1+1)%locFunc.length ,
                p1 = (p1+1)%locFunc.length) {
            // A peak must be strictly above both neighbours and above 0.5, so a flat top of equal
            // values yields no peak.
            if (locFunc[i] > 0.5 && // probability > 50%
                (locFunc[i] > locFunc[m1] && locFunc[i] > locFunc[p1])) {
                ret.add(new Az(mAzVals[i], locFunc[i]));
            }
        }
        // compareTo orders by height only; Collections.sort is stable, so equal heights keep
        // ascending index order.
        Collections.sort(ret, Collections.reverseOrder()); // sort from highest to lowest
        if (ret.size() > maxPeakNum)
            ret.subList(maxPeakNum, ret.size()).clear(); // keep the highest ones
        return ret;
    }

    // precomputed filters for the supported sample rates
    private final IIRFilter filt11025 = new IIRFilter(
        0.7338939f,
        new IIRFilter.BiQuadSection[]{
            new IIRFilter.BiQuadSection(0.0f, -1.0f, 0.7313905f,
            0.1475091f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.8910211f,
            0.8942025f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, 0.8404634f,
            0.3042392f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.9200414f,
            0.9231953f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, 1.092294f,
                                        0.6781853f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.9686413f,
            0.9718035f)}
        );
    /**
     * Every section in these tables has b1 = 0 and b2 = -1. That gives a numerator 1 - z^-2 = (1 -
     * z^-1)(1 + z^-1), with zeros at 0 Hz and at half the sample rate.
     */
    private final IIRFilter filt16000 = new IIRFilter(
        0.54519504f,
        new IIRFilter.BiQuadSection[]{
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -0.0385467f,
            0.0191662f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.9228326f,
            0.9244329f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -0.0226965f,
            0.1817501f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.9445046f,
            0.9460637f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -0.0039227f,
                                        0.6007223f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.9790277f,
            0.9805571f)}
        );
    private final IIRFilter filt22050 = new IIRFilter(
        0.42310596f,
        new IIRFilter.BiQuadSection[]{
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -0.4871394f,
            0.0762034f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.9434705f,
            0.9443306f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -0.5371357f,
            0.2333643f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.9597541f,
            0.9605852f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -0.6856398f,
                                        0.6323152f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.9851071f,
            0.9859176f)}
        );
    private final IIRFilter filt44100 = new IIRFilter(
        0.23769088f,
        new IIRFilter.BiQuadSection[]{
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.1416609f,
            0.3347037f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.9710172f,
            0.9712439f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.2445259f,
            0.4662141f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.979605f,
            0.9798219f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.4878532f,
                                        0.765284f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.992654f,
            0.9928633f)}
        );
    private final IIRFilter filt48000 = new IIRFilter(
        0.22088535f,
        new IIRFilter.BiQuadSection[]{
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.2005197f,
            0.3682837f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.9738518f,
            0.9740362f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.3038064f,
            0.4954571f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.9815998f,
            0.9817764f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.5433269f,
                                        0.7804966f),
            new IIRFilter.BiQuadSection(0.0f, -1.0f, -1.9933848f,
            0.9935553f)}
        );
}
