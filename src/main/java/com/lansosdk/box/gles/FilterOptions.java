package com.lansosdk.box.gles;

import android.opengl.GLES20;

/**
 * Draws the frame cut out by a person-segmentation mask: the mask's red channel, sampled at the
 * untransformed quad coordinate, becomes the frame's alpha. Without a mask the frame is drawn
 * unchanged.
 */
public class FilterOptions extends TextureProgram {
    private static final String MASK_FRAGMENT_SHADER = "varying vec2 vTextureCoord;\n" +
            "varying vec2 vPositionCoord;\n" +
            "uniform sampler2D maskTexture;\n" +
            "uniform float useMask;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(sTexture, vTextureCoord);\n" +
            "    float mask = mix(1.0, texture2D(maskTexture, vPositionCoord).r, useMask);\n" +
            "    gl_FragColor = vec4(color.rgb, color.a * mask);\n" +
            "}\n";

    /**
     * -1 means no mask.
     */
    private int maskTexture = -1;

    public FilterOptions() {
        super(ProgramType.TEXTURE_EXT);
    }

    /**
     * The mask for the next draws; -1 for none.
     */
    public void setMaskTexture(int textureId) {
        maskTexture = textureId;
    }

    @Override
    protected String getFragmentShader() {
        return MASK_FRAGMENT_SHADER;
    }

    @Override
    protected void onDraw(int program) {
        // Set on every draw because a program keeps uniform values. Otherwise a cleared mask would
        // keep masking.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "useMask"), maskTexture != -1 ? 1.0f : 0.0f);
        if (maskTexture != -1) {
            // Unit 1, because TextureProgram binds the input texture to unit 0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "maskTexture"), 1);
        }
    }
}
