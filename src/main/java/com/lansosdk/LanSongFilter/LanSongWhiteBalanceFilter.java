/*
 * Warms or cools the image by blending each pixel towards an overlay with a fixed warm colour, by
 * a mix factor worked out from a kelvin temperature. setTemperature stores the kelvin value and
 * converts it; onInitialized replays it once onInit has found the uniform.
 */
package com.lansosdk.LanSongFilter;

import android.opengl.GLES20;

/**
 * White balance by colour temperature in kelvin: 5000 leaves the image, lower is cooler (bluer),
 * higher is warmer.
 */
public class LanSongWhiteBalanceFilter extends LanSongFilter {
    /**
     * processed is an overlay blend against warmFilter. mix with a positive factor moves towards
     * that warm overlay, and a negative factor pushes the colour away from it, which gives the
     * cooler look.
     */
    public static final String WHITE_BALANCE_FRAGMENT_SHADER = "varying vec2 textureCoordinate;\n" +
            "uniform lowp float temperature;\n" +
            "const lowp vec3 warmFilter = vec3(0.93, 0.54, 0.0);\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 source = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec3 rgb = source.rgb;\n" +
            "    lowp vec3 processed = vec3(\n" +
            "        (rgb.r < 0.5 ? (2.0 * rgb.r * warmFilter.r) : (1.0 - 2.0 * (1.0 - rgb.r) * (1.0 - warmFilter.r))),\n" +
            "        (rgb.g < 0.5 ? (2.0 * rgb.g * warmFilter.g) : (1.0 - 2.0 * (1.0 - rgb.g) * (1.0 - warmFilter.g))),\n" +
            "        (rgb.b < 0.5 ? (2.0 * rgb.b * warmFilter.b) : (1.0 - 2.0 * (1.0 - rgb.b) * (1.0 - warmFilter.b))));\n" +
            "    gl_FragColor = vec4(mix(rgb, processed, temperature), source.a);\n" +
            "}";

    /**
     * These limits are only advertised; setTemperature converts any value without clamping.
     */
    public final float minTemperatureValue = 2000.0f;
    public final float maxTemperatureValue = 8000.0f;
    public final float defaultTemperatureValue = 5000.0f;

    private int temperatureLocation = -1;
    private float temperature = defaultTemperatureValue;

    public LanSongWhiteBalanceFilter() {
        super(NO_FILTER_VERTEX_SHADER, WHITE_BALANCE_FRAGMENT_SHADER);
    }

    @Override
    public void onInit(int programId) {
        super.onInit(programId);
        temperatureLocation = GLES20.glGetUniformLocation(programId, "temperature");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setTemperature(temperature);
    }

    /**
     * The kelvin value becomes the shader's mix factor: 0 at 5000, negative below, positive above.
     */
    public void setTemperature(float temperature) {
        this.temperature = temperature;
        // Below 5000 the slope is steeper: 2000 gives 0.0004 * -3000 = -1.2, and 8000 gives only
        // 0.00006 * 3000 = 0.18.
        float value = temperature < defaultTemperatureValue
                ? 0.0004f * (temperature - defaultTemperatureValue)
                : 0.00006f * (temperature - defaultTemperatureValue);
        setFloat(temperatureLocation, value);
    }
}
