/*
 * Keeps a hue angle in degrees and feeds it, in radians, to a shader that converts each pixel from
 * RGB to YIQ, turns the I/Q chroma vector by that angle and converts back. The angle lives in a
 * field, so it can be set before the GL program exists: onInit looks up the uniform, then
 * onInitialized replays the stored angle through setHue.
 */
package com.lansosdk.LanSongFilter;

import android.opengl.GLES20;

/**
 * Rotates the hue of each pixel in YIQ space by the given angle in degrees.
 */
public class LanSongHueFilter extends LanSongFilter {
    /**
     * The shader subtracts hueAdjust from the chroma angle atan(Q, I), so a positive angle turns
     * the hue the opposite way round the I/Q plane. Luma Y and chroma length are unchanged, and
     * alpha passes through because color.a is never reassigned.
     */
    public static final String HUE_FRAGMENT_SHADER = "varying vec2 textureCoordinate;\n" +
            "uniform mediump float hueAdjust;\n" +
            "const vec4 kRGBToYPrime = vec4(0.299, 0.587, 0.114, 0.0);\n" +
            "const vec4 kRGBToI = vec4(0.595716, -0.274453, -0.321263, 0.0);\n" +
            "const vec4 kRGBToQ = vec4(0.211456, -0.522591, 0.31135, 0.0);\n" +
            "const vec4 kYIQToR = vec4(1.0, 0.9563, 0.6210, 0.0);\n" +
            "const vec4 kYIQToG = vec4(1.0, -0.2721, -0.6474, 0.0);\n" +
            "const vec4 kYIQToB = vec4(1.0, -1.1070, 1.7046, 0.0);\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float YPrime = dot(color, kRGBToYPrime);\n" +
            "    float I = dot(color, kRGBToI);\n" +
            "    float Q = dot(color, kRGBToQ);\n" +
            "    float hue = atan(Q, I);\n" +
            "    float chroma = sqrt(I * I + Q * Q);\n" +
            "    hue += (-hueAdjust);\n" +
            "    Q = chroma * sin(hue);\n" +
            "    I = chroma * cos(hue);\n" +
            "    vec4 yIQ = vec4(YPrime, I, Q, 0.0);\n" +
            "    color.r = dot(yIQ, kYIQToR);\n" +
            "    color.g = dot(yIQ, kYIQToG);\n" +
            "    color.b = dot(yIQ, kYIQToB);\n" +
            "    gl_FragColor = color;\n" +
            "}";

    /**
     * Stays -1 until onInit looks up the uniform.
     */
    private int hueLocation = -1;
    private float hue = 0.0f;

    public LanSongHueFilter() {
        super(NO_FILTER_VERTEX_SHADER, HUE_FRAGMENT_SHADER);
    }

    @Override
    public void onInit(int programId) {
        super.onInit(programId);
        hueLocation = GLES20.glGetUniformLocation(programId, "hueAdjust");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setHue(hue);
    }

    public void setHue(float hue) {
        this.hue = hue;
        // Java's % keeps the sign, so 370 becomes 10 degrees (about 0.1745 rad) and -30 stays -30
        // (about -0.5236 rad); sin and cos in the shader accept either.
        float hueAdjust = (float) Math.toRadians(hue % 360.0f);
        setFloat(hueLocation, hueAdjust);
    }
}
