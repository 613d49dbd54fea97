/*
 * Runs one LanSongFilter over an input texture into an offscreen framebuffer and returns that
 * framebuffer's texture, or returns the input texture unchanged when no filter applies. drawFrame
 * builds the GL program lazily through initProgram and reallocates the framebuffer, texture and
 * renderbuffer whenever the output size changes. It then binds either the filter's own program or,
 * for BlurFilter, a program built here. PageCurlFilter draws itself; other filters get the shared
 * quad, optional alpha, red, green and blue percent uniforms, and their pre-draw and post-draw
 * hooks around LayerShader.gio2. The constructor retains the filter, and destroy frees the GL
 * objects and destroys the filter only when the filter allows it.
 */
package com.lansosdk.box;

import android.content.Context;
import android.opengl.GLES20;

import com.lansosdk.LanSongFilter.LanSongMaskBlendFilter;
import com.lansosdk.LanSongFilter.LanSongBeautyFilter;
import com.lansosdk.LanSongFilter.LanSongBeautyWhiteFilter;
import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongMaskBlendFilter;
import com.lansosdk.LanSongFilter.LanSongTransformFilter;
import com.lansosdk.box.matting.BitmapFilter;
import com.lansosdk.box.matting.GreenMattingFilter;
import com.lansosdk.box.matting.PassThroughFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class FilterRenderer2 {
    /**
     * Prepended to fragment shaders so that each declares mediump precision and the
     * inputImageTexture sampler.
     */
    private final String shaderHeader = "precision mediump float;\nuniform sampler2D inputImageTexture;\n";
    private static final float[] VERTICES;
    private static final float[] TEX_COORDS;
    private static final FloatBuffer VERTEX_BUFFER;
    private static final FloatBuffer TEX_COORD_BUFFER;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    /**
     * vertexStride is the vertex count: VERTICES holds 8 floats at 2 per vertex, so 4.
     */
    private int vertexStride;
    private int vertexComponents;
    private int vertexByteStride;
    private int texCoordStride;
    /**
     * One-element GL name arrays for the output framebuffer, its color texture and its
     * renderbuffer; they are null before the first draw and after releaseFramebuffer.
     */
    private int[] textures;
    private int[] framebuffers;
    private int[] renderbuffers;
    /**
     * -1 means initProgram has not run yet.
     */
    private int programId;
    private int positionLocation;
    private int texCoordLocation;
    /**
     * The size starts at -1 so the first draw always allocates the framebuffer.
     */
    private int frameWidth;
    private int frameHeight;
    protected LanSongFilter filter;
    /**
     * Each uniform location stays -1 when the program lacks that uniform; the percents default to
     * 1 and are uploaded only where a location was found.
     */
    private int alphaLocation;
    private float alphaPercent;
    private int redLocation;
    private float redPercent;
    private int greenLocation;
    private float greenPercent;
    private int blueLocation;
    private float bluePercent;
    private Context context;

    /**
     * Points both buffers at the shared static quad; vertexByteStride becomes 2 << 2 = 8 bytes per
     * vertex. usedRetain is called on the filter, so filter must not be null.
     */
    public FilterRenderer2(Context context, LanSongFilter filter) {
        this.programId = -1;
        this.frameWidth = -1;
        this.frameHeight = -1;
        this.filter = null;
        this.alphaLocation = -1;
        this.alphaPercent = 1.0F;
        this.redLocation = -1;
        this.redPercent = 1.0F;
        this.greenLocation = -1;
        this.greenPercent = 1.0F;
        this.blueLocation = -1;
        this.bluePercent = 1.0F;
        this.context = context;
        this.texCoordBuffer = TEX_COORD_BUFFER;
        this.vertexBuffer = VERTEX_BUFFER;
        this.vertexComponents = 2;
        this.vertexByteStride = this.vertexComponents << 2;
        this.vertexStride = VERTICES.length / this.vertexComponents;
        // Texture coordinates use a byte stride of 8, two components per vertex.
        this.texCoordStride = 8;
        this.filter = filter;
        this.filter.usedRetain();
    }

    /**
     * originX and originY are the output width and height. Returns videoTexture untouched when
     * there is no filter, when the filter is disabled, or when time lies outside its inclusive
     * start-to-end range; otherwise it returns textures[0].
     */
    protected final int drawFrame(int originX, int originY, int videoTexture, long time) {
        if (this.filter == null) {
            return videoTexture;
        } else {
            if (this.filter.disableFilter) {
                return videoTexture;
            } else {
                if (this.filter.getStartTimeFromLayerUs() <= time && this.filter.getEndTimeFromLayerUs() >= time) {
                    if (this.programId == -1) {
                        this.initProgram(this.context);
                    }

                    // A size change, or a framebuffer that has been released, triggers
                    // reallocation. For example, drawing 1280x720 after 720x1280 frees the old
                    // objects and creates new ones at 1280x720.
                    if (originX != this.frameWidth || originY != this.frameHeight || this.framebuffers == null) {
                        this.frameWidth = originX;
                        this.frameHeight = originY;
                        this.releaseFramebuffer();
                        int width = this.frameWidth;
                        int height = this.frameHeight;
                        if (this.framebuffers != null) {
                            GlUtils.glDeleteFramebuffers(1, this.framebuffers, 0);
                            this.framebuffers = null;
                        }

                        if (this.textures != null) {
                            GlUtils.deleteTextures(1, this.textures);
                            this.textures = null;
                        }

                        if (this.renderbuffers != null) {
                            GlUtils.glDeleteRenderbuffers(1, this.renderbuffers, 0);
                            this.renderbuffers = null;
                        }

                        this.framebuffers = new int[1];
                        this.textures = new int[1];
                        this.renderbuffers = new int[1];
                        GlUtils.genFramebuffers(this.framebuffers, 0);
                        GlUtils.genRenderbuffers(this.renderbuffers);
                        GlUtils.genTextures(1, this.textures, 0);
                        GlUtils.bindFramebuffer(this.framebuffers[0]);
                        GlUtils.activeTexture(GLES20.GL_TEXTURE0);
                        GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, this.textures[0]);
                        // A texture with no initial data, sized to the frame.
                        GlUtils.texImage2D(GLES20.GL_RGBA, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                        GlUtils.setupFramebuffer(width, height, this.textures[0], this.renderbuffers[0]);
                    }

                    // Binding here also covers draws that needed no reallocation, and the viewport
                    // is set to match the framebuffer size.
                    GlUtils.bindFramebuffer(this.framebuffers[0]);
                    GlViewport.set(this.frameWidth, this.frameHeight);
                    Object buffer;
                    // For LanSongTransformFilter, a fresh copy of the quad has every y value
                    // scaled by frameHeight/frameWidth. At 1280x720 the ratio is 0.5625, so y runs
                    // from -0.5625 to 0.5625. The shared buffer stays unscaled.
                    if (this.filter != null && this.filter instanceof LanSongTransformFilter) {
                        float[] vertices = new float[8];
                        this.vertexBuffer.position(0);
                        this.vertexBuffer.get(vertices);
                        float ratio = (float) this.frameHeight / (float) this.frameWidth;
                        vertices[1] *= ratio;
                        vertices[3] *= ratio;
                        vertices[5] *= ratio;
                        vertices[7] *= ratio;
                        buffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                        ((FloatBuffer) buffer).put(vertices).position(0);
                    } else {
                        buffer = VERTEX_BUFFER;
                    }

                    // PageCurlFilter draws into the bound framebuffer itself and skips the uniform
                    // and attribute setup below.
                    if (this.filter instanceof PageCurlFilter) {
                        PageCurlFilter pageCurlFilter = (PageCurlFilter) this.filter;
                        pageCurlFilter.onCurrentFrameTime(time);
                        pageCurlFilter.onOutputSizeChanged(this.frameWidth, this.frameHeight);
                        pageCurlFilter.drawCurl();
                        GlUtils.bindFramebuffer(0);
                        return this.textures[0];
                    } else {
                        Object fragmentShader;
                        String shader;
                        // When the blur parameters change, the program is rebuilt with the first
                        // key as vertex source and the header plus the second key as fragment
                        // source. The old program is deleted only if it is not the filter's own,
                        // and the locations are looked up again. clearChanged runs even when the
                        // first key is null.
                        if (this.filter instanceof BlurFilter) {
                            BlurFilter blurFilter = (BlurFilter) this.filter;
                            if (blurFilter.isChanged()) {
                                fragmentShader = blurFilter.getFirstKey();
                                shader = "precision mediump float;\nuniform sampler2D inputImageTexture;\n" + blurFilter.getSecondKey();
                                if (fragmentShader != null) {
                                    if (this.programId != -1 && this.programId != this.filter.getProgram()) {
                                        GLES20.glDeleteProgram(this.programId);
                                    }
                                    this.programId = GlHelper.createProgram((String) fragmentShader, shader);
                                    this.positionLocation = GlUtils.getAttribLocation(this.programId, "position");
                                    this.texCoordLocation = GlUtils.getAttribLocation(this.programId, "inputTextureCoordinate");
                                    this.alphaLocation = GlUtils.glGetUniformLocation(this.programId, "alphaPercent");
                                    this.redLocation = GlUtils.glGetUniformLocation(this.programId, "redPercent");
                                    this.greenLocation = GlUtils.glGetUniformLocation(this.programId, "greenPercent");
                                    this.blueLocation = GlUtils.glGetUniformLocation(this.programId, "bluePercent");
                                }

                                blurFilter.clearChanged();
                            }
                        }

                        // Filters other than BlurFilter draw with the program the filter owns.
                        // BlurFilter uses programId; if no program exists, it unbinds the
                        // framebuffer and returns the output texture without drawing.
                        if (this.filter != null && !(this.filter instanceof BlurFilter)) {
                            GlUtils.glUseProgram(this.filter.getProgram());
                        } else {
                            if (this.programId == -1) {
                                LSOLog.w("open gl render error code 601");
                                GlUtils.bindFramebuffer(0);
                                return this.textures[0];
                            }

                            GlUtils.glUseProgram(this.programId);
                        }

                        if (this.alphaLocation != -1) {
                            GlUtils.glUniform1f(this.alphaLocation, this.alphaPercent);
                        }

                        if (this.redLocation != -1) {
                            GlUtils.glUniform1f(this.redLocation, this.redPercent);
                        }

                        if (this.greenLocation != -1) {
                            GlUtils.glUniform1f(this.greenLocation, this.greenPercent);
                        }

                        if (this.blueLocation != -1) {
                            GlUtils.glUniform1f(this.blueLocation, this.bluePercent);
                        }

                        int textureType;
                        if (this.filter != null) {
                            // Queued filter tasks run after the program is bound and before the
                            // textures and attributes are set.
                            this.filter.runDrawTasks();
                        }

                        // The input is sampled from unit 0 as a 2D texture through the position
                        // and inputTextureCoordinate attributes, each of which reads 2 floats with
                        // an 8-byte stride.
                        GlUtils.activeTexture(GLES20.GL_TEXTURE0);
                        GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, videoTexture);
                        GlUtils.glEnableVertexAttribArray(this.positionLocation);
                        GlUtils.glVertexAttribPointer(this.positionLocation, this.vertexComponents, GLES20.GL_FLOAT, false, this.vertexByteStride, (FloatBuffer) buffer);
                        GlUtils.glEnableVertexAttribArray(this.texCoordLocation);
                        GlUtils.glVertexAttribPointer(this.texCoordLocation, 2, GLES20.GL_FLOAT, false, this.texCoordStride, this.texCoordBuffer);
                        if (this.filter != null) {
                            this.filter.onCurrentFrameTime(time);
                            this.filter.onOutputSizeChanged(this.frameWidth, this.frameHeight);
                            this.filter.onDrawArraysPre();
                        }

                        // LayerShader.gio2 receives vertexStride, the vertex count of 4, between
                        // the filter's pre-draw and post-draw hooks.
                        LayerShader.gio2(this.vertexStride);
                        if (this.filter != null) {
                            this.filter.onDrawArraysAfter();
                        }

                        // Attributes, texture and program are unbound and the default framebuffer
                        // is restored, so later passes start from a known state.
                        GlUtils.glDisableVertexAttribArray(this.positionLocation);
                        GlUtils.glDisableVertexAttribArray(this.texCoordLocation);
                        GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, 0);
                        GlUtils.glUseProgram(0);
                        textureType = this.textures[0];
                        GlUtils.bindFramebuffer(0);
                        return textureType;
                    }
                } else {
                    return videoTexture;
                }
            }
        }
    }

    /**
     * A filter that is not yet inited gets a program chosen by its type, from a dedicated factory
     * or built from shaderHeader plus its fragment shader, and init then binds that program to the
     * filter. An already-inited filter shares its existing program. On the first call from
     * drawFrame, frameWidth is still -1, so onOutputSizeChanged receives -1 x -1 until drawFrame
     * passes the real size.
     */
    protected final void initProgram(Context context) {
        if (this.filter == null) {
            this.filter = new LanSongFilter();
        }

        String fragmentShader;
        if (!this.filter.isInited()) {
            // The first matching type wins, so when one filter class extends another, the order of
            // these checks decides which program is built.
            if (this.filter instanceof LanSongBeautyWhiteFilter) {
                this.programId = LanSongBeautyWhiteFilter.createBeautyWhiteProgram(0);
            } else if (this.filter instanceof LanSongBeautyFilter) {
                this.programId = LanSongBeautyFilter.createBeautyProgram(0);
            } else if (this.filter instanceof AlphaRgbPercentFilter) {
                this.programId = LayerShader.vxo1();
            } else if (this.filter instanceof ColorChannelFilter) {
                this.programId = LayerShader.vxo2();
            } else if (this.filter instanceof GreenMattingFilter) {
                this.programId = TimeUtil.loadGlLibrary(context);
            } else if (this.filter instanceof PassThroughFilter) {
                this.programId = TimeUtil.loadGm2Library(context);
            } else if (this.filter instanceof BitmapFilter) {
                this.programId = TimeUtil.loadGm3Library(context);
            } else if (this.filter instanceof LanSongMaskBlendFilter) {
                this.programId = LayerShader.vf1();
            } else if (this.filter instanceof CropFilter) {
                this.programId = LayerShader.vf2();
            } else if (this.filter instanceof PageCurlFilter) {
                this.programId = ((PageCurlFilter) this.filter).createProgram();
            } else {
                fragmentShader = this.shaderHeader + this.filter.getFragmentShader();
                this.programId = GlHelper.createProgram(this.filter.getVertexShader(), fragmentShader);
            }

            this.filter.init(this.programId);
            this.filter.onOutputSizeChanged(this.frameWidth, this.frameHeight);
        } else {
            this.programId = this.filter.getProgram();
        }

        this.positionLocation = GlUtils.getAttribLocation(this.programId, "position");
        this.texCoordLocation = GlUtils.getAttribLocation(this.programId, "inputTextureCoordinate");
        this.alphaLocation = GlUtils.glGetUniformLocation(this.programId, "alphaPercent");
        this.redLocation = GlUtils.glGetUniformLocation(this.programId, "redPercent");
        this.greenLocation = GlUtils.glGetUniformLocation(this.programId, "greenPercent");
        this.blueLocation = GlUtils.glGetUniformLocation(this.programId, "bluePercent");
    }

    /**
     * Deletes each GL object that exists and nulls its array, so a second call does nothing and
     * the next drawFrame reallocates.
     */
    public final void releaseFramebuffer() {
        if (this.framebuffers != null) {
            GlUtils.glDeleteFramebuffers(1, this.framebuffers, 0);
            this.framebuffers = null;
        }

        if (this.textures != null) {
            GlUtils.deleteTextures(1, this.textures);
            this.textures = null;
        }

        if (this.renderbuffers != null) {
            GlUtils.glDeleteRenderbuffers(1, this.renderbuffers, 0);
            this.renderbuffers = null;
        }

    }

    /**
     * After this the filter reference is null, so later drawFrame calls return their input
     * texture.
     */
    protected final void destroy() {
        this.releaseFramebuffer();
        if (this.filter != null && this.filter.canDestroy()) {
            this.filter.onDestroy();
        }

        this.filter = null;
    }

    static {
        // A clip-space quad spanning -1 to 1, with texture coordinates 0 to 1 at the matching
        // corners, in the order bottom-left, bottom-right, top-left, top-right.
        VERTICES = new float[]{-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};
        TEX_COORDS = new float[]{0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F};
        VERTEX_BUFFER = GlHelper.toFloatBuffer(VERTICES);
        TEX_COORD_BUFFER = GlHelper.toFloatBuffer(TEX_COORDS);
    }
}
