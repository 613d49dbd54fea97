package com.lansosdk.box;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface on a Surface, SurfaceTexture or MediaCodec input surface, drawn with an
 * EglCore's context. The surface is made in the constructor; create() makes it again only after
 * a failure or release.
 */
public final class EglWindowSurface {

    private final EglCore eglCore;
    private final boolean ownsCore;
    private Object surface;
    private final boolean releaseSurface;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    /** Draws with an own recordable EglCore, released with this surface. */
    public EglWindowSurface(Object surface) {
        this(new EglCore(null, EglCore.FLAG_RECORDABLE), true, surface, false);
    }

    public EglWindowSurface(EglCore eglCore, Object surface) {
        this(eglCore, false, surface, false);
    }

    /** releaseSurface: release() also releases the surface when it is a Surface. */
    public EglWindowSurface(EglCore eglCore, Object surface, boolean releaseSurface) {
        this(eglCore, false, surface, releaseSurface);
    }

    private EglWindowSurface(EglCore eglCore, boolean ownsCore, Object surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.ownsCore = ownsCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        create();
    }

    /** Makes the window surface if there is none yet; true when it exists. */
    public boolean create() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            return true;
        }
        if (eglCore == null || surface == null) {
            return false;
        }
        try {
            eglSurface = eglCore.createWindowSurface(surface);
        } catch (RuntimeException e) {
            LSOLog.e("EglWindowSurface create error", e);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
        return eglSurface != EGL14.EGL_NO_SURFACE;
    }

    public boolean isValid() {
        return eglSurface != EGL14.EGL_NO_SURFACE;
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    /** Sets the presentation time first unless ptsNs is 0. */
    public boolean swapBuffers(long ptsNs) {
        if (ptsNs != 0) {
            setPresentationTime(ptsNs);
        }
        return swapBuffers();
    }

    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    public void release() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            eglCore.releaseSurface(eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
        if (releaseSurface && surface instanceof Surface) {
            ((Surface) surface).release();
        }
        surface = null;
        if (ownsCore) {
            eglCore.release();
        }
    }
}
