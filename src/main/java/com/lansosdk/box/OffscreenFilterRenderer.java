/*
 * Draws a given texture, through the current LanSongFilter, into a framebuffer of its own whose
 * color texture getTextureId exposes. A constructor builds the framebuffer, texture and
 * renderbuffer. setFilter then picks or builds a GL program for the filter and looks up its
 * attribute and uniform handles. Each drawFrame binds the framebuffer, draws a full-viewport quad
 * and unbinds it. It uses the filter's own program, or the one held here for a blur filter or when
 * none can be used. All calls need a current GL context, and release frees every GL object and the
 * filter.
 */
package com.lansosdk.box;

import android.opengl.GLES20;

import com.lansosdk.LanSongFilter.LanSongMaskBlendFilter;
import com.lansosdk.LanSongFilter.LanSongBeautyFilter;
import com.lansosdk.LanSongFilter.LanSongBeautyWhiteFilter;
import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongMaskBlendFilter;
import com.lansosdk.LanSongFilter.LanSongTransformFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Renders a texture through a {@link LanSongFilter} into an offscreen framebuffer.
 */
public final class OffscreenFilterRenderer {

    /**
     * The quad corners, in order, are (-1,-1), (1,-1), (-1,1), (1,1). Each textureCords pair at
     * the same index maps one texture corner onto them, so the input spans the whole viewport.
     */
    private static final float[] vertexCoords = new float[8];
    private static final float[] textureCords = new float[8];

    /**
     * These static buffers are built once and shared by all instances; drawFrame reads them but
     * never writes into them.
     */
    private static final FloatBuffer defaultVertexBuffer;
    private static final FloatBuffer defaultTextureBuffer;

    // Preset texture/vertex data buffers.
    static {
        // Vertex data.
        vertexCoords[0] = -1f;
        vertexCoords[1] = -1f;
        vertexCoords[2] = 1f;
        vertexCoords[3] = -1f;
        vertexCoords[4] = -1f;
        vertexCoords[5] = 1f;
        vertexCoords[6] = 1f;
        vertexCoords[7] = 1f;

        // Texture coordinates.
        textureCords[0] = 0f;
        textureCords[1] = 0f;
        textureCords[2] = 1f;
        textureCords[3] = 0f;
        textureCords[4] = 0f;
        textureCords[5] = 1f;
        textureCords[6] = 1f;
        textureCords[7] = 1f;

        // Convert data to buffer.
        defaultVertexBuffer = GlHelper.toFloatBuffer(vertexCoords);
        defaultTextureBuffer = GlHelper.toFloatBuffer(textureCords);
    }

    /**
     * Goes in front of every fragment shader built here, declaring float precision and the
     * inputImageTexture sampler.
     */
    private final String fragmentShaderHeader = "precision mediump float;\n" + "uniform sampler2D inputImageTexture;\n";

    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;

    private LanSongFilter filter = null;

    private int vertexCount;
    private int coordsPerVertex;
    private int vertexStride;
    private int textureStride;

    /**
     * Each holds a single GL name, which both constructors create and release deletes.
     */
    private int[] framebuffers;
    private int[] textures;
    private int[] renderbuffers;

    /**
     * -1 means no program; this value gates reuse in setFilter and the fallback in drawFrame.
     */
    private int program = -1;

    /**
     * Both handles come from readHandles, run against the current program.
     */
    private int positionHandle;
    private int textureCoordHandle;

    private int width;
    private int height;
    private int outputWidth;
    private int outputHeight;

    // Transparency.
    private int alphaHandle = -1;
    private float alphaPercent = 1.0f;

    // Red.
    private int redHandle = -1;
    private float redPercent = 1.0f;

    // Green.
    private int greenHandle = -1;
    private float greenPercent = 1.0f;

    // Blue.
    private int blueHandle = -1;
    private float bluePercent = 1.0f;


