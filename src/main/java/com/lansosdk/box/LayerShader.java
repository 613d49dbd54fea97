/*
 * Declares static native entry points, plus a few Java wrappers that adapt arguments or results.
 * Booleans become 1 or 0, a zero result from layers1 becomes true, and a fixed 0 is supplied to
 * layers3. st1 and fox1 return longs, and st2, st22, st3, fox2, fox3 and fox4 take a long as their
 * first argument. The ready flag records that enableAo has run. Every native method needs its
 * implementation bound before its first call, otherwise the JVM throws UnsatisfiedLinkError.
 */
package com.lansosdk.box;

/**
 * 各种接口于JNI层进行连接的方法.
 */
public class LayerShader {

    /**
     * Becomes true when enableAo runs; no method in this class sets it back to false.
     */
    protected static boolean ready = false;

    /**
     * Forwards the argument to cph1 unchanged and returns its int.
     */
    public static int getProgramHandler(int shaderType) {
        return cph1(shaderType);

    }

    public static native int cph1(int shaderType);

    /**
     * Maps true to 1 and false to 0 before calling cph2.
     */
    public static int getProgramHandlerFlag(boolean video) {
        return cph2(video ? 1 : 0);
    }

    public static native int cph2(int video);

    public static native int switchFilterShader(String argb);

    public static native void releaseProgramHandler(int handler);

    public static native int getPostion(int mProgram);

    public static native int getTexCoord(int mProgram);

    public static native int getPMatrix(int mProgram);

    public static native int getTMatrix(int mProgram);

    /* 分别对应透明度, 红色, 绿色, 蓝色的handler */
    public static native int getAlphaHandler(int mProgram);

    public static native int getRedHandler(int mProgram);

    public static native int getGreenHandler(int mProgram);

    public static native int getBlueHandler(int mProgram);


    /**
     * Sixteen natives with the same int-to-int signature. Each binds to its own native symbol, so
     * renaming or merging them on the Java side alone breaks the binding.
     */
    public static native int cen1(int index);

    public static native int cen2(int index);

    public static native int cen3(int index);

    public static native int cen4(int index);

    public static native int cen5(int index);

    public static native int cen6(int index);

    public static native int cen7(int index);

    public static native int cen8(int index);

    public static native int cen9(int index);

    public static native int cen10(int index);

    public static native int cen11(int index);

    public static native int cen12(int index);

    public static native int cen13(int index);

    public static native int cen14(int index);

    public static native int cen15(int index);

    public static native int cen16(int index);

    /**
     * Empty, as is shutdown, so calling either has no effect.
     */
    public static void init() {
    }

    public static void shutdown() {
    }

    public static native int layers1(float x, float y, float width, float height, int layerWidth);

    public static native void layers2();

    public static native void layers3(int xx, int flag);

    /**
     * Always passes 0 as the first argument of layers3.
     */
    public static void setLayerFlag(int flag) {
        layers3(0, flag);
    }


    /**
     * True only when layers1 returns exactly 0; any other value, negative ones included, gives
     * false.
     */
    public static boolean isLayerValid(float x, float y, float width, float height, int layerWidth) {
        return (layers1(x, y, width, height, layerWidth) == 0 ? true : false);
    }

    public static void flushLayers() {
        layers2();
    }

    protected static native void gio1(int width, int height, int w2, int h2);

    protected static native void gio2(int apllywidth);

    protected static native void gio3();

    protected static native void gxo1();

    protected static native void gxo2(int opt, int value);

    protected static native int gxo3(int height);

    protected static native int gxo4(int height);

    protected static native void gxo5(int w, int h, int vx, int vy, int vwidth, int vheight);

    public static native void jniA1(byte[] bytes, int sampleRate, int channelCount, int[] bb);

    public static native void jniA2(byte[] bytes, int samplerate, int channelCount, int[] bbb);

    public static native void three1(byte[] szFileName, int width, int height, int length);

    public static native void three2();


    protected static native int gxo6(int format);

    protected static native int gxo7(byte[] first, byte[] second, int value);

    protected static native int uxo1(int pri);

    protected static native int uxo2(int stack);

    protected static native int uxo3(int isSync);

    protected static native int uxo4(int tag);

    protected static native int uxo5(int pri);

    protected static native int uxo6(int yuv);

    protected static native int uxo7(int staticRS);

    protected static native int uxo8(int mRS);

    protected static native int vxo1();

    protected static native int vxo2();



    /**
     * Sets ready before the native call, so ready is already true even if setAo10 throws.
     */
    protected static void enableAo() {
        ready = true;
        setAo10();
    }

    /**
     * Public read path that forwards to getAo10, which is itself public, so both reach the same
     * native.
     */
    public static int getAoValue() {
        return getAo10();
    }

    /**
     * Private, so outside this class it can only be reached through enableAo.
     */
    private static native void setAo10();

    public static native int getAo10();

