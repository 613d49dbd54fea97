/*
 * Renders one bitmap through filters on an offscreen EGL pbuffer in a worker thread and hands each
 * filtered frame to a listener as a new ARGB_8888 Bitmap. start spawns the thread only when an
 * out-frame listener is set, then blocks until run has made the EGL context current or has failed.
 * run then draws a BitmapLayer once per entry in filters, or once with linkedFilters chained, and
 * reads pixels back through PixelReader or glReadPixels depending on
 * HardwareInfo.canUseHardwareCodec. The lock and frameReady pair is the handoff: run signals once
 * after setup and once at the end, and waitForFinish and stop wait for that final signal. Size and
 * rotation settings must be made before start.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;

/**
 * OpenGL模式下运行Bitmap，也可以加滤镜。
 */
public class BitmapGetFilters implements Runnable {


    /**
     * The bitmap is already adjusted by TimeUtil.ensureEvenSize at construction; setRotateAngle
     * replaces it with a rotated copy.
     */
    private Bitmap bitmap;
    /**
     * Created, made current and released entirely inside run, on the worker thread.
     */
    private EglCore renderer;
    /**
     * Sized width * height in run and read only by emitGlFrame; one int holds the four bytes of
     * one pixel.
     */
    private IntBuffer pixelBuffer;

    /**
     * Each entry yields its own output frame; setBitmapLinkFilters nulls this so run takes the
     * chained branch instead.
     */
    private ArrayList<LanSongFilter> filters;
    private ArrayList<LanSongFilter> linkedFilters;

    private PixelReader pixelReader = null;
    /**
     * setRotateAngle bakes the rotation into the bitmap and then leaves this at 0, so run sees the
     * value it holds at that point.
     */
    private float rotateAngle = 0f;

    private volatile boolean frameReady = false;
    private final Object lock = new Object();

    private int width;
    private int height;
    private onGetFiltersOutFrameListener outFrameListener = null;
    private onGetFiltersCompletedListener completedListener = null;
    /**
     * Set once the EGL context is current; start returns it so the caller can tell setup from
     * failure.
     */
    private boolean started = false;
    /**
     * Cleared by stop to end the per-filter loop before its next filter; also cleared by run
     * itself before the completion callback.
     */
    private boolean running = false;

    /**
     * 主函数
     *
     * @param context    上下文
     * @param bitmap     要处理的Bitmap.
     * @param listFilter 滤镜列表
     */
    public BitmapGetFilters(Context context, Bitmap bitmap, ArrayList<LanSongFilter> listFilter) {
        this.running = false;
        // Width and height come from the bitmap this returns, not from the argument.
        Bitmap input = TimeUtil.ensureEvenSize(bitmap);
        this.width = input.getWidth();
        this.height = input.getHeight();
        this.bitmap = input;
        this.filters = listFilter;
    }

    public BitmapGetFilters(Bitmap bmp, ArrayList<LanSongFilter> listFilter) {
        this.running = false;
        Bitmap input = TimeUtil.ensureEvenSize(bmp);
        this.width = input.getWidth();
        this.height = input.getHeight();
        this.bitmap = input;
        this.filters = listFilter;
    }

    /**
     * Clearing filters matters because run checks filters first; with it null, run draws once with
     * the whole list attached through setFilterList.
     */
    public void setBitmapLinkFilters(ArrayList<LanSongFilter> listFilter) {
        this.linkedFilters = listFilter;
        this.filters = null;
    }


    public void setScaleWH(int scaledWidth, int scaledHeight) {
        // Ignored once running, or when either side is zero or negative; run still aligns these
        // values before sizing the pbuffer.
        if (scaledWidth > 0 && scaledHeight > 0 && !this.running) {
            this.width = scaledWidth;
            this.height = scaledHeight;
        }
    }


    public void setRorate(float rotate) {
        setRotateAngle(rotate);
    }

    /**
     * 设置旋转角度，旋转后修改输出的宽和高。
     *
     * @param angle
     */
    public void setRotateAngle(float angle) {
        this.rotateAngle = angle;

        // Matrix.postRotate turns around the origin and createBitmap returns a bitmap sized to the
        // rotated bounds, e.g. 90 degrees on 640x480 yields 480x640. Each call rotates the current
        // bitmap again, and any earlier setScaleWH is overwritten by the new bitmap size.
        Matrix matrix = new Matrix();
        matrix.postRotate(rotateAngle);
        this.bitmap = Bitmap.createBitmap(this.bitmap, 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight(), matrix, true);
        this.width = this.bitmap.getWidth();
        this.height = this.bitmap.getHeight();
        this.rotateAngle = 0;
    }

    /**
     * 启动
     */
    public boolean start() {
        // With no out-frame listener nothing is started and the current started value is returned,
        // which is false unless an earlier run set it.
        if (!this.running) {
            if (this.outFrameListener != null) {
                new Thread(this).start();
                // Blocks until run signals after makeCurrent, or until its catch block signals on
                // failure.
                awaitFrame();
            }
        }
        return this.started;
    }

    public void waitForFinish() {
        // Waits for the final signal from run; stop then finds running false and does not wait a
        // second time.
        if (this.running) {
            awaitFrame();
        }
        stop();
    }

    public void stop() {
        if (this.running) {
            // Clearing running first makes the filter loop break, then the wait takes the
            // end-of-run signal.
            this.running = false;
            awaitFrame();
        }
        this.running = false;
    }

