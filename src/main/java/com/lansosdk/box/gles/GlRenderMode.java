package com.lansosdk.box.gles;

/**
 * How GlFilterChain.drawFrame samples its input texture.
 */
public enum GlRenderMode {
    /**
     * As the program's own type (an external texture for FilterOptions).
     */
    DEFAULT,
    /**
     * As a GL_TEXTURE_2D texture.
     */
    TEXTURE_2D
}
