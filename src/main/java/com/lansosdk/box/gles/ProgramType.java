package com.lansosdk.box.gles;

/**
 * The kind of texture a TextureProgram samples.
 */
public enum ProgramType {
    /**
     * TEXTURE_EXT samples a samplerExternalOES, TEXTURE_2D a sampler2D.
     */
    TEXTURE_2D, TEXTURE_EXT
}
