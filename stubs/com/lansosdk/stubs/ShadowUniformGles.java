package com.lansosdk.stubs;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLES20;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the GPU's uniform store: Robolectric's GLES20 shadow gives every uniform location 0 and drops the
 * values set. Here each glGetUniformLocation call gets a location of its own, and glUniform1f keeps the last value
 * set at each location, so a test can read the value a shader would see. Tests name it in
 * {@code @Config(shadows = ...)}.
 */
@Implements(GLES20.class)
public class ShadowUniformGles extends ShadowGLES20 {
    private static final Map<Integer, Float> VALUES = new HashMap<>();
    private static int locations;

    @Implementation
    protected static synchronized int glGetUniformLocation(int program, String name) {
        // Unlike GLES, asking twice for one name gives two different locations.
        return ++locations;
    }

    @Implementation
    protected static synchronized void glUniform1f(int location, float x) {
        VALUES.put(location, x);
    }

    /** The last value set at a location, or null. */
    public static synchronized Float uniform(int location) {
        return VALUES.get(location);
    }

    @Resetter
    public static synchronized void reset() {
        VALUES.clear();
        locations = 0;
    }
}
