/*
 * A brightness filter: its fragment shader adds one uniform value to the red, green and blue of
 * each pixel and keeps alpha. The value is kept in a field so it can be queued again once init has
 * found the uniform location.
 */
package com.lansosdk.LanSongFilter;

import android.opengl.GLES20;

/**
 * Adds the brightness to each colour channel: -1 is black, 0 leaves the image, 1 is white.
 */
public class LanSongBrightnessFilter extends LanSongFilter {
    /**
     * With brightness 0.25, a channel of 0.5 becomes 0.75.
     */
    public static final String BRIGHTNESS_FRAGMENT_SHADER = "varying vec2 textureCoordinate;\n" +
            "uniform lowp float brightness;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4((textureColor.rgb + vec3(brightness)), textureColor.w);\n" +
            "}";

    public final float minValue = -1.0f;
    public final float maxValue = 1.0f;
    public final float defaultValue = 0.0f;

    private int brightnessLocation = -1;
    private float brightness = defaultValue;

    public LanSongBrightnessFilter() {
        super(NO_FILTER_VERTEX_SHADER, BRIGHTNESS_FRAGMENT_SHADER);
    }

    @Override
    public void onInit(int programId) {
        super.onInit(programId);
        brightnessLocation = GLES20.glGetUniformLocation(programId, "brightness");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Re-queues the stored value for the new location; a write queued before init carried
        // location -1, which GL ignores.
        setBrightness(brightness);
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
        setFloat(brightnessLocation, brightness);
    }
}
