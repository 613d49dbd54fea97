/*
 * Checks the green-matting singleton on a GL context that the test itself makes current. Keying a
 * texture that the caller generated must return a different, non-zero texture. A second call at
 * the same size must return that same texture again. The matting's GL objects are released while
 * the test's context still exists, and the context is released last.
 */
package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.opengl.GLES20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LSOGreenMattingTest {

    private EglCore egl;

    @Before
    public void setUp() {
        LanSoEditorBox.init(RuntimeEnvironment.getApplication());
        // The caller's GL thread: a current context with the caller's own texture.
        egl = new EglCore();
        // A 64x64 pbuffer gives a current context without any window.
        egl.createPbuffer(64, 64);
        egl.makeCurrent();
    }

    private static int callerTexture() {
        // Generates one texture name in the current context, owned by the caller and not by the
        // matting.
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        return tex[0];
    }

    @Test
    public void keysTheTextureIntoItsOwnFramebufferTexture() {
        int input = callerTexture();
        LSOGreenMatting matting = LSOGreenMatting.getInstance();
        matting.setGreenMattingLevel(50);

        int out = matting.renderOnGPU(RuntimeEnvironment.getApplication(), input, 64, 64);
        assertNotEquals(0, out);
        // The result is the matting's own output and not the texture it was given.
        assertNotEquals(input, out);
        // Same size: the three stages keep their framebuffers and give the same texture again.
        assertEquals(out, matting.renderOnGPU(RuntimeEnvironment.getApplication(), input, 64, 64));
        // The matting's GL objects are freed while their context is still current, before the
        // context itself goes.
        matting.releaseOnGPU();
        egl.release();
    }
}