    /**
     * Instantiates a new offscreen filter renderer.
     *
     * @param width  the render width
     * @param height the render height
     */
    public OffscreenFilterRenderer(int width, int height, int outWidth, int outHeight) {
        this.width = width;
        this.height = height;
        this.outputWidth = outWidth;
        this.outputHeight = outHeight;

        // Builds one framebuffer with a w by h color texture on texture unit 0;
        // GlUtils.setupFramebuffer wires up the attachments.
        int w = this.width;
        int h = this.height;
        if (framebuffers != null) {
            GlUtils.glDeleteFramebuffers(1, framebuffers, 0);
            framebuffers = null;
        }
        if (textures != null) {
            GlUtils.deleteTextures(1, textures);
            textures = null;
        }
        if (renderbuffers != null) {
            GlUtils.glDeleteRenderbuffers(1, renderbuffers, 0);
            renderbuffers = null;
        }

        framebuffers = new int[1];
        textures = new int[1];
        renderbuffers = new int[1];

        GlUtils.genFramebuffers(framebuffers, 0);
        GlUtils.genRenderbuffers(renderbuffers);
        GlUtils.genTextures(1, textures, 0);
        GlUtils.bindFramebuffer(framebuffers[0]);

        // A w by h texture with no initial pixels.
        GlUtils.activeTexture(GLES20.GL_TEXTURE0);
        GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GlUtils.texImage2D(GLES20.GL_RGBA, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        GlUtils.setupFramebuffer(w, h, textures[0], renderbuffers[0]);
        initBuffers();
    }

    /**
     * Instantiates a new offscreen filter renderer.
     *
     * @param width  the render width
     * @param height the render height
     */
    protected OffscreenFilterRenderer(int width, int height, int outWidth, int outHeight, byte other) {
        // This variant binds the texture on unit 3, sets edge clamping and linear filtering, and
        // attaches the texture and a w by h renderbuffer one step at a time.
        this.width = width;
        this.height = height;
        this.outputWidth = outWidth;
        this.outputHeight = outHeight;

        int w = this.width;
        int h = this.height;
        if (framebuffers != null) {
            GlUtils.glDeleteFramebuffers(1, framebuffers, 0);
            framebuffers = null;
        }
        if (textures != null) {
            GlUtils.deleteTextures(1, textures);
            textures = null;
        }
        if (renderbuffers != null) {
            GlUtils.glDeleteRenderbuffers(1, renderbuffers, 0);
            renderbuffers = null;
        }

        framebuffers = new int[1];
        textures = new int[1];
        renderbuffers = new int[1];

        GlUtils.genFramebuffers(framebuffers, 0);
        GlUtils.genRenderbuffers(renderbuffers);
        GlUtils.genTextures(1, textures, 0);
        GlUtils.bindFramebuffer(framebuffers[0]);

        GlUtils.activeTexture(GLES20.GL_TEXTURE3);
        GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GlUtils.texImage2D(GLES20.GL_RGBA, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        GlUtils.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GlUtils.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtils.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GlUtils.texParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        GlUtils.attachTexture(textures[0]);

        GlUtils.bindRenderbuffer(renderbuffers[0]);// GL_RENDERBUFFER
        GlUtils.renderbufferStorage(w, h);
        GlUtils.attachRenderbuffer(renderbuffers[0]);// GL_RENDERBUFFER

        int status;
        // An incomplete status is logged but construction still continues.
        if ((status = GlUtils.checkFramebufferStatus()) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            LSOLog.e(": Failed to set up render buffer with status " + status + " and OpenGLES error " + GlUtils.getError());
        }

        initBuffers();
    }


    /**
     * Inits the vertex/texture buffers.
     */
    private void initBuffers() {
        // Both buffers point to the shared static quad, so each instance draws the same four
        // vertices.
        textureBuffer = defaultTextureBuffer;
        vertexBuffer = defaultVertexBuffer;
        coordsPerVertex = 2;
        // 2 << 2 gives 8 bytes per vertex (two 4-byte floats), and 8 coordinates / 2 give a
        // vertexCount of 4; the texture stride is also 8 bytes.
        vertexStride = coordsPerVertex << 2;
        vertexCount = vertexCoords.length / coordsPerVertex;
        textureStride = 8;
    }

    /**
     * Sets the render output size.
     *
     * @param width  output width
     * @param height output height
     */
    protected final void setOutputSize(int width, int height) {
        // The size only matters at the end of drawFrame, where the viewport is set back to it.
        this.outputWidth = width;
        this.outputHeight = height;
    }

    /**
     * Draws the given texture through the current filter into the offscreen framebuffer.
     *
     * @param textureId the current frame texture id
     */
    protected final void drawFrame(final int textureId) {
        // Rendering uses the framebuffer's own width and height; the output size is restored
        // afterwards.
        GlUtils.bindFramebuffer(framebuffers[0]);
        GlViewport.set(width, height);

        FloatBuffer vertexBuf;
        // For a transform filter each y is scaled by height / width; at 1280x720 the ratio is
        // 0.5625, so a y of -1 becomes -0.5625.
        if (filter != null && filter instanceof LanSongTransformFilter) {
            float[] cortexes = new float[8];

            vertexBuffer.position(0);
            vertexBuffer.get(cortexes);

            float ratio = (float) height / width;

            // Adjust y coordinates.
            cortexes[1] *= ratio;
            cortexes[3] *= ratio;
            cortexes[5] *= ratio;
            cortexes[7] *= ratio;

            // A new direct buffer is built each frame so the shared default buffer stays
            // untouched; 8 << 2 = 32 bytes holds the 8 floats.
            vertexBuf = ByteBuffer.allocateDirect(8 << 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertexBuf.put(cortexes).position(0);
        } else {
            vertexBuf = defaultVertexBuffer;
        }

        final int vertexCount = this.vertexCount;
        final int coordsPerVertex = this.coordsPerVertex;
        final int vertexStride = this.vertexStride;
        final FloatBuffer textureBuf = this.textureBuffer;
        final int textureStride = this.textureStride;

        // For a blur filter the program is rebuilt only when the blur reports a change; the one
        // it replaces is deleted unless it is the filter's own, and the handles are read again.
        if (filter instanceof BlurFilter) {
            BlurFilter blur = (BlurFilter) filter;
            if (blur.isChanged()) {
                String fragmentSHader = fragmentShaderHeader + blur.getSecondKey();
                String vertexShader = blur.getFirstKey();

                if (fragmentSHader != null && vertexShader != null) {
                    if (program != -1 && program != blur.getProgram()) {
                        GlUtils.glDeleteProgram(program);
                    }
                    program = GlHelper.createProgram(blur.getFirstKey(), fragmentSHader);
                    readHandles();
                }
                blur.clearChanged();
            }
        }

        draw:
        {
            // A non-blur filter draws with its own program; a blur or missing filter uses the
            // program held here. If there is none, the draw is skipped.
            if (filter != null && !(filter instanceof BlurFilter)) {
                GlUtils.glUseProgram(filter.getProgram());
            } else if (program != -1) {
                GlUtils.glUseProgram(program);
            } else {
                LSOLog.w("opengl render error code 601");
                // Leaving the block still unbinds the framebuffer and restores the viewport below.
                break draw;
            }

            // Each uniform is sent only when the program declares it, with the value kept in this
            // object.
            if (alphaHandle != -1)
                GlUtils.glUniform1f(alphaHandle, alphaPercent);

            if (redHandle != -1)
                GlUtils.glUniform1f(redHandle, redPercent);

            if (greenHandle != -1)
                GlUtils.glUniform1f(greenHandle, greenPercent);

            if (blueHandle != -1)
                GlUtils.glUniform1f(blueHandle, bluePercent);

            // The filter's queued draw tasks run while its program is in use and before the input
            // texture is bound.
            if (filter != null)
                filter.runDrawTasks();

            GlUtils.activeTexture(GLES20.GL_TEXTURE0);
            GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, textureId);

            GlUtils.glEnableVertexAttribArray(positionHandle);
            GlUtils.glVertexAttribPointer(positionHandle, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuf);

            GlUtils.glEnableVertexAttribArray(textureCoordHandle);
            GlUtils.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, textureStride, textureBuf);

            // The filter is told the render size on every frame, just before the draw between its
            // pre and post hooks.
            if (filter != null) {
                filter.onOutputSizeChanged(width, height);
                filter.onDrawArraysPre();
            }

            LayerShader.gio2(vertexCount);

            if (filter != null) {
                filter.onDrawArraysAfter();
            }

            // Attributes, the texture and the program are unbound in turn, so state does not carry
            // into later GL work.
            GlUtils.glDisableVertexAttribArray(positionHandle);
            GlUtils.glDisableVertexAttribArray(textureCoordHandle);

            GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, 0);

            GlUtils.glUseProgram(0);
        }

        GlUtils.bindFramebuffer(0);

        // Restore viewport settings to output size.
        if (width != outputWidth || height != outputHeight) {
            GlViewport.set(outputWidth, outputHeight);
        }
    }

