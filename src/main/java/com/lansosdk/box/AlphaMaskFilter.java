package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongTwoInputFilter;

/**
 * Cuts the frame out by a segmentation mask: the second texture is a luminance mask, and its value
 * becomes the frame's alpha.
 */
public class AlphaMaskFilter extends LanSongTwoInputFilter {
    public static final String ALPHA_MASK_FRAGMENT_SHADER = "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float mask = texture2D(inputImageTexture2, textureCoordinate2).r;\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * mask);\n" +
            "}";

    public AlphaMaskFilter() {
        super(ALPHA_MASK_FRAGMENT_SHADER);
    }
}
