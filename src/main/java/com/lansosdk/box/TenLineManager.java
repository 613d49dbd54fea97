package com.lansosdk.box;

import android.content.Context;
import android.opengl.GLES20;

import com.lansosdk.box.gles.GlFilterChain;
import com.lansosdk.box.gles.GlRenderMode;
import com.lansosdk.box.gles.ProgramType;
import com.lansosdk.box.gles.TextureProgram;

import java.nio.ByteBuffer;

/**
 * Java side of the person-segmentation engine (the TLYunSegment natives). segment() draws a frame
 * texture into a frame buffer, reads it back as RGBA and hands it to the engine; the mask the engine
 * returns is uploaded as a texture whose red channel is the person's alpha. TextureInfo hands the
 * engine pixels directly.
 * Fine mode uses the good model, classic mode the fast one (the paths ModelAssetLoader unpacked).
 * One engine serves all layers, from their GL threads, so every method is synchronized.
 */
final class TenLineManager {

    /**
     * All state is static, so one engine and one set of GL objects serve the whole process.
     */
    private static String cachePath;
    private static String segmentKey;

    /** Until a layer chooses a mode, SegmentModelManager.segmentLevel above 0 means fine mode. */
    private static boolean modeChosen = false;
    private static boolean fineMode = false;
    /** The model of the current mode is loaded and the engine is set up for engineWidth x engineHeight. */
    private static boolean ready = false;
    private static int engineWidth;
    private static int engineHeight;

    private static FrameBuffer3 frameBuffer;
    private static int bufferWidth;
    private static int bufferHeight;
    private static GlFilterChain oesProgram;
    private static GlFilterChain texProgram;
    private static ByteBuffer pixelBuffer;
    private static byte[] rgbaData;
    private static int maskTexture = -1;
    private static int maskWidth;
    private static int maskHeight;

    private TenLineManager() {
    }

    /**
     * Keeps the cache folder (the app's cache folder when none is given) and the key; the key is
     * passed on to the engine when it is set up for the first frame.
     */
    static synchronized void setup(Context ctx, String path, String key) {
        // When both path and ctx are null, the cache path stays null.
        cachePath = (path == null && ctx != null) ? ctx.getCacheDir().getPath() : path;
        segmentKey = key;
        // The next frame sets the engine up again with the new key and folder.
        ready = false;
    }

    /**
     * The engine is set up again before the next frame.
     */
    static synchronized void init() {
        ready = false;
    }

    static synchronized void useFineMode() {
        setMode(true);
    }

    static synchronized void useClassicMode() {
        setMode(false);
    }

    private static void setMode(boolean fine) {
        // The first choice always applies; choosing the current mode again keeps the loaded
        // engine.
        if (!modeChosen || fineMode != fine) {
            modeChosen = true;
            fineMode = fine;
            ready = false;
        }
    }

    /**
     * Segments one frame texture.
     *
     * @param isOes     true for an external (camera/SurfaceTexture) texture, false for a 2D one
     * @param texMatrix the texture's transform
     * @return the mask texture, or -1 when the engine gives no mask
     */
    static synchronized int segment(boolean isOes, int texture, float[] texMatrix, int width, int height) {
        // -1 is the "no texture" value here, and the same value is returned for "no mask".
        if (texture == -1 || width <= 0 || height <= 0) {
            return -1;
        }
        // Buffers follow the frame size. For 720x1280 that is 720*1280*4 = 3,686,400 bytes each
        // for pixelBuffer and rgbaData. Rebuilding also deletes the mask texture.
        if (frameBuffer == null || width != bufferWidth || height != bufferHeight) {
            releaseFrameBuffer();
            frameBuffer = new FrameBuffer3(width, height);
            pixelBuffer = ByteBuffer.allocateDirect(width * height * 4);
            rgbaData = new byte[width * height * 4];
            bufferWidth = width;
            bufferHeight = height;
        }

        GlFilterChain program;
        if (isOes) {
            // Programs are made on first use on the calling GL thread, one for each texture kind.
            if (oesProgram == null) {
                oesProgram = new GlFilterChain(new TextureProgram(ProgramType.TEXTURE_EXT));
            }
            program = oesProgram;
        } else {
            if (texProgram == null) {
                texProgram = new GlFilterChain(new TextureProgram(ProgramType.TEXTURE_2D));
            }
            program = texProgram;
        }

        frameBuffer.bind();
        program.drawFrame(isOes ? GlRenderMode.DEFAULT : GlRenderMode.TEXTURE_2D, texture, texMatrix);
        pixelBuffer.clear();
        // Read before unbinding, so the pixels come from the frame buffer. glReadPixels returns
        // the bottom row first.
        GlUtils.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        frameBuffer.unbind();
        // Rewinding makes get copy from the first byte, whatever position the read left.
        pixelBuffer.rewind();
        pixelBuffer.get(rgbaData);

        TLYunImageInfo mask = segment(rgbaData, width, height);
        if (mask == null) {
            return -1;
        }
        return uploadMask(mask);
    }

