/*
 * Reads the GPU info string on a short-lived thread. That thread builds its own EGL display,
 * context and pbuffer surface, makes them current, asks GlUtils for the info, then tears them
 * down. The result goes into a static field, which fetchGpuInfo returns after waiting at most one
 * second, and a new thread is started only while that field is still null.
 */
package com.lansosdk.box;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * 可在后台取得GPU的信息.
 */
public final class GpuInfoFetcher implements Runnable {
    /**
     * Shared by all callers; once it is non-null, later calls return it without starting a thread.
     */
    private static String gpuInfo;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    /**
     * 获取Gpu信息，新开一个线程获取，获取完成之后，查看静态变量的值
     *
     * @return the string
     */
    public static String fetchGpuInfo() {
        if (gpuInfo == null) {
            Thread fetcher = new Thread(new GpuInfoFetcher());
            fetcher.start();
            try {
                // If the thread has not finished within 1000 ms, the current value, possibly null,
                // is returned while the thread keeps running.
                fetcher.join(1000L);
            } catch (Exception e) {
                e.printStackTrace();
                gpuInfo = null;
            }
        }
        return gpuInfo;
    }

    @Override
    public final void run() {
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (display != EGL14.EGL_NO_DISPLAY) {
                int[] version = new int[2];
                if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                    display = null;
                } else {
                    // Asks for an 8-bit RGBA config that can render OpenGL ES 2 and back a pbuffer
                    // surface.
                    int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};

                    EGLConfig[] eglCfg = new EGLConfig[1];
                    int[] numProg = new int[1];
                    if (EGL14.eglChooseConfig(display, attributes, 0, eglCfg, 0, eglCfg.length, numProg, 0)) {
                        int[] contextAttrs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
                        context = EGL14.eglCreateContext(display, eglCfg[0], EGL14.EGL_NO_CONTEXT, contextAttrs, 0);
                        if (context != null) {
                            // GL queries need a context current on a surface, so a small
                            // off-screen pbuffer serves, since nothing is shown.
                            surface = EGL14.eglCreatePbufferSurface(display, eglCfg[0], new int[]{EGL14.EGL_WIDTH, 10, EGL14.EGL_HEIGHT, 100, EGL14.EGL_NONE}, 0);
                        }
                    }
                }
            }
            // If the context cannot be made current, the cached value stays null, so the next
            // fetchGpuInfo call tries again.
            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
                gpuInfo = null;
            } else {
                gpuInfo = GlUtils.getGpuInfo();
            }
            // The order is surface, then context, then the thread's binding, then the display.
            if (display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglDestroySurface(display, surface);
                EGL14.eglDestroyContext(display, context);
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(display);
            }
            display = EGL14.EGL_NO_DISPLAY;
            context = EGL14.EGL_NO_CONTEXT;
            surface = EGL14.EGL_NO_SURFACE;
        } catch (Exception ex) {
            ex.printStackTrace();
            LSOLog.e("get gpu info error", ex);
        }
    }
}
