package com.lansosdk.stubs;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the GPU's window surfaces: Robolectric's EGL14 shadow hands out fake surfaces whose
 * swaps go nowhere. Here a window surface remembers the Surface it was made on, swaps are counted,
 * and a swap onto an encoder's input Surface hands the frame, at the time set through
 * eglPresentationTimeANDROID (ShadowFrameEglExt), to that encoder (ShadowSurfaceCodec).
 */
@Implements(EGL14.class)
public class ShadowFrameEgl14 extends ShadowEGL14 {

    private static final Map<EGLSurface, Object> WINDOWS = new HashMap<>();
    private static final Map<EGLSurface, Long> PTS_NS = new HashMap<>();
    private static final Map<Object, Integer> SWAPS = new HashMap<>();
    private static int windowSwaps;
    private static long lastHandle = 1000;

    /**
     * Any window object is accepted and none fails; EGL14 throws for one that is not a Surface,
     * SurfaceView, SurfaceHolder or SurfaceTexture.
     */
    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
            int[] attribs, int offset) {
        EGLSurface surface;
        synchronized (WINDOWS) {
            // Robolectric gives every surface the same handle; each window needs its own
            surface = ReflectionHelpers.callConstructor(EGLSurface.class,
                    ClassParameter.from(long.class, ++lastHandle));
            WINDOWS.put(surface, window);
        }
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Object window;
        Long ptsNs;
        synchronized (WINDOWS) {
            window = WINDOWS.get(surface);
            ptsNs = PTS_NS.get(surface);
            if (window != null) {
                windowSwaps++;
                Integer n = SWAPS.get(window);
                SWAPS.put(window, n == null ? 1 : n + 1);
            }
        }
        if (window != null) {
            ShadowSurfaceCodec.onFrame(window, ptsNs == null ? 0 : ptsNs / 1000);
        }
        return ShadowEGL14.eglSwapBuffers(display, surface);
    }

    static void setPresentationTime(EGLSurface surface, long nsecs) {
        synchronized (WINDOWS) {
            PTS_NS.put(surface, nsecs);
        }
    }

    /** Frames swapped onto window surfaces (displays and encoder inputs) since the test began. */
    public static int getWindowSwaps() {
        synchronized (WINDOWS) {
            return windowSwaps;
        }
    }

    /** Frames swapped onto one window (a display Surface or an encoder's input Surface). */
    public static int getSwaps(Object window) {
        synchronized (WINDOWS) {
            Integer n = SWAPS.get(window);
            return n == null ? 0 : n;
        }
    }

    /** Called as each test starts, by StubResets. */
    @Resetter
    public static void reset() {
        synchronized (WINDOWS) {
            WINDOWS.clear();
            PTS_NS.clear();
            SWAPS.clear();
            windowSwaps = 0;
        }
    }
}