    /**
     * Segments RGBA pixels, width * 4 bytes a row; needs no GL context.
     *
     * @return the engine's mask, or null when it gives none
     */
    static synchronized TLYunImageInfo segment(byte[] rgba, int width, int height) {
        // The engine is set up lazily and again on every size change, for example going from
        // 720x1280 to 1080x1920.
        if (!ready || width != engineWidth || height != engineHeight) {
            ready = setupEngine(width, height);
            if (!ready) {
                // ready stays false, so the next frame tries the setup again.
                return null;
            }
        }
        TLYunImageInfo[] infos = TLYunSegment.yun3(rgba, width, height, 4, true);
        // Only the first mask is used.
        if (infos == null || infos.length == 0 || infos[0] == null || infos[0].data == null) {
            return null;
        }
        return infos[0];
    }

    /**
     * Frees the GL objects and the engine; the next segment() sets everything up again.
     */
    static synchronized void release() {
        releaseFrameBuffer();
        if (oesProgram != null) {
            oesProgram.release();
            oesProgram = null;
        }
        if (texProgram != null) {
            texProgram.release();
            texProgram = null;
        }
        // yun2 runs only when a setup has succeeded.
        if (ready) {
            TLYunSegment.yun2();
            ready = false;
        }
    }

    private static boolean setupEngine(int width, int height) {
        // A mode chosen by a layer overrides segmentLevel.
        boolean fine = modeChosen ? fineMode : SegmentModelManager.segmentLevel > 0;
        String modelPath = fine ? ModelAssetLoader.goodModelPath : ModelAssetLoader.fastModelPath;
        String protoPath = fine ? ModelAssetLoader.goodProtoPath : ModelAssetLoader.fastProtoPath;
        // These paths stay null until the models have been unpacked.
        if (modelPath == null || protoPath == null) {
            LSOLog.e("segment model is not loaded. call ModelAssetLoader.startCopy or LSOSegmentPlayerRunnable.initSegment first.");
            return false;
        }
        if (!TLYunSegment.yun5(modelPath, protoPath)) {
            LSOLog.e("segment engine cannot load the model: " + modelPath);
            return false;
        }
        // Height comes before width in this call, and a negative result means failure. The engine
        // size is recorded only after every step has succeeded.
        if (TLYunSegment.yun1(segmentKey, cachePath, height, width) < 0) {
            LSOLog.e("segment engine setup error, size " + width + "x" + height);
            return false;
        }
        engineWidth = width;
        engineHeight = height;
        return true;
    }

    private static int uploadMask(TLYunImageInfo info) {
        // A one-channel mask uploads as luminance, which repeats the value into red, green and
        // blue; anything else is treated as RGBA.
        int format = info.image_channel == 1 ? GLES20.GL_LUMINANCE : GLES20.GL_RGBA;
        // The texture is reused while the mask size stays the same and made again when it changes.
        if (maskTexture != -1 && (info.image_width != maskWidth || info.image_height != maskHeight)) {
            GlHelper.deleteTexture(maskTexture);
            maskTexture = -1;
        }
        if (maskTexture == -1) {
            int[] textures = new int[1];
            GlUtils.genTextures(1, textures, 0);
            maskTexture = textures[0];
            maskWidth = info.image_width;
            maskHeight = info.image_height;
        }
        GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, maskTexture);
        // The texture has no mipmaps, so the minifying filter must not use them or the texture is
        // incomplete. Clamping keeps the edges from wrapping.
        GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GlUtils.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // GLES2 requires the internal format to equal the pixel format.
        GlUtils.texImage2D(format, maskWidth, maskHeight, format, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(info.data));
        return maskTexture;
    }

    private static void releaseFrameBuffer() {
        if (frameBuffer != null) {
            frameBuffer.release();
            frameBuffer = null;
        }
        // The CPU copies go with the frame buffer and are remade at the next size.
        pixelBuffer = null;
        rgbaData = null;
        // Deleting the mask texture here means both release() and a size change free it.
        if (maskTexture != -1) {
            GlHelper.deleteTexture(maskTexture);
            maskTexture = -1;
        }
    }
}
