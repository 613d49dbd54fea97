/*
 * Most methods forward a single GLES20 call and store nothing; all state lives in the current
 * context. setupFramebuffer chains renderbuffer storage, both attachments and a completeness
 * check. checkGlError, checkLocation and getGpuInfo read context state and log or report it. For
 * an offscreen target, names are generated, the texture gets storage through texImage2D, the
 * framebuffer is bound, and then setupFramebuffer finishes it.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * Static GLES20 calls used across the box package. Each needs a current GL context on the
 * calling thread. The shorter forms fix the target: GL_TEXTURE_2D for images, GL_FRAMEBUFFER
 * for framebuffers, GL_RENDERBUFFER with a 16-bit depth store for renderbuffers.
 */
public final class GlUtils {

    /**
     * Only static methods, so no instances.
     */
    private GlUtils() {
    }

    public static void activeTexture(int unit) {
        GLES20.glActiveTexture(unit);
    }

    public static void bindTexture(int target, int textureId) {
        GLES20.glBindTexture(target, textureId);
    }

    /**
     * Writes n new names into textures from index offset, so the array needs offset + n slots.
     */
    public static void genTextures(int n, int[] textures, int offset) {
        GLES20.glGenTextures(n, textures, offset);
    }

    /**
     * Deletes the first n entries starting at index 0; GL ignores entries that are 0.
     */
    public static void deleteTextures(int n, int[] textures) {
        GLES20.glDeleteTextures(n, textures, 0);
    }

    public static void texParameterf(int target, int pname, float param) {
        GLES20.glTexParameterf(target, pname, param);
    }

    public static void texParameteri(int target, int pname, int param) {
        GLES20.glTexParameteri(target, pname, param);
    }

