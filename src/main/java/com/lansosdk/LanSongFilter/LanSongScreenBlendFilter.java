/*
 * Combines the frame with the second input of LanSongTwoInputFilter. The base class supplies the
 * vertex shader, the second texture and its coordinates, so this class only gives the fragment
 * shader.
 */
package com.lansosdk.LanSongFilter;

/**
 * Screen blend of the frame with the second input: 1 - (1 - a) * (1 - b).
 */
public class LanSongScreenBlendFilter extends LanSongTwoInputFilter {

    /**
     * Alpha is blended the same way as colour, and the result is never darker than either input:
     * 0.5 with 0.5 gives 1 - 0.5*0.5 = 0.75.
     */
    public static final String SCREEN_BLEND_FRAGMENT_SHADER = "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "    vec4 whiteColor = vec4(1.0);\n" +
            "    gl_FragColor = whiteColor - ((whiteColor - textureColor2) * (whiteColor - textureColor));\n" +
            "}";

    public LanSongScreenBlendFilter() {
        super(SCREEN_BLEND_FRAGMENT_SHADER);
    }
}
