package com.lansosdk.LanSongFilter;

/**
 * Skin beauty with whitening. Its program is the engine's beauty-white program
 * (GlViewport.createBeautyWhiteProgram), which the renderers build for this type.
 */
public class LanSongBeautyWhiteFilter extends LanSongBeautyFilter {
}
