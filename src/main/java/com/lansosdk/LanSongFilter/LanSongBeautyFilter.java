package com.lansosdk.LanSongFilter;

import android.opengl.GLES20;

import com.lansosdk.box.GlHelper;

/**
 * Skin beauty: each pixel is mixed with an edge-preserving average of its neighbours (pixels of a
 * very different colour weigh nothing), at a fixed strength. The renderers build its program with
 * createBeautyProgram.
 */
public class LanSongBeautyFilter extends LanSongFilter {

    /**
     * A fixed level: the result is 60% smoothed colour and 40% original.
     */
    public static final String BEAUTY_FRAGMENT_SHADER = skinSmoothingShader("const float level = 0.6;\n", false);

    private int singleStepOffsetLocation = -1;

    public LanSongBeautyFilter() {
        this(BEAUTY_FRAGMENT_SHADER);
    }

    protected LanSongBeautyFilter(String fragmentShader) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
    }

    /**
     * Builds the beauty program for a 2D input texture (inputType 0) or an external one, from a
     * camera or decoder (1).
     */
    public static int createBeautyProgram(int inputType) {
        return createProgram(inputType, BEAUTY_FRAGMENT_SHADER);
    }

    static int createProgram(int inputType, String fragmentShader) {
        // Only inputType 1 gets the external sampler and its extension; any other value gets
        // sampler2D. The body uses inputImageTexture and needs this header to declare it.
        String header = inputType == 1
                ? "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nuniform samplerExternalOES inputImageTexture;\n"
                : "precision mediump float;\nuniform sampler2D inputImageTexture;\n";
        return GlHelper.createProgram(NO_FILTER_VERTEX_SHADER, header + fragmentShader);
    }

    /**
     * The smoothing fragment body: the declaration of the float `level` (0 leaves the image, 1 is
     * the smoothed colour) comes from the caller; whiten brightens the result.
     */
    static String skinSmoothingShader(String levelDeclaration, boolean whiten) {
        // The centre has weight 1, so weightSum is never 0. Eight neighbours lie 4 texels away on
        // the axes and 3 along the diagonals. A colour distance of 0.1 weighs 0.7, and at 1/3 or
        // more it weighs 0. Alpha is kept from the centre pixel.
        return "varying vec2 textureCoordinate;\n" +
                "uniform vec2 singleStepOffset;\n" +
                levelDeclaration +
                "\n" +
                "vec3 weighted(vec2 offset, vec3 center, inout float weightSum)\n" +
                "{\n" +
                "    vec3 color = texture2D(inputImageTexture, textureCoordinate + offset * singleStepOffset).rgb;\n" +
                "    float weight = 1.0 - min(distance(color, center) * 3.0, 1.0);\n" +
                "    weightSum += weight;\n" +
                "    return color * weight;\n" +
                "}\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    vec4 centralColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    vec3 center = centralColor.rgb;\n" +
                "    float weightSum = 1.0;\n" +
                "    vec3 sum = center;\n" +
                "    sum += weighted(vec2(0.0, -4.0), center, weightSum);\n" +
                "    sum += weighted(vec2(0.0, 4.0), center, weightSum);\n" +
                "    sum += weighted(vec2(-4.0, 0.0), center, weightSum);\n" +
                "    sum += weighted(vec2(4.0, 0.0), center, weightSum);\n" +
                "    sum += weighted(vec2(-3.0, -3.0), center, weightSum);\n" +
                "    sum += weighted(vec2(3.0, 3.0), center, weightSum);\n" +
                "    sum += weighted(vec2(-3.0, 3.0), center, weightSum);\n" +
                "    sum += weighted(vec2(3.0, -3.0), center, weightSum);\n" +
                "    vec3 result = mix(center, sum / weightSum, clamp(level, 0.0, 1.0));\n" +
                (whiten ? "    result = log(result * 2.0 + 1.0) / log(3.0);\n" : "") +
                "    gl_FragColor = vec4(result, centralColor.a);\n" +
                "}";
    }

    @Override
    public void onInit(int programId) {
        super.onInit(programId);
        singleStepOffsetLocation = GLES20.glGetUniformLocation(programId, "singleStepOffset");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        // The comparison must come before super stores the new size; one step is one texel.
        boolean changed = width != mOutputWidth || height != mOutputHeight;
        super.onOutputSizeChanged(width, height);
        if (changed && width > 0 && height > 0) {
            setFloatVec2(singleStepOffsetLocation, new float[]{1.0f / width, 1.0f / height});
        }
    }
}