    public void release() {
        stop();
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * frameReady is cleared as the wait takes it, so a signal that arrives before the wait is not
     * missed. Interrupts are swallowed and the wait goes on.
     */
    private void awaitFrame() {
        synchronized (this.lock) {
            while (!this.frameReady) {
                try {
                    this.lock.wait();
                } catch (InterruptedException ie) {
                }
            }
            this.frameReady = false;
        }
    }

    private void signalFrame() {
        synchronized (this.lock) {
            this.frameReady = true;
            this.lock.notify();
        }
    }


    @Override
    public void run() {
        try {
            // Both sides are rounded to a multiple of 32 before the pbuffer, PixelReader and pixel
            // buffer are sized from them.
            this.width = TimeUtil.alignTo32(this.width);
            this.height = TimeUtil.alignTo32(this.height);
            if (rotateAngle == 90 || rotateAngle == 270) {
                int temp = this.width;
                this.width = this.height;
                this.height = temp;
            }

            this.renderer = new EglCore();

            this.renderer.createPbuffer(this.width, this.height);
            this.renderer.makeCurrent();

            this.started = true;
            this.running = true;
            // Signalled as soon as the context is current so start can return; the remaining setup
            // and all drawing continue after start has returned.
            signalFrame();

            GlViewport.set(this.width, this.height);
            GlViewport.apply();

            this.pixelReader = new PixelReader(this.width, this.height);
            this.pixelBuffer = IntBuffer.allocate(this.width * this.height);

            // The layer is sized to the output, and prepare is called directly so the texture and
            // projection exist before the first draw.
            BitmapLayer layer = new BitmapLayer(this.bitmap, this.width, this.height, null, DrawPadUpdateMode.AUTO_FLUSH);
            layer.prepare();
            layer.setRotate(this.rotateAngle);
            layer.setScaledValue(this.width, this.height);


            if (this.filters != null) {
                for (int i = 0; i < this.filters.size(); i++) {
                    // stop() from another thread takes effect between filters, never in the middle
                    // of one.
                    if (!this.running)
                        break;

                    layer.setFilter(this.filters.get(i));
                    // When this check fails no further filters are drawn and no more frames are
                    // emitted.
                    if (LayerShader.isLayerValid(0.0f, 0.0f, 0, 0.0f, 4)) {
                        layer.applyAnimations();
                        layer.enableTransform();
                        layer.drawContent();
                        LayerShader.flushLayers();

                        // Both branches hand a fresh bitmap of width x height to onOutFrame for
                        // the frame just flushed.
                        if (HardwareInfo.canUseHardwareCodec()) {
                            emitEncodedFrame();
                        } else {
                            emitGlFrame();
                        }
                    } else {
                        break;
                    }
                }

            } else if (this.linkedFilters != null) {
                layer.setFilterList(this.linkedFilters);
                if (LayerShader.isLayerValid(0.0f, 0.0f, 0, 0.0f, 4)) {
                    layer.applyAnimations();
                    layer.enableTransform();
                    layer.drawContent();
                    LayerShader.flushLayers();

                    if (HardwareInfo.canUseHardwareCodec()) {
                        emitEncodedFrame();
                    } else {
                        emitGlFrame();
                    }
                }
            }

            // running is cleared before releasing GL objects and before onCompleted, so isRunning
            // reads false inside the completion callback.
            this.running = false;
            layer.release();

            if (this.renderer != null) {
                this.renderer.release();
                this.renderer = null;
            }

            if (this.completedListener != null)
                this.completedListener.onCompleted(this);

            // This is the signal that waitForFinish and stop wait for.
            signalFrame();

        } catch (Exception e) {
            this.running = false;
            // Signalling here keeps start, stop and waitForFinish from blocking forever; if the
            // failure comes before setup, started stays false and start returns false.
            signalFrame();
            e.printStackTrace();
            LSOLog.e("BitmapGetFilters run is error!!!", e);
        }

    }


    public void setDrawpadOutFrameListener(onGetFiltersOutFrameListener listener) {
        this.outFrameListener = listener;
    }

    public void setGetFiltersCompletedListener(onGetFiltersCompletedListener listener) {
        this.completedListener = listener;
    }

    private void emitGlFrame() {
        if (this.pixelBuffer != null && this.outFrameListener != null) {

            // Position is reset before reading and again before copying, since both calls work
            // from the buffer's current position.
            this.pixelBuffer.position(0);
            GlUtils.glReadPixels(0, 0, this.width, this.height, GL_RGBA, GL_UNSIGNED_BYTE, this.pixelBuffer);

            // A new bitmap per frame, so the listener may keep each one.
            Bitmap bmp = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);

            this.pixelBuffer.position(0);
            bmp.copyPixelsFromBuffer(this.pixelBuffer);
            this.outFrameListener.onOutFrame(this, bmp);
        }
    }

    /**
     * Takes pixels from PixelReader.mapBuffer, which reads the frame just drawn (no PBO lag, so no
     * extra read is needed after the last draw). A null mapping produces no output for that call.
     */
    private void emitEncodedFrame() {
        if (this.outFrameListener != null) {
            ByteBuffer encodedBuffer = this.pixelReader.mapBuffer();
            if (encodedBuffer != null) {
                Bitmap bmp = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);

                // Rewound so the copy starts at the first pixel whatever the mapping left as
                // position.
                encodedBuffer.rewind();
                bmp.copyPixelsFromBuffer(encodedBuffer);
                this.outFrameListener.onOutFrame(this, bmp);
            }
        }
    }
}
