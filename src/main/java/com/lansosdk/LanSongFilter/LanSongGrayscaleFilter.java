/*
 * Turns each frame grey with a fragment shader that takes a weighted sum of red, green and blue,
 * writes that value to all three channels and keeps alpha; there is nothing to set.
 */
package com.lansosdk.LanSongFilter;

/**
 * Replaces each pixel by its luminance.
 */
public class LanSongGrayscaleFilter extends LanSongFilter {
    public static final String GRAYSCALE_FRAGMENT_SHADER = "varying vec2 textureCoordinate;\n" +
            "const mediump vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float luminance = dot(textureColor.rgb, W);\n" +
            "    gl_FragColor = vec4(vec3(luminance), textureColor.a);\n" +
            "}";

    public LanSongGrayscaleFilter() {
        super(NO_FILTER_VERTEX_SHADER, GRAYSCALE_FRAGMENT_SHADER);
    }
}
