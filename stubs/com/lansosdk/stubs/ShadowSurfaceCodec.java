package com.lansosdk.stubs;

import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for what Robolectric's MediaCodec shadow leaves to the device's codec and GPU:
 * - an encoder's input Surface (createInputSurface): each frame swapped onto it through EGL
 *   (see ShadowFrameEgl14) is queued to the codec as one sample of FRAME_BYTES at its pts;
 * - signalEndOfInputStream, which queues the end-of-stream buffer;
 * - releaseOutputBuffer(index, true) on a decoder configured with a Surface, which tells that
 *   Surface's SurfaceTexture a frame is available, as the device's decoder does;
 * - getOutputImage: a decoder's output buffer as the device's codec lays out a YUV 4:2:0 frame
 *   of the output format's size (NV12: Y, then interleaved U and V).
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceCodec extends ShadowMediaCodec {

    /** Bytes of one encoded frame. */
    public static final int FRAME_BYTES = 64;

    private static final Map<Surface, ShadowSurfaceCodec> INPUTS = new HashMap<>();

    @RealObject
    private MediaCodec codec;
    private Surface outputSurface;
    private long lastPtsUs;

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        synchronized (INPUTS) {
            INPUTS.put(surface, this);
        }
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Implementation(minSdk = 27)
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            @ClassName("android.os.IHwBinder") Object descrambler, int flags) {
        outputSurface = surface;
        super.native_configure(keys, values, surface, crypto, descrambler, flags);
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        if (render && outputSurface != null) {
            frameAvailable(((ShadowSurface) Shadow.extract(outputSurface)).getSurfaceTexture());
        }
    }

    @Implementation
    protected Image getImage(boolean input, int index) {
        MediaFormat format = codec.getOutputFormat();
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // The codec's description of the layout: type YUV, 3 planes, the size, 8 bits a sample; per plane its
        // offset, column and row increments, horizontal and vertical subsampling.
        ByteBuffer info = ByteBuffer.allocate(104).order(ByteOrder.nativeOrder());
        // The layout is always NV12, whatever color format the codec was configured with; a
        // device's Image follows the codec's own layout.
        info.putInt(1).putInt(3).putInt(width).putInt(height).putInt(8).putInt(8);
        info.putInt(0).putInt(1).putInt(width).putInt(1).putInt(1);
        info.putInt(width * height).putInt(2).putInt(width).putInt(2).putInt(2);
        info.putInt(width * height + 1).putInt(2).putInt(width).putInt(2).putInt(2);
        info.rewind();
        MediaCodec.BufferInfo[] infos = ReflectionHelpers.getField(this, "outputBufferInfos");
        return new MediaCodec.MediaImage(getBuffer(false, index).duplicate(), info, true,
                infos[index].presentationTimeUs * 1000, 0, 0, null);
    }

    /** Tells {@code texture} (if any) that a frame arrived, as the platform does when one is drawn into it. */
    public static void frameAvailable(SurfaceTexture texture) {
        if (texture != null) {
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
    }

    /** Called when a frame is swapped onto {@code surface}; feeds it to the encoder that made it. */
    static void onFrame(Object surface, long ptsUs) {
        ShadowSurfaceCodec shadow;
        synchronized (INPUTS) {
            shadow = INPUTS.get(surface);
        }
        if (shadow != null) {
            shadow.lastPtsUs = ptsUs;
            shadow.queue(FRAME_BYTES, ptsUs, 0);
        }
    }

    private void queue(int size, long ptsUs, int flags) {
        int index = codec.dequeueInputBuffer(0);
        if (index >= 0) {
            // Every encoded sample is FRAME_BYTES zero bytes, whatever was drawn; a device's
            // encoder gives compressed data of varying size.
            codec.getInputBuffer(index).put(new byte[size]);
            codec.queueInputBuffer(index, 0, size, ptsUs, flags);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (INPUTS) {
            INPUTS.clear();
        }
    }
}
