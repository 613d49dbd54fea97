/*
 * Darkens the image by fading each pixel towards a vignette colour as its distance from a centre
 * point grows between a start radius and an end radius. onInit looks up the four uniforms.
 * onInitialized then fixes the centre at the middle of the texture and the colour at black, and
 * sends the stored start and end. Only the start can change afterwards, through setVignetteStart;
 * the end stays 0.75.
 */
package com.lansosdk.LanSongFilter;

import android.opengl.GLES20;

/**
 * Darkens the image towards black from vignetteStart (distance from the centre in texture units)
 * out to vignetteEnd.
 */
public class LanSongVignetteFilter extends LanSongFilter {
    /**
     * smoothstep gives 0 inside vignetteStart and 1 beyond vignetteEnd. With 0.3 and 0.75, a
     * corner at distance about 0.707 gets t = 0.904, so about 97% black, and the centre is left as
     * it is.
     */
    public static final String VIGNETTING_FRAGMENT_SHADER = "varying vec2 textureCoordinate;\n" +
            "uniform lowp vec2 vignetteCenter;\n" +
            "uniform lowp vec3 vignetteColor;\n" +
            "uniform mediump float vignetteStart;\n" +
            "uniform mediump float vignetteEnd;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp float d = distance(textureCoordinate, vignetteCenter);\n" +
            "    lowp float percent = smoothstep(vignetteStart, vignetteEnd, d);\n" +
            "    gl_FragColor = vec4(mix(textureColor.rgb, vignetteColor, percent), textureColor.a);\n" +
            "}";

    private int vignetteCenterLocation = -1;
    private int vignetteColorLocation = -1;
    private int vignetteStartLocation = -1;
    private int vignetteEndLocation = -1;
    /**
     * Both are sent in onInitialized; the start may be changed before that, and the stored value
     * is used.
     */
    private float vignetteStart = 0.3f;
    private float vignetteEnd = 0.75f;

    public LanSongVignetteFilter() {
        super(NO_FILTER_VERTEX_SHADER, VIGNETTING_FRAGMENT_SHADER);
    }

    @Override
    public void onInit(int programId) {
        super.onInit(programId);
        vignetteCenterLocation = GLES20.glGetUniformLocation(programId, "vignetteCenter");
        vignetteColorLocation = GLES20.glGetUniformLocation(programId, "vignetteColor");
        vignetteStartLocation = GLES20.glGetUniformLocation(programId, "vignetteStart");
        vignetteEndLocation = GLES20.glGetUniformLocation(programId, "vignetteEnd");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Distance is measured in texture units, so on a non-square frame the line of equal
        // darkening is an ellipse stretched with the frame.
        setFloatVec2(vignetteCenterLocation, new float[]{0.5f, 0.5f});
        setFloatVec3(vignetteColorLocation, new float[]{0.0f, 0.0f, 0.0f});
        setVignetteStart(vignetteStart);
        setFloat(vignetteEndLocation, vignetteEnd);
    }

    public void setVignetteStart(float vignetteStart) {
        this.vignetteStart = vignetteStart;
        setFloat(vignetteStartLocation, vignetteStart);
    }
}