    /**
     * Returns a long that st2, st22 and st3 take back as their filehandler_pointer argument.
     */
    protected static native long st1();

    protected static native int st2(long filehandler_pointer, byte[] pro, float loop, float gm,
                                    int wa, int ha, int wb, int c);

    protected static native int st22(long filehandler_pointer, byte[] b, float idx, int f, int ge,
                                     int ab, int ac);

    protected static native int st3(long filehandler_pointer);

    public static native void RN1(byte[] src1, int rows, int colunms, int flag, byte[] src2,
                                  byte[] out);

    public static native void RN2(byte[] src, int rows, byte[] data1, int colunms, byte[] data2, int value1,
                                  int value2, int value3);

    public static native void RN21(byte[] src, int rows, byte[] data, int colunms, int value1, int value2);

    public static native void RN3(byte[] src, int rows, byte[] data, int colunms, int value1, int value2);


    /**
     * Each slice native takes an input buffer, a width and an output buffer first; the remaining
     * int parameters differ per method and are passed through unchanged.
     */
    public static native void slice0(byte[] buf, int width, byte[] out, int BS_MAX_HEADER_SIZE, int err,
                                     int total);

    public static native void slice120(byte[] buf, int width, byte[] out, int BS_MAX_HEADER_SIZE,
                                       int err, int total);

    public static native void slice1(byte[] buf, int width, byte[] out, int leftLayoutTotalMbX,
                                     int mbLayoutRight, int leftLayoutElementSize, int rightLayoutTotalMbX,
                                     int mbLayoutLeft, int rightLayoutElementSize, int total);

    public static native void slice2(byte[] buf, int width, byte[] out, int left, int right, int left2,
                                     int right2, int left3, int w3);

    public static native void slice3(byte[] buf, int width, byte[] out, int BS_MAX_HEADER_SIZE, int left,
                                     int right, int total);


    public static native void slice4(byte[] buf, int width, byte[] out, int BS_MAX_HEADER_SIZE,
                                     int err, int total, int value);

    public static native void slice5(byte[] buf, int width, byte[] out, int left, int right, int total);

    public static native void slice6(byte[] buf, int width, byte[] out, int BS_MAX_HEADER_SIZE,
                                     int err, int total);

    private static native void vh264c2(int r, int c, int rgb, int alpha, byte[] out);

    /**
     * Thin public wrapper that passes both arguments to slice2r1 unchanged.
     */
    public static void sliceRow(int scanlineMbIdx, byte[] out) {
        slice2r1(scanlineMbIdx, out);
    }

    public static native void slice2r1(int scanlineMbIdx, byte[] out);


    /**
     * Forwards to the private native gg2; LayerShader2.getShaderId delegates here.
     */
    public static int getShaderId(String argb) {
        return gg2(argb);
    }

    /**
     * Forwards to the private native gg3; LayerShader2.getShaderKey delegates here.
     */
    public static int getShaderKey(String argb) {
        return gg3(argb);
    }

    private static native int gg2(String argb);

    private static native int gg3(String argb);


    /**
     * fox1 returns a long of the kind that fox2, fox3 and fox4 take as obj. fox21, fox22 and
     * foxByte22 instead take two or three longs and an array.
     */
    public static native long fox1(String argb);

    public static native long fox2(long obj, long idx, byte[] data, boolean decodeVideoFlag, int bounds);


    public static native long fox21(long sky, long base, int[] values);


    public static native long fox22(long sky, long base, long number, int[] values);

    public static native long foxByte22(long sky, long base, long number, byte[] data, boolean open);

    public static native int fox3(long obj);

    public static native boolean fox4(long obj);


    /**
     * This group takes a string, either a byte array or an int array, and two mask ints. fox51 and
     * fox56/fox57 differ by their extra int parameters.
     */
    public static native int fox5(String argb, byte[] data, int mask1, int mask2);

    public static native int fox50(String argb, int[] values, int mask1, int mask2);

    public static native int fox520(String argb, byte[] data, int mask1, int mask2);

    public static native int fox521(String argb, int[] values, int mask1, int mask2);

    public static native int fox51(String argb, byte[] data, int mask1, int mask2, int share3, int bd, int share);

    public static native void fox56(String argb, int[] values, int unused00);

    public static native void fox57(String argb, byte[] data, int unused00);


    protected static native int vf1();

    protected static native int vf2();


    public static native long test(String fileCache);

    public static native String getCurrentNativeABI();


    public static native void mtx23(float[] InOut, int rx, float[] In0, int angle, float[] InOut2,
                                    int yy);

    public static native void mtx10(float[] InOut, int yy);

    public static native void mtx11(float[] InOut, int val1, float val2, float val3, float val4);

    public static native void mtx12(float[] InOut, int val1, float val2, float val3, float val4, float val5);

    public static native void mtx13(float[] InOut, int val1, float val2, float val3, float dir);

}
