/*
 * The constructor sets up an EGL pbuffer context and makes it current. It then builds an
 * OesTextureDrawer and wraps the drawer's texture in a SurfaceTexture and a Surface for a producer
 * to write into. For each frame, a caller waits in awaitNewImage, draws with drawImage and reads
 * the pixels with saveFrame, all on the thread that made the context current. onFrameAvailable may
 * arrive on another thread, and the two sides meet through lock and frameAvailable. release
 * destroys the EGL objects and the surface.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Offscreen EGL pbuffer paired with a SurfaceTexture. Frames written to surface are latched by
 * awaitNewImage, and saveFrame turns the pixels into Bitmaps that are handed to extract.
 */
final class ThumbnailSurfaceRenderer implements SurfaceTexture.OnFrameAvailableListener {
    EGLDisplay eglDisplay;
    EGLContext eglContext;
    EGLSurface eglSurface;

    Surface surface;
    SurfaceTexture surfaceTexture;
    OesTextureDrawer texture;

    private ByteBuffer pixelBuffer;
    private int width;
    private int height;
    /**
     * lock guards frameAvailable; onFrameAvailable sets it and awaitNewImage clears it.
     */
    private Object lock;
    private boolean frameAvailable;
    private LSOThumbnailExtract extract;
    private PixelReader reader;


    protected ThumbnailSurfaceRenderer(LSOThumbnailExtract extract, int w, int h, int textureId) {
        this.eglDisplay = EGL14.EGL_NO_DISPLAY;
        this.eglContext = EGL14.EGL_NO_CONTEXT;
        this.eglSurface = EGL14.EGL_NO_SURFACE;
        this.lock = new Object();
        this.reader = null;
        this.extract = extract;
        // The size is checked before any EGL work, so a bad size throws without creating a
        // context.
        if (w <= 0 || h <= 0) {
            throw new IllegalArgumentException();
        }
        this.width = w;
        this.height = h;
        // The context must be current before the drawer builds its program and the texture that
        // the SurfaceTexture wraps.
        eglSetup();
        makeCurrent();
        this.texture = new OesTextureDrawer(textureId);
        this.texture.initProgram();
        this.surfaceTexture = new SurfaceTexture(this.texture.getTextureId());
        this.surfaceTexture.setOnFrameAvailableListener(this);
        this.surface = new Surface(this.surfaceTexture);
        // Four bytes per pixel, so 320 x 180 gives 230400 bytes.
        this.pixelBuffer = ByteBuffer.allocateDirect((this.width * this.height) << 2);
        this.pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Waits one 10 ms slice. If no frame has come and extraction is still running, it logs a
     * timeout and returns false. If extraction has stopped, the loop ends, the texture is not
     * updated and true is still returned. The flag is cleared in every case so that the next frame
     * can be signalled.
     */
    final boolean awaitNewImage() {
        boolean frameStatus = true;
        synchronized (this.lock) {
            while (!this.frameAvailable && this.extract.running.get()) {
                try {
                    this.lock.wait(10);
                    if (!this.frameAvailable && this.extract.running.get()) {
                        LSOLog.e("frame wait timed out");
                        frameStatus = false;
                        break;
                    }
                } catch (InterruptedException e) {
                    LSOLog.e("Extract Error", e);
                }
            }
            this.frameAvailable = false;
        }
        if (this.extract.running.get() && frameStatus) {
            this.surfaceTexture.updateTexImage();
        }
        return frameStatus;
    }

    protected final void drawImage() {
        this.texture.draw();
    }

    /**
     * Wakes the waiting thread. A second frame arriving before the first was consumed throws,
     * which keeps exactly one unconsumed frame at a time.
     */
    public final void onFrameAvailable(SurfaceTexture frameTexture) {
        synchronized (this.lock) {
            if (this.frameAvailable) {
                throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
            }
            this.frameAvailable = true;
            this.lock.notifyAll();
        }
    }

    /**
     * Asks for 8-bit RGBA, ES 2 rendering and a pbuffer surface, takes the first matching config
     * and sizes the pbuffer to the thumbnail. Each failure logs or returns early, and makeCurrent
     * then throws.
     */
    private void eglSetup() {
        this.eglDisplay = EGL14.eglGetDisplay(0);
        if (this.eglDisplay == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(this.eglDisplay, version, 0, version, 1)) {
            this.eglDisplay = null;
            return;
        }
        int[] configAttribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(this.eglDisplay, configAttribs, 0, configs, 0, configs.length, numConfigs, 0)) {
            LSOLog.e("unable to find RGB888+recordable ES2 EGL config");
            return;
        }
        int[] attrList = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        this.eglContext = EGL14.eglCreateContext(this.eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, attrList, 0);
        if (this.eglContext == null) {
            LSOLog.e("null context");
            return;
        }
        int[] surfaceAttribs = new int[]{EGL14.EGL_WIDTH, this.width, EGL14.EGL_HEIGHT, this.height, EGL14.EGL_NONE};
        this.eglSurface = EGL14.eglCreatePbufferSurface(this.eglDisplay, configs[0], surfaceAttribs, 0);
        if (this.eglSurface == null) {
            LSOLog.e("surface was null error.");
        }
    }

    /**
     * Makes our EGL surface and context current.
     */
    private void makeCurrent() {
        if (!EGL14.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }


    /**
     * Creates the PixelReader on first use. When mapBuffer yields no buffer, the frame is skipped
     * and not counted. Otherwise the pixels are copied into a new ARGB_8888 bitmap, which is
     * counted, kept as lastBitmap and passed to sendFrame with the given time.
     */
    protected final void saveFrame(long timeNs) throws IOException {
        if (this.reader == null) {
            reader = new PixelReader(this.width, this.height);
        }
        ByteBuffer byteBuffer;
        if ((byteBuffer = this.reader.mapBuffer()) != null) {
            Bitmap bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
            this.pixelBuffer.rewind();
            bitmap.copyPixelsFromBuffer(byteBuffer);
            this.extract.framesSent++;
            this.extract.lastBitmap = bitmap;
            this.extract.sendFrame(bitmap, timeNs);
        }
    }

    /**
     * EGL objects are destroyed only if a display was obtained. The handles are then reset to
     * their no-value constants and the surface is released.
     */
    final void release() {
        if (this.eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(this.eglDisplay, this.eglSurface);
            EGL14.eglDestroyContext(this.eglDisplay, this.eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(this.eglDisplay);
        }
        this.eglDisplay = EGL14.EGL_NO_DISPLAY;
        this.eglContext = EGL14.EGL_NO_CONTEXT;
        this.eglSurface = EGL14.EGL_NO_SURFACE;
        this.surface.release();
        this.texture = null;
        this.surface = null;
        this.surfaceTexture = null;
    }
}
