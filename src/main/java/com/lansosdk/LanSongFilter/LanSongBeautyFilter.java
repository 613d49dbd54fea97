package com.lansosdk.LanSongFilter;

/**
 * Skin beauty. Its program is the engine's beauty program (GlViewport.createBeautyProgram), which
 * the renderers build for this type.
 */
public class LanSongBeautyFilter extends LanSongFilter {
}
