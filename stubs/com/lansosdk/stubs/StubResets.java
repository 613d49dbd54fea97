package com.lansosdk.stubs;

import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Clears what the stand-ins recorded, as each test starts. Robolectric calls the {@code @Resetter} of no shadow that a
 * project lists itself, so this plugin, found through META-INF/services, calls them. Robolectric builds it before it
 * can run instrumented code, so it stays out of instrumentedPackages' reach.
 */
@DoNotInstrument
public class StubResets implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ShadowTrackExtractor.reset();
        ShadowSampleMuxer.reset();
        ShadowSurfaceCodec.reset();
        ShadowFrameEgl14.reset();
        ShadowLayerShader.reset();
        ShadowUniformGles.reset();
    }
}
