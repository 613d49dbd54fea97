/*
 * Wraps one EGL14 display, one ES 2 context and an optional own pbuffer surface, and gives
 * EglWindowSurface the create, make-current, swap and presentation-time calls it needs. The public
 * constructors with flags build the context at once, while the no-argument one waits until
 * createPbuffer or createWindowSurface calls createContext. Because createContext returns early
 * once a display exists, these calls can run in any order. release() puts every field back to its
 * empty value, so a later createPbuffer builds a new context.
 */
package com.lansosdk.box;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * An EGL14 display with an OpenGL ES 2 context (RGBA8888). With FLAG_RECORDABLE the config can
 * render into a MediaCodec input surface. The context draws either into window surfaces
 * (see EglWindowSurface) or into an own pbuffer made by createPbuffer.
 */
public final class EglCore {

    /** The config must be able to feed a video encoder's input surface. */
    public static final int FLAG_RECORDABLE = 1;

    /**
     * Attribute key added to the config request only when FLAG_RECORDABLE is set.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config;
    private EGLSurface pbuffer = EGL14.EGL_NO_SURFACE;

    /**
     * Holds EGL_NO_CONTEXT when null was passed, so the new context then shares objects with no
     * other context.
     */
    private final EGLContext sharedContext;
    private final int flags;

    /** An offscreen core; the context is made by createPbuffer. */
    public EglCore() {
        // createNow is false, so display and context stay empty until createPbuffer or
        // createWindowSurface makes them.
        this(null, 0, false);
    }

    public EglCore(int flags) {
        this(null, flags);
    }

    public EglCore(EGLContext sharedContext, int flags) {
        this(sharedContext, flags, true);
    }

    private EglCore(EGLContext sharedContext, int flags, boolean createNow) {
        this.sharedContext = sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext;
        this.flags = flags;
        if (createNow) {
            createContext();
        }
    }

    private void createContext() {
        // The display doubles as the "already created" marker, so a second call returns early and
        // keeps the context.
        if (display != EGL14.EGL_NO_DISPLAY) {
            return;
        }
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            // The display is reset after a failed initialize, so a later call tries again from the
            // start.
            display = EGL14.EGL_NO_DISPLAY;
            throw new RuntimeException("unable to initialize EGL14");
        }
        int[] attribList;
        // A recordable config adds EGL_RECORDABLE_ANDROID; the other one asks for both pbuffer and
        // window surface types, so createPbuffer and createWindowSurface can both use it.
        if ((flags & FLAG_RECORDABLE) != 0) {
            attribList = new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        } else {
            attribList = new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT | EGL14.EGL_WINDOW_BIT, EGL14.EGL_NONE};
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(display, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
            throw new RuntimeException("unable to find RGBA8888 ES2 EGL config");
        }
        // The first matching config is taken, because only one slot is offered.
        config = configs[0];
        // Client version 2 matches the ES2 renderable type requested in the config.
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        context = EGL14.eglCreateContext(display, config, sharedContext, contextAttribs, 0);
        checkEglError("eglCreateContext");
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("null context");
        }
    }

    /** Creates the context if needed and an own width x height pbuffer surface. */
    public boolean createPbuffer(int width, int height) {
        createContext();
        // A second call replaces the earlier pbuffer, so calling it again with a new size does not
        // leave the old surface behind.
        if (pbuffer != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, pbuffer);
        }
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        pbuffer = EGL14.eglCreatePbufferSurface(display, config, surfaceAttribs, 0);
        // On failure the field is reset and false is returned instead of throwing, so
        // makeCurrent() and release() see no surface.
        if (pbuffer == null || pbuffer == EGL14.EGL_NO_SURFACE) {
            pbuffer = EGL14.EGL_NO_SURFACE;
            LSOLog.e("EglCore: pbuffer surface was null");
            return false;
        }
        return true;
    }

    /** Makes the own pbuffer current. */
    public void makeCurrent() {
        // Unless createPbuffer has succeeded, this passes EGL_NO_SURFACE.
        makeCurrent(pbuffer);
    }

    public EGLContext getEGLContext() {
        return context;
    }

    EGLSurface createWindowSurface(Object surface) {
        createContext();
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    void makeCurrent(EGLSurface eglSurface) {
        // Throws instead of returning false, so drawing never goes on without this context being
        // current.
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    boolean swapBuffers(EGLSurface eglSurface) {
        // Returns EGL's result, so a caller sees a failed swap as false.
        return EGL14.eglSwapBuffers(display, eglSurface);
    }

    void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        // Sets the timestamp the next swap attaches to the frame; EglWindowSurface calls it just
        // before swapBuffers.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs);
    }

    void releaseSurface(EGLSurface eglSurface) {
        // Does nothing once release() has reset the display.
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglDestroySurface(display, eglSurface);
        }
    }

    /** Destroys the pbuffer and the context and terminates the display. */
    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Unbinds the context and surfaces from this thread first, so destroying them is not
            // deferred while they are still current.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (pbuffer != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, pbuffer);
            }
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        // The fields are reset even when nothing was created, so release() can be called twice and
        // createContext can start over.
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        pbuffer = EGL14.EGL_NO_SURFACE;
        config = null;
    }

    private void checkEglError(String msg) {
        int error = EGL14.eglGetError();
        // eglGetError reports the last error on this thread, so it is read right after the call it
        // checks.
        if (error != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }
}