    /**
     * Sets the GL filter.
     *
     * @param filter {@link LanSongFilter}
     * @return GL program id
     */
    protected final int setFilter(LanSongFilter filter) {
        // Null falls back to a plain LanSongFilter, so a filter is always set afterwards.
        if (filter == null) {
            filter = new LanSongFilter();
        }

        // Reuse current GL program.
        if (program != -1 && this.filter != null && this.filter.getClass().equals(filter.getClass())) {
            return program;
        }

        // Delete current GL program.
        if (program != -1) {
            GlUtils.glDeleteProgram(program);
            program = -1;
        }

        // Set new filter.
        this.filter = filter;

        // Initialize Program for the new filter.
        if (!this.filter.isInited()) {
            // The first matching type decides how the program is built; other filters compile
            // their own vertex shader with the header plus their fragment shader.
            if (this.filter instanceof LanSongBeautyWhiteFilter) {
                program = LanSongBeautyWhiteFilter.createBeautyWhiteProgram(0);
            } else if (this.filter instanceof LanSongBeautyFilter) {
                program = LanSongBeautyFilter.createBeautyProgram(0);
            } else if (this.filter instanceof AlphaRgbPercentFilter) {
                program = LayerShader.vxo1();
            } else if (this.filter instanceof ColorChannelFilter) {
                program = LayerShader.vxo2();
            } else if (this.filter instanceof LanSongMaskBlendFilter) {
                program = LayerShader.vf1();
            } else if (this.filter instanceof CropFilter) {
                program = LayerShader.vf2();
            } else {
                String fragmentShader = fragmentShaderHeader + this.filter.getFragmentShader();
                program = GlHelper.createProgram(this.filter.getVertexShader(), fragmentShader);
            }
            // The filter is given the new program and told the render size before handles are
            // read.
            this.filter.init(program);
            this.filter.onOutputSizeChanged(this.width, this.height);
        } else {
            // A filter that is already initialised brings its own program, and no new one is
            // built.
            program = this.filter.getProgram();
        }

        readHandles();
        return program;
    }

