package com.zenrirex.soundloc;

/**
 * Biquad implementation of the IIR filter.
 * Derived low-level specific implementations should be enclosed to maintain the
 * ability to filter several audio streams in parallel
 *
 */
public class IIRFilter extends AudioFilter {
    private float mGain;
    private BiQuadSection[] mSections;

    /**
     * Default constructor.
     */
    IIRFilter() {
        this(0f, new BiQuadSection[0]);
    }

    /**
     * Standard constructor.
     *
     * @param gain gain of the filter
     * @param sections specification of the IIR biquad sections
     */
    IIRFilter(float gain, BiQuadSection[] sections) {
        mGain = gain;
        // Sections are deep-copied, so each filter owns its history and the same coefficients can
        // run on several streams at once.
        mSections = new BiQuadSection[sections.length];
        for (int i=0; i<sections.length; i++) {
            mSections[i] = new BiQuadSection(sections[i]);
        }
    }

    /**
     * Copy constructor.
     *
     * @param iirFilter a previous instance of an IIR filter to deep-copy
     */
    IIRFilter(IIRFilter iirFilter) {
        this(iirFilter.mGain, iirFilter.mSections);
    }

    /**
     * Filter an input sample.
     *
     * @param inputSample sample to be filtered
     * @return the filtered sample
     */
    @Override
    public float filterSample(float inputSample) {
        float curSample = inputSample;
        // With no sections the loop does not run and the output is 0, as in a filter built by the
        // default constructor.
        float nextSample = 0;
        for (int i=0; i<mSections.length; i++) {
            // Each section computes state w = mGain*x - a1*w1 - a2*w2 and output y = w + b1*w1 +
            // b2*w2, so b0 is fixed at 1. mGain scales the input of every section, not only the
            // first.
            BiQuadSection curSection = mSections[i];
            // internal state of the section, stored in its history
            float state = mGain*curSample +
                    curSection.mHistory[0]*curSection.mA1 +
                    curSection.mHistory[1]*curSection.mA2;
            nextSample = state + curSection.mHistory[0]*curSection.mB1 +
                    curSection.mHistory[1]*curSection.mB2;
            // The older slot is shifted first, before the new state overwrites slot 0.
            curSection.mHistory[1] = curSection.mHistory[0];
            curSection.mHistory[0] = state;
            curSample = nextSample;
        }
        return nextSample;
    }

    /**
     * Reset the internal state of the filter.
     */
    @Override
    public void reset() {
        for (int i=0; i<mSections.length; i++) {
            mSections[i].mHistory[0] = mSections[i].mHistory[1] = 0f;
        }
    }

    /**
     * Inner class to describe a biquad stage of the IIR filter,
     * and to hold its internal states.
     */
    public static class BiQuadSection {
        float mB1;
        float mB2;
        float mA1;
        float mA2;
        float[] mHistory = new float[2];

        /**
         * Default constructor.
         */
        BiQuadSection() {
            this(0,0,0,0);
        }
 
        /**
         * Standard constructor.
         *
         * @param b1 coefficient for the input delayed by one sample
         * @param b2 coefficient for the input delayed by two samples
         * @param a1 coefficient for the output delayed by one sample
         * @param a2 coefficient for the output delayed by two samples
         */
        BiQuadSection(float b1, float b2, float a1, float a2) {
        	mB1 = b1;
            mB2 = b2;
            // a1 and a2 are stored negated so filterSample can add them.
            mA1 = -a1;
            mA2 = -a2;
            mHistory[0] = mHistory[1] = 0;
        }

        /**
         * Copy constructor.
         *
         * @param section a previous instance of a biquad section to deep-copy.
         */
        BiQuadSection(BiQuadSection section) {
            // The already negated fields are copied directly, since the standard constructor would
            // negate them again; history starts at zero from its field initializer.
            mB1 = section.mB1; mB2 = section.mB2;
            mA1 = section.mA1; mA2 = section.mA2;
        }

    }
}
