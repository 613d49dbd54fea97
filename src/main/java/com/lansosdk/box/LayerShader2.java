/*
 * Declares a second set of static natives, and routes getShaderId and getShaderKey through
 * LayerShader so both classes give the same result for the same string. JNI binds natives per
 * class, so fox1 to fox4 here are native symbols separate from LayerShader's methods of the same
 * names.
 */
package com.lansosdk.box;

public class LayerShader2 {

    public static int getShaderId(String argb) {
        return LayerShader.getShaderId(argb);
    }

    public static int getShaderKey(String argb) {
        return LayerShader.getShaderKey(argb);
    }


    public static native int loadGmSo(String dir, int mask);

    public static native int getGm1(int chd);

    public static native int getGm2(int value);


    public static native void getGM24(int bd, int size);

    public static native void getGM25(int bd, int size);

    public static native long fox1(String argb);

    public static native long fox2(long obj, long idx, byte[] data, boolean decodeVideoFlag, int bounds);

    public static native int fox3(long obj);

    public static native boolean fox4(long obj);


    /**
     * Returns a long of the kind that foxA2 to foxA8 take as their obj argument.
     */
    public static native long foxA1(String argb);

    public static native int foxA2(long obj, long idx, byte[] data);


    public static native int foxA3(long obj);

    public static native boolean foxA4(long obj);

    public static native int foxA5(long obj);

    public static native int foxA6(long obj);

    public static native int foxA7(long obj);

    public static native float foxA8(long obj);


    public static native int decoderServerFile(String baseNameFc, String local);

    public static native int buildEditLayer();

    public static native int buildAexLayer();

    public static native int buildVLogLayer();

    public static native int buildSegmentLayer();

    public static native int buildOldVideoEditLayer();

    public static native int buildBookPageLayer();

    public static native int bo1();

    public static native int chde(String fileCache);

    public static native String chde2();
}
