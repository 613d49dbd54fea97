package com.lansosdk.LanSongFilter;

/**
 * Blends the frame with a mask held as the second texture. Its program is the engine's mask-blend
 * program (LayerShader.vf1), which the renderers build for this type.
 */
public class LanSongMaskBlendFilter extends LanSongTwoInputFilter {

    public LanSongMaskBlendFilter() {
        // The pass-through source only fills the constructor, because the renderers build this
        // type's program themselves.
        super(LanSongFilter.NO_FILTER_FRAGMENT_SHADER);
    }
}
