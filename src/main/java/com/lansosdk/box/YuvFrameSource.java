/*
 * Offscreen stage for VideoDecoder4. The constructor makes an EGL pbuffer context current on the
 * calling thread, sets up an OesTextureRenderer2, and exposes a Surface over a SurfaceTexture
 * bound to its texture for the decoder to write into. For each frame the decoder thread releases
 * to the Surface, it calls awaitFrame, then render, then readFrame. awaitFrame stops waiting once
 * the owner's running flag is false, and readFrame hands the converted frame to the owner's
 * listener as a FrameData2. dispose tears down EGL and the Surface on that same thread.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.graphics.SurfaceTexture.OnFrameAvailableListener;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Same offscreen EGL path as the bitmap source, but frames are read back through PixelReader and
 * converted to Y and UV planes for the listener.
 */
final class YuvFrameSource implements OnFrameAvailableListener
{

    /**
     * Width and height set both the pbuffer size and the size of every per-frame buffer. Within
     * the EGL chain, failures before eglMakeCurrent are only logged, and only a failed
     * eglMakeCurrent throws.
     */
    protected YuvFrameSource(VideoDecoder4 owner, int width, int height, int rotation) {
        this.owner = owner;
        this.display = EGL14.EGL_NO_DISPLAY;
        this.context = EGL14.EGL_NO_CONTEXT;
        this.eglSurface = EGL14.EGL_NO_SURFACE;
        this.lock = new Object();
        this.reader=null;
        this.frameBytes =null;
        this.yBytes = null;
        this.uvBytes = null;
        this.nv21Bytes=null;


        this.width = width;
        this.height = height;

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

        // The renderer's setup issues GL calls, so it must follow eglMakeCurrent. The
        // SurfaceTexture is then built on the texture id that setup produces.
        this.renderer = new OesTextureRenderer2(rotation);
        this.renderer.setup();
        this.surfaceTexture = new SurfaceTexture(this.renderer.getTextureId());
        this.surfaceTexture.setOnFrameAvailableListener(this);
        this.surface = new Surface(this.surfaceTexture);

        // width*height*4 bytes, for example 3,686,400 for 1280x720.
        this.pixelBuffer = ByteBuffer.allocateDirect(this.width * this.height << 2);
        this.pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    protected final void dispose()
    {

            // eglReleaseThread acts on the calling thread, so dispose belongs on the decoder
            // thread that built the context. The handles are reset afterwards, so a later check
            // sees EGL_NO_DISPLAY.
            if (this.display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglDestroySurface(this.display, this.eglSurface);
                EGL14.eglDestroyContext(this.display, this.context);
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(display);
            }

            this.display = EGL14.EGL_NO_DISPLAY;
            this.context = EGL14.EGL_NO_CONTEXT;
            this.eglSurface = EGL14.EGL_NO_SURFACE;
            this.surface.release();
            this.renderer = null;
            this.surface = null;
            this.surfaceTexture = null;


        }

    private VideoDecoder4 owner;
      EGLDisplay display;
      EGLContext context;
      EGLSurface eglSurface;
     Surface surface;
     SurfaceTexture surfaceTexture;
     OesTextureRenderer2 renderer;


    private int width;
    private int height;
    /**
     * Guards frameAvailable between the SurfaceTexture callback and the decoder thread.
     */
    private Object lock;
    private boolean frameAvailable;
    private ByteBuffer pixelBuffer;

    /**
     * Readback buffers are allocated on first use and reused for every frame: frameBytes by
     * readFrame and the other three by putRGBA32datas.
     */
    private byte[] frameBytes;
     private PixelReader reader;
    private byte[] yBytes;
    private byte[] uvBytes;
    private byte nv21Bytes[];

    final boolean awaitFrame() {
        synchronized (this.lock) {
            // The owner's flag is re-checked after each 40 ms slice. An InterruptedException is
            // logged and the loop goes on waiting.
            while (!this.frameAvailable){
                if(owner.running.get()){
                    try {
                        this.lock.wait(40);
                        if (!this.frameAvailable){
                            if(!owner.running.get()){
                                break;
                            }else{
                                continue;
                            }
                        }else{
                            break;
                        }
                    } catch (InterruptedException e) {
                        LSOLog.e("Extract Error", e);
                    }
                }else{
                    break;
                }

            }
            // Cleared under the lock, so a later callback counts toward the next wait.
            this.frameAvailable = false;
        }
        // Must run on the thread that owns the context; returns true on every path, including a
        // stop without a new frame.
        this.surfaceTexture.updateTexImage();
        return true;
    }

    protected final void render() throws IOException {
        this.renderer.draw();
    }

    /**
     * notifyAll ends a pending awaitFrame wait as soon as the decoder's frame reaches the
     * SurfaceTexture.
     */
    public final void onFrameAvailable(SurfaceTexture texture) {
        synchronized (this.lock) {
            this.frameAvailable = true;
            this.lock.notifyAll();
            return;
        }
    }

    /**
     * The reader and frameBytes are created together on the first call; frameBytes is sized as the
     * reader's row stride times height. A false result from readPixels drops the frame.
     */
    protected final void readFrame(long pts) throws IOException
    {
        if(this.reader==null){
            this.reader=new PixelReader(this.width,this.height);
            this.frameBytes=new byte[this.reader.getStride()*this.height];
        }

        if(this.reader.readPixels(frameBytes) ){
            putRGBA32datas(frameBytes,pts);
        } // end of  readPixel!
    }

    /**
     * Does nothing, not even allocation, while the owner has no listener. The planes are filled
     * from the RGBA bytes, where width<<2 is the byte length of one packed RGBA row (5120 for
     * width 1280). They are then placed back to back: Y in the first width*height bytes and UV
     * after it. For 1280x720 that is 921,600 + 460,800 = 1,382,400 bytes. Integer division keeps
     * odd sizes consistent, so 3x3 gives 9 + 4 = 13.
     */
    private void putRGBA32datas(byte[] bys,long pts){

        if(owner.listener!=null){
            if(this.yBytes==null){
                this.yBytes=new byte[this.width*this.height];
                this.uvBytes=new byte[this.width*this.height/2];
                this.nv21Bytes=new byte[this.width*this.height*3/2];
            }

            AexJsonLoader.rgbaToYuv(bys,(this.width<<2),this.width, this.height,this.yBytes,this.uvBytes);

            TimeUtil.safeArrayCopy(this.yBytes,0,this.nv21Bytes,0,this.width*this.height);
            TimeUtil.safeArrayCopy(this.uvBytes,0,this.nv21Bytes,this.width*this.height,this.width*this.height/2);

            // FileUtils.encodeToString turns the combined buffer into a string. Each frame then
            // gets a new FrameData2 carrying pts and the frame size, which goes to the listener.
            String encoded = FileUtils.encodeToString(this.nv21Bytes);
            owner.listener.onFrame(new FrameData2(encoded, pts ,this.width,this.height));
        }

    }
}
