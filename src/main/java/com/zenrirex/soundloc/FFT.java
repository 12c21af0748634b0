package com.zenrirex.soundloc;

/**
 * Implements a radix-2 Fast Fourier Transform.
 *
 */
public class FFT {
    private float[] mLookUpTable;
    private int mSize;
    private int mLogSize;

    /**
     * Computes the 2's logarithm of the argument.
     *
     * @param size computes ceil(log2(size))
     * @return log2(size)
     */
    public static int log2(int size) {
        // Zero is rejected because size-1 below would be -1, with all 32 bits set.
        if (size==0)
            throw new IllegalArgumentException("FFT.log2(): Argument == 0!");

        int log2Size=0;
        int mask = 0x1;

        // The result is the bit length of size-1, which is ceil(log2(size)). For example, 8 gives
        // 7 = 111b and three passes, so 3; 5 gives 4 = 100b, also 3; 1 gives 0.
        size -= 1;
        while (size!=0) {
            // Each pass clears one bit, lowest first, and the loop stops once the highest set bit
            // is gone.
            size &= ~mask;
            mask <<= 1;
            log2Size += 1;
        }
        return log2Size;
    }

    /**
     * Constructor.
     *
     * @param size size of the FFT. Must be a power of 2.
     */
    public FFT(int size) {
        mLogSize = log2(size);
        // log2 rounds up, so a size that is not a power of two fails this round trip. For example,
        // 6 gives 3, and 1<<3 = 8.
        if ((1<<mLogSize) != size)
            throw new IllegalArgumentException("FFT.FFT(): FFT size not power of 2!");
        mSize = size;

        int trigTableSize = size >> 1;
        // Size must be at least 2, because size 1 passes the check above but gives a length of -2
        // here. Slot i holds cos and -sin of 2*pi*(i+1)/size, interleaved. Size 8 gives angles
        // pi/4, pi/2 and 3*pi/4 in 6 floats.
        mLookUpTable = new float[2*(trigTableSize-1)];

        // pi/(size/2) equals 2*pi/size, the base angle of the transform.
        double arg = Math.PI / trigTableSize;
        double[] twiddle = { Math.cos(arg), -Math.sin(arg) };
        double[] prevTwiddle = { twiddle[0], twiddle[1] };

        for (int i=0; i<trigTableSize-1; i++) {
            mLookUpTable[2*i] = (float) twiddle[0];
            mLookUpTable[2*i+1] = (float) twiddle[1];
            // Each step multiplies by the base twiddle in double, turning one more base angle;
            // values become float only when stored.
            double twiddleReal = twiddle[0]*prevTwiddle[0] -
                                 twiddle[1]*prevTwiddle[1];
            twiddle[1] = twiddle[1]*prevTwiddle[0] +
                         twiddle[0]*prevTwiddle[1];
            // The imaginary part above still needs the old real part, so the real part is assigned
            // after it.
            twiddle[0] = twiddleReal;
        }
    }

    /**
     * Returns the size of the FFT.
     *
     * @return the FFT size
     */
    public int getSize() {
        return mSize;
    }

    /**
     * Compute the FFT with radix 2.
     * The input array must have exactly one element per sample.
     * The output array has the data interleaved: { real0, imag0, real1, imag1, ... }.
     *
     * @param realData array of time domain real data of length size
     * @return complex array of FFT coefficients of length 2*size
     */
    public float[] compute(float[] realData) {
        // This is checked only with assertions enabled. Otherwise a shorter input is zero-padded
        // and a longer one throws ArrayIndexOutOfBoundsException.
        assert(realData.length == mSize) : "Data length != FFT length!";
        float[] cData = new float[mSize<<1];

        // copy real array to temporary complex array
        for (int i=0; i<realData.length; i++) {
            cData[i<<1] = realData[i];
            cData[(i<<1)+1] = 0f;
        }

        // perform FFT
        int lookUpIndex = 0;
        int oddMultiplier = mSize;
        // Stage i pairs points oddMultiplier = size>>(i+1) apart, with twiddle exponent l*2^i.
        // Slot j holds exponent j+1, so lookUpIndex = 2^i-1 is the slot of exponent 2^i, and
        // evenMultiplier = 2^i steps between values of l.
        for (int i=0,evenMultiplier = 1; i < mLogSize; i++,
             lookUpIndex=(lookUpIndex<<1)+1, evenMultiplier=evenMultiplier<<1) {
            oddMultiplier = oddMultiplier>>1;
            // Offset l = 0 has twiddle 1, so it skips the multiplication; the table has no entry
            // for exponent 0.
            for (int k=0; k<mSize; k+=oddMultiplier<<1) {
                // The sum is held aside because the difference still needs the original cData[k].
                float[] sum = { cData[k<<1] + cData[(k+oddMultiplier)<<1],
                                cData[(k<<1)+1] + cData[((k+oddMultiplier)<<1)+1] };
                cData[(k+oddMultiplier)<<1] = cData[k<<1] - cData[(k+oddMultiplier)<<1];
                cData[((k+oddMultiplier)<<1)+1] = cData[(k<<1)+1] - cData[((k+oddMultiplier)<<1)+1];
                cData[k<<1] = sum[0];
                cData[(k<<1)+1] = sum[1];
            }
            // For size 8, stage 1 has oddMultiplier 2, and l = 1 reads slot 1, angle pi/2, which
            // is exponent 2.
            for (int l=1,lookUpIndex2=lookUpIndex; l<oddMultiplier; l++,lookUpIndex2+=evenMultiplier) {
                float[] twiddle = { mLookUpTable[lookUpIndex2<<1], mLookUpTable[(lookUpIndex2<<1)+1] };
                for (int k=l; k<mSize; k+=oddMultiplier<<1) {
                    float[] sum = { cData[k<<1] + cData[(k+oddMultiplier)<<1],
                                    cData[(k<<1)+1] + cData[((k+oddMultiplier)<<1)+1] };
                    float[] diff = { cData[k<<1] - cData[(k+oddMultiplier)<<1],
                                     cData[(k<<1)+1] - cData[((k+oddMultiplier)<<1)+1] };
                    cData[(k+oddMultiplier)<<1] = diff[0]*twiddle[0] - diff[1]*twiddle[1];
                    cData[((k+oddMultiplier)<<1)+1] = diff[1]*twiddle[0] + diff[0]*twiddle[1];
                    cData[k<<1] = sum[0];
                    cData[(k<<1)+1] = sum[1];
                }
            }
        }
        // unscramble results
        for (int i=1,samplesNum=0,k; i<mSize-1; i++) {
            float tempVal;
            // The stages leave results in bit-reversed order, and samplesNum is kept as the bit
            // reversal of i by a carry running from the top bit down. Indices 0 and size-1 map to
            // themselves and are skipped.
            k = mSize>>1;
            while (k<=samplesNum) {
                samplesNum -= k;
                k=k>>1;
            }
            samplesNum += k;
            // Swapping only when i < samplesNum exchanges each pair once; size 8 swaps 1 with 4
            // and 3 with 6.
            if (i<samplesNum) {
                tempVal = cData[i<<1];
                cData[i<<1] = cData[samplesNum<<1];
                cData[samplesNum<<1] = tempVal;
                tempVal = cData[(i<<1)+1];
                cData[(i<<1)+1] = cData[(samplesNum<<1)+1];
                cData[(samplesNum<<1)+1] = tempVal;
            }
        }

        // Coefficients are not scaled by 1/size.
        return cData;
    }
}
