/*
 * Native hooks for the pens' shader program: creating, switching and releasing it, looking up its
 * handles, and bracketing each frame's pen drawing with buildLayer and destoryLayer, as
 * MVPenDrawPadExecute.run does.
 */
package com.lansosdk.box;

/**
 * 画笔渲染时的着色器, 由native代码实现.
 */
public class PenShader {
    public static native int createProgramHandler(int noUse);

    public static native int switchFilterShader(String glCode);

    public static native void releaseProgramHandler(int noUse);

    public static native int getPostion(int noUse);

    public static native int getTexCoord(int noUse);

    public static native int getPMatrix(int noUse);

    public static native int getTMatrix(int noUse);

    public static native int getAlphaHandler(int noUse);

    public static native int getRedHandler(int noUse);

    public static native int getGreenHandler(int noUse);

    public static native int getBlueHandler(int noUse);

    public static native void buildLayer();

    public static native void destoryLayer();
}
