package com.lansosdk.stubs;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for EGLExt.eglPresentationTimeANDROID, which Robolectric leaves as a no-op: the time is
 * kept with the window surface so the next swap hands the frame to its encoder at that time.
 */
@Implements(EGLExt.class)
public class ShadowFrameEglExt {

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs) {
        ShadowFrameEgl14.setPresentationTime(surface, nsecs);
        // Always true; EGL rejects an invalid surface.
        return true;
    }
}
