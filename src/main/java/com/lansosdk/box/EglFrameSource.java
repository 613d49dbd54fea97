/*
 * Provides an offscreen GLES 2 target for decoded video. The constructor makes an EGL pbuffer
 * context current on the calling thread, builds a renderer around an external texture, and exposes
 * a Surface fed by a SurfaceTexture on that texture. A producer writes frames into the Surface,
 * and onFrameAvailable flags each arrival under a lock. awaitFrame waits for that flag and latches
 * the frame, render draws it into the pbuffer, and readFrame copies the pixels into a Bitmap that
 * goes to the host with its timestamp. The GL and EGL calls belong on the thread that built the
 * object, and release ends its use.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.SurfaceTexture.OnFrameAvailableListener;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class EglFrameSource implements OnFrameAvailableListener {


    /**
     * A zero or negative size is rejected before any EGL work. The context has to be current
     * before the renderer's setup issues GL calls, and the SurfaceTexture needs the texture id
     * that setup produces.
     */
    protected EglFrameSource(FrameSourceHost t, int width, int height, int rotation) {
        this.host = t;
        this.display = EGL14.EGL_NO_DISPLAY;
        this.context = EGL14.EGL_NO_CONTEXT;
        this.eglSurface = EGL14.EGL_NO_SURFACE;
        this.lock = new Object();
        frameCount =0;
        pixelReader=null;
        if ((width <= 0) || (height <= 0)) {
            throw (new IllegalArgumentException());
        }
        this.width = width;
        this.height = height;
        createContext();

        this.renderer = new OesTextureRenderer(host, rotation);
        this.renderer.setup();
        this.surfaceTexture = new SurfaceTexture(this.renderer.getTextureId());
        this.surfaceTexture.setOnFrameAvailableListener(this);

        this.surface = new Surface(this.surfaceTexture);

        // Four bytes per pixel, since width*height is computed before the shift: 1280x720 gives
        // 921,600 << 2 = 3,686,400 bytes.
        this.pixelBuffer = ByteBuffer.allocateDirect(this.width * this.height << 2);
        this.pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Failures in the display, config, context and pbuffer steps are only logged and the chain
     * carries on; the one exception raised here is for a failed eglMakeCurrent. The config asks
     * for 8-bit RGBA, ES 2 rendering and pbuffer support, and the pbuffer matches width x height,
     * so the framebuffer that readFrame reads is exactly the output size.
     */
    private void  createContext(){
        this.display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (this.display != EGL14.EGL_NO_DISPLAY) {
            int[] version = new int[2];
            if (!EGL14.eglInitialize(this.display, version, 0, version, 1))
                this.display = null;
            else {
                EGLConfig[] config = new EGLConfig[1];
                int[] configAttribList = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE };
                int[] numConfigs = new int[1];
                if (!EGL14.eglChooseConfig(this.display, configAttribList, 0, config, 0, config.length, numConfigs, 0))
                    LSOLog.e("unable to find RGB888+recordable ES2 EGL config");
                else {

                    int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
                    this.context = EGL14.eglCreateContext(this.display, config[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
                    if (this.context == null){
                        LSOLog.e("null context");
                    }else {
                        int[] surfaceAttribs = {
                                EGL14.EGL_WIDTH, this.width,
                                EGL14.EGL_HEIGHT, this.height,
                                EGL14.EGL_NONE
                        };
                        this.eglSurface = EGL14.eglCreatePbufferSurface(this.display, config[0], surfaceAttribs, 0);
                        if (this.eglSurface == null){
                            LSOLog.e("surface was null error.");
                        }
                    }
                }
            }
        }

        if (!EGL14.eglMakeCurrent(this.display, this.eglSurface, this.eglSurface, this.context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }
    private FrameSourceHost host;
      EGLDisplay display;
      EGLContext context;
      EGLSurface eglSurface;
      Surface surface;
      SurfaceTexture surfaceTexture;
     OesTextureRenderer renderer;


    private int width;
    private int height;
    /**
     * Guards frameAvailable, which onFrameAvailable sets from the SurfaceTexture callback and
     * awaitFrame clears on the decoding thread.
     */
    private Object lock;
    private boolean frameAvailable;
    private ByteBuffer pixelBuffer;
    private PixelReader pixelReader;
    /**
     * Counts the bitmaps handed to the host; readFrame is its only writer.
     */
    private int frameCount;

    final boolean awaitFrame() {
        synchronized (this.lock) {
            // Waits in 40 ms slices and re-checks host.isRunning(), so a stopped extractor is not held
            // here.
            while (!this.frameAvailable){
                if(host.isRunning()){
                    try {
                        this.lock.wait(40);
                        if (!this.frameAvailable){
                            if(!host.isRunning()){
                                break;
                            }else{
                                continue;
                            }
                        }else{
                            break;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, and the loop then checks the flag again.
                        LSOLog.e("Extract Error", e);
                    }
                }else{
                    break;
                }

            }
            // This is cleared while the lock is still held, so a callback arriving after this
            // point counts toward the next wait and not this one.
            this.frameAvailable = false;
        }
        // Latches the newest frame into the texture and must run on the thread where the context
        // is current. Returns true on every path, including a stop without a new frame.
        this.surfaceTexture.updateTexImage();
        return true;
    }

    protected final void render() throws Exception {
        this.renderer.draw();
    }

    /**
     * Called when the producer queues a new buffer; notifyAll ends a pending 40 ms wait early.
     */
    public final void onFrameAvailable(SurfaceTexture texture) {
        synchronized (this.lock) {
            this.frameAvailable = true;
            this.lock.notifyAll();
            return;
        }
    }

    /**
     * The PixelReader is created on first use, on the thread calling readFrame. A null mapped
     * buffer skips the frame and leaves frameCount unchanged. Each delivered frame gets a fresh
     * ARGB_8888 Bitmap, which passes to host.onFrame together with pts.
     */
    protected final void readFrame(long pts) throws Exception
    {
        if(this.pixelReader==null){
            this.pixelReader=new PixelReader(this.width,this.height);
        }

        ByteBuffer bByteBuffer=this.pixelReader.mapBuffer();
        if(bByteBuffer!=null){
            Bitmap bmp=Bitmap.createBitmap(this.width,this.height,Bitmap.Config.ARGB_8888);
            this.pixelBuffer.rewind();
            bmp.copyPixelsFromBuffer(bByteBuffer);
            frameCount++;

            host.onFrame(bmp,pts);
        }
    }

    /**
     * eglReleaseThread detaches the context from the calling thread, so this call belongs on the
     * thread that built the source. EGL teardown is skipped when display already equals
     * EGL_NO_DISPLAY, and the handles are reset afterwards so the EGL objects are not destroyed
     * twice.
     */
    protected final void release()
    {
        if (this.display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(this.display, this.eglSurface);
            EGL14.eglDestroyContext(this.display, this.context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(this.display);
        }

        this.display = EGL14.EGL_NO_DISPLAY;
        this.context = EGL14.EGL_NO_CONTEXT;
        this.eglSurface = EGL14.EGL_NO_SURFACE;
        this.surface.release();
        this.renderer = null;
        this.surface = null;
        this.surfaceTexture = null;
    }

}
