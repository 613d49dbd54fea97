/*
 * Declares native entry points that create, switch and release shader programs by integer handle,
 * and that look up the locations of a program's position, matrix and color-channel inputs.
 */
package com.lansosdk.box;

/**
 * 此类的方法,为底层调用..
 */
public class SpriteShader {
    //根据类型创建一个shader的程序Handler.
    static public native int createProgramHandler(int shaderType);

    //生效FilterShader的方法..
    static public native int switchFilterShader(String shaderName);

    //释放这个Handler
    static public native void releaseProgramHandler(int programHandler);

    /**
     * Each getter takes a handle from createProgramHandler and returns an integer location from
     * the native side.
     */
    static public native int getPostion(int programHandle);

    static public native int getTexCoord(int programHandle);

    static public native int getPMatrix(int programHandle);

    static public native int getTMatrix(int programHandle);

    static public native int getAlphaHandler(int programHandle);

    static public native int getRedHandler(int programHandle);

    static public native int getGreenHandler(int programHandle);

    static public native int getBlueHandler(int programHandle);

}