    /**
     * Level 0, no border; null pixels allocate storage without filling it, e.g. (GL_RGBA, 720,
     * 1280, GL_RGBA, GL_UNSIGNED_BYTE, null) reserves 720x1280 RGBA.
     */
    public static void texImage2D(int internalFormat, int width, int height, int format, int type, Buffer pixels) {
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, pixels);
    }

    /** Replaces the whole RGBA image of the bound GL_TEXTURE_2D. */
    public static void texSubImage2D(int width, int height, int type, Buffer pixels) {
        // With GL_UNSIGNED_BYTE, pixels must hold 4 * width * height bytes, and the size must fit
        // the texture's storage.
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA, type, pixels);
    }

    public static void genFramebuffers(int[] framebuffers, int offset) {
        // Always generates exactly one name, whatever the array length.
        GLES20.glGenFramebuffers(1, framebuffers, offset);
    }

    public static void bindFramebuffer(int framebufferId) {
        // Id 0 binds the default framebuffer of the current surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
    }

    public static void glDeleteFramebuffers(int n, int[] framebuffers, int offset) {
        GLES20.glDeleteFramebuffers(n, framebuffers, offset);
    }

    public static int checkFramebufferStatus() {
        // Checks whichever framebuffer is bound at the time of the call.
        return GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
    }

    public static void genRenderbuffers(int[] renderbuffers) {
        GLES20.glGenRenderbuffers(1, renderbuffers, 0);
    }

    public static void bindRenderbuffer(int renderbufferId) {
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbufferId);
    }

    public static void renderbufferStorage(int width, int height) {
        // Depth only; no colour or stencil store is made.
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
    }

    public static void glDeleteRenderbuffers(int n, int[] renderbuffers, int offset) {
        GLES20.glDeleteRenderbuffers(n, renderbuffers, offset);
    }

    /** Attaches a 2D texture as colour 0 of the bound framebuffer. */
    public static void attachTexture(int textureId) {
        // Uses mip level 0; the texture needs storage before the framebuffer can be complete.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
    }

    /** Attaches a renderbuffer as the depth buffer of the bound framebuffer. */
    public static void attachRenderbuffer(int renderbufferId) {
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER, renderbufferId);
    }

    /**
     * Gives the renderbuffer a width x height depth store and attaches it with the texture to the
     * bound framebuffer.
     */
    public static void setupFramebuffer(int width, int height, int textureId, int renderbufferId) {
        // A framebuffer must already be bound, and the renderbuffer stays bound afterwards; width
        // and height should match the texture, since mismatched sizes leave a GLES 2.0 framebuffer
        // incomplete.
        bindRenderbuffer(renderbufferId);
        renderbufferStorage(width, height);
        attachTexture(textureId);
        attachRenderbuffer(renderbufferId);
        int status = checkFramebufferStatus();
        // An incomplete framebuffer is only logged, and draws into it then produce nothing usable.
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            LSOLog.e("framebuffer not complete, status: " + status);
        }
    }

    public static void viewport(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
        GLES20.glClearColor(red, green, blue, alpha);
    }

    public static void clear(int mask) {
        // mask is a bitwise OR such as GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT, and uses the
        // colour set by clearColor.
        GLES20.glClear(mask);
    }

    /** Draws count vertices of the bound arrays as a triangle strip. */
    public static void drawArrays(int count) {
        // A count of 4 draws one quad as two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, count);
    }

    public static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        // x and y count from the bottom-left corner, so rows arrive bottom row first.
        GLES20.glReadPixels(x, y, width, height, format, type, pixels);
    }

    public static int createProgram() {
        // Returns 0 on failure.
        return GLES20.glCreateProgram();
    }

    public static int createShader(int type) {
        return GLES20.glCreateShader(type);
    }

    public static void glShaderSource(int shader, String source) {
        GLES20.glShaderSource(shader, source);
    }

    public static void compileShader(int shader) {
        GLES20.glCompileShader(shader);
    }

    public static void getShaderStatus(int shader, int[] status) {
        // status[0] becomes GL_TRUE when compilation succeeded.
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
    }

    public static String getShaderInfoLog(int shader) {
        return GLES20.glGetShaderInfoLog(shader);
    }

    public static void deleteShader(int shader) {
        GLES20.glDeleteShader(shader);
    }

    public static void attachShader(int program, int shader) {
        GLES20.glAttachShader(program, shader);
    }

    public static void linkProgram(int program) {
        GLES20.glLinkProgram(program);
    }

    public static void getProgramStatus(int program, int[] status) {
        // status[0] becomes GL_TRUE when linking succeeded.
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
    }

    public static String glGetProgramInfoLog(int program) {
        return GLES20.glGetProgramInfoLog(program);
    }

    public static void glUseProgram(int program) {
        GLES20.glUseProgram(program);
    }

    public static void glDeleteProgram(int program) {
        GLES20.glDeleteProgram(program);
    }

    public static int getAttribLocation(int program, String name) {
        // Returns -1 when the name is missing or unused; checkLocation logs that case.
        return GLES20.glGetAttribLocation(program, name);
    }

    public static int glGetUniformLocation(int program, String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    public static void glEnableVertexAttribArray(int index) {
        GLES20.glEnableVertexAttribArray(index);
    }

    public static void glDisableVertexAttribArray(int index) {
        GLES20.glDisableVertexAttribArray(index);
    }

    public static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer data) {
        GLES20.glVertexAttribPointer(index, size, type, normalized, stride, data);
    }

    public static void glUniform1f(int location, float value) {
        GLES20.glUniform1f(location, value);
    }

    public static void glUniform1i(int location, int value) {
        GLES20.glUniform1i(location, value);
    }

    public static void glUniform2fv(int location, float[] value) {
        // Uploads one vec2, so value needs at least 2 floats.
        GLES20.glUniform2fv(location, 1, value, 0);
    }

    public static void glUniform3fv(int location, int count, FloatBuffer value) {
        // Reads count vec3 values from the buffer's current position.
        GLES20.glUniform3fv(location, count, value);
    }

    public static void glUniformMatrix4fv(int location, float[] matrix) {
        // Column-major with no transpose, which is the layout android.opengl.Matrix produces.
        GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
    }

    public static int getError() {
        return GLES20.glGetError();
    }

    /** Logs and returns false when the last GL call after op raised an error. */
    public static boolean checkGlError(String op) {
        // glGetError returns and clears one flag per call, so one check can leave other errors
        // pending.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            LSOLog.e(op + ": glError 0x" + Integer.toHexString(error));
            return false;
        }
        return true;
    }

    /** Logs a shader attribute or uniform that the program does not have. */
    public static void checkLocation(int location, String label) {
        if (location < 0) {
            LSOLog.e("Unable to locate '" + label + "' in program");
        }
    }

    /** Renderer, vendor and version of the current context's GPU. */
    public static String getGpuInfo() {
        // The three strings are joined with semicolons in the order renderer, vendor, version.
        return GLES20.glGetString(GLES20.GL_RENDERER) + ";" + GLES20.glGetString(GLES20.GL_VENDOR)
                + ";" + GLES20.glGetString(GLES20.GL_VERSION);
    }
}
