package com.lansosdk.stubs;

import android.graphics.SurfaceTexture;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the device delivering a SurfaceTexture's frame-available callback as soon as a frame is queued to
 * it. On a device the callback's looper (often the main one) keeps running; in a Robolectric test the main looper
 * runs only when the test idles it, so a decode loop that waits a few milliseconds for the callback would miss it.
 * Here the listener's handler gets the message at once, on the thread that queued the frame. Tests that need it
 * name it in {@code @Config(shadows = ...)}.
 */
@Implements(SurfaceTexture.class)
public class ShadowDirectFrameTexture {

    @Implementation
    protected static void postEventFromNative(WeakReference<SurfaceTexture> weakSelf) {
        SurfaceTexture texture = weakSelf.get();
        if (texture != null) {
            Handler handler = ReflectionHelpers.getField(texture, "mOnFrameAvailableHandler");
            if (handler != null) {
                // Runs the listener here and now; SurfaceTexture itself queues the message on the
                // handler's looper.
                handler.dispatchMessage(handler.obtainMessage());
            }
        }
    }
}