    // Get GL handles.
    private void readHandles() {
        // Looks up the names the shaders are expected to declare; any name missing from the
        // program gives a handle of -1.
        positionHandle = GlUtils.getAttribLocation(program, "position");
        textureCoordHandle = GlUtils.getAttribLocation(program, "inputTextureCoordinate");

        alphaHandle = GlUtils.glGetUniformLocation(program, "alphaPercent");
        redHandle = GlUtils.glGetUniformLocation(program, "redPercent");
        greenHandle = GlUtils.glGetUniformLocation(program, "greenPercent");
        blueHandle = GlUtils.glGetUniformLocation(program, "bluePercent");
    }

    /**
     * Gets the GL texture ID.
     *
     * @return the texture id
     */
    protected final int getTextureId() {
        // This texture holds the last output of drawFrame and stays valid until release.
        return textures[0];
    }


    /**
     * Called onDestroy, to release system resources.
     */
    protected final void release() {
        // The program is deleted first, then the framebuffer, texture and renderbuffer, each set
        // to null or -1 so a second call does nothing.
        if (program != -1) {
            GlUtils.glDeleteProgram(program);
            program = -1;
        }

        if (framebuffers != null) {
            GlUtils.glDeleteFramebuffers(1, framebuffers, 0);
            framebuffers = null;
        }

        if (textures != null) {
            GlUtils.deleteTextures(1, textures);
            textures = null;
        }

        if (renderbuffers != null) {
            GlUtils.glDeleteRenderbuffers(1, renderbuffers, 0);
            renderbuffers = null;
        }

        // The filter is destroyed only when it allows it, but the reference is dropped either way.
        if (filter != null && filter.canDestroy()) {
            filter.onDestroy();
        }
        filter = null;
    }

}
