/*
 * Gives a sepia tone by multiplying each pixel by a fixed 4x4 colour matrix in the fragment
 * shader; there is nothing to set.
 */
package com.lansosdk.LanSongFilter;

/**
 * Sepia tone through the usual sepia colour matrix.
 */
public class LanSongSepiaFilter extends LanSongFilter {
    /**
     * GLSL fills a mat4 column by column and the colour is a row vector on the left, so each group
     * of four numbers as written makes one output channel: red = 0.3588r + 0.7044g + 0.1368b. The
     * last column keeps alpha.
     */
    public static final String SEPIA_FRAGMENT_SHADER = "varying vec2 textureCoordinate;\n" +
            "const lowp mat4 colorMatrix = mat4(0.3588, 0.7044, 0.1368, 0.0,\n" +
            "                                   0.2990, 0.5870, 0.1140, 0.0,\n" +
            "                                   0.2392, 0.4696, 0.0912, 0.0,\n" +
            "                                   0.0, 0.0, 0.0, 1.0);\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = textureColor * colorMatrix;\n" +
            "}";

    public LanSongSepiaFilter() {
        super(NO_FILTER_VERTEX_SHADER, SEPIA_FRAGMENT_SHADER);
    }
}
