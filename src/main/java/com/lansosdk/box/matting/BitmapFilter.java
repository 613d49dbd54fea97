package com.lansosdk.box.matting;

import com.lansosdk.LanSongFilter.LanSongTwoInputFilter;

/**
 * The last stage of the green-matting chain: lays the keyed frame over the bitmap held as the
 * second texture (set with setBitmapOnGPU), keeping the frame's alpha.
 */
public class BitmapFilter extends LanSongTwoInputFilter {
    public static final String BITMAP_FRAGMENT_SHADER = "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec4 background = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "    gl_FragColor = vec4(mix(background.rgb, color.rgb, color.a), color.a);\n" +
            "}";

    public BitmapFilter() {
        super(BITMAP_FRAGMENT_SHADER);
    }
}
