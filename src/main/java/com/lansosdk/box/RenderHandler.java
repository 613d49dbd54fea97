/*
 * Handler for FrameDecoder4's render loop, bound to the looper of the thread that builds it, the
 * one FrameDecoder4.run prepared. Frame updates post a render message, replacing any pending one;
 * requestQuit drops pending renders and posts a quit that ends Looper.loop in run. Each render
 * draws the decoded frame into the pbuffer and, about every 50 ms of video time, reads the pixels
 * into a bitmap handed to BitmapSaveTask2 on the executor. It also restarts output polling when
 * the player has nothing to drain and quits once the player ends or passes endUs.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public final class RenderHandler extends Handler implements FrameListener {
    private final int MSG_QUIT = 1;
    private final int MSG_RENDER = 2;
    private FrameDecoder4 owner;
    private WeakReference<FrameDecoder4> ownerRef;

    public RenderHandler(FrameDecoder4 owner, FrameDecoder4 ref) {
        super();
        this.owner = owner;
        this.ownerRef = new WeakReference<>(ref);
    }

    public final void requestQuit() {
        removeMessages(MSG_RENDER);
        sendMessage(obtainMessage(MSG_QUIT));
    }

    @Override
    public final void onLayerUpdate(Layer layer, long timestampUs) {
        // 清除老的消息，发送最新的即可.
        removeMessages(MSG_RENDER);
        sendMessage(obtainMessage(MSG_RENDER));
    }

    public final void handleMessage(Message msg) {
        int msgType = msg.what;
        FrameDecoder4 retriever;
        // Messages arriving after the decoder is collected are dropped.
        retriever = ownerRef.get();
        if (retriever == null) {
            LSOLog.w("RenderHandler.handleMessage: weak ref is null");
            return;
        }
        switch (msgType) {
            case MSG_QUIT:
                // Ends Looper.loop in FrameDecoder4.run, which then continues in its finally
                // block.
                Looper.myLooper().quit();
                break;
            case MSG_RENDER:
                // The pbuffer is made current first because all following GL calls draw into it.
                retriever.glSurface.makeCurrent();
                GlViewport.set(retriever.width, retriever.height);
                LayerShader.isLayerValid(0, 0, 0, 0, 6);

                GlViewport.apply();
                GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
                GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);


                retriever.player.updateTexture();
                // A frame at 1,000,000 us is saved and moves the threshold to 1,050,000, so
                // 1,033,000 is skipped and 1,066,000 saved.
                if (retriever.player.getPresentationTimeUs() >= retriever.lastFrameUs) {
                    retriever.lastFrameUs = retriever.player.getPresentationTimeUs() + 50000;
                    retriever.player.drawFrame();
                    LayerShader.flushLayers();
                    // Reader and buffer are created on the first saved frame, sized stride times
                    // height.
                    if (retriever.rgbaReader == null) {
                        retriever.rgbaReader = new PixelReader(retriever.width, retriever.height);
                        retriever.pixelBuffer = new byte[retriever.rgbaReader.getStride() * retriever.height];
                    }
                    if (retriever.rgbaReader.readPixels(retriever.pixelBuffer)) {
                        Bitmap b = Bitmap.createBitmap(retriever.width, retriever.height, Bitmap.Config.ARGB_8888);
                        b.copyPixelsFromBuffer(ByteBuffer.wrap(retriever.pixelBuffer));
                        // Writing the file is moved off this thread; the bitmap is handed to the
                        // task.
                        TaskExecutor.getInstance().submit(new BitmapSaveTask2(retriever, b));
                    }
                }

                // A negative drain result restarts the 1 ms polling timer.
                if (retriever.player.drainOutput() < 0) {
                    retriever.startPolling();
                }
                if (retriever.player.isEnded() || retriever.player.getPresentationTimeUs() > retriever.endUs) {
                    retriever.renderHandler.requestQuit();
                }
                retriever.finished.set(true);
                break;
            default:
                break;
        }
    }
}
