/*
 * Wraps a native signal decoder reached through an opaque handle that the constructor obtains
 * once, passing block size, channel count, three filter switches and a fixed scale of 5. Every
 * later call forwards that handle to native code. Each call first checks for a zero handle and
 * then returns null, zero or the source length without calling native code.
 */
package ru.ixrevia.serdechko;

import ru.ixrevia.serdechkotransport.CustomFilterInfo;
import ru.ixrevia.transport.filter.FilterInfo;

public class NativeDecoder {

    static {
        // Runs once when the class initialises; if the library cannot be loaded, the class cannot
        // be used at all.
        System.loadLibrary("serdechko-native-lib");
    }
    private volatile long handle;

    private native long initialise(int blockSamples, int channelCount, boolean medianFilter, boolean lp45, float scale, boolean lp100);
    private native int process(long handle, short[] sourceChannels, float[] destChannels);
    private native int getSourceBufferSize(long handle, int destBufferSize);
    private native void getFilterFrequencies(long handle, double[] filterTimes);

    public NativeDecoder(int blockSamples, int channelCount, boolean median, boolean lp45, boolean lp100){
        this.handle = initialise(blockSamples, channelCount, median, lp45, 5f, lp100);
    }

    public FilterInfo getFilterInfo(){
        if(handle==0)
            return null;
        final double[] frequencies = new double[3];
        getFilterFrequencies(handle, frequencies);
        return new CustomFilterInfo(frequencies);
    }

    public int sourceBufferSize(int destBufferSize){
        return (handle==0) ? 0 : getSourceBufferSize(handle, destBufferSize);
    }

    public int decode(short[] sourceChannels, float[] destChannels){
        // With a zero handle, destChannels is left untouched and the full source length is
        // returned.
        return (handle==0) ? sourceChannels.length : process(handle, sourceChannels, destChannels);
    }
}
