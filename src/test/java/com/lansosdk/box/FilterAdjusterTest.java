package com.lansosdk.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.lansosdk.stubs.ShadowUniformGles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The colour chain a layer's brightness and contrast setters go through (LSOLayer, the editor job): a level in
 * 0..2 reaches its filter's uniform mapped onto the filter's range, and 1.0 takes the filter out of the chain.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUniformGles.class)
public class FilterAdjusterTest {

    /**
     * Reads the value last written to the filter's uniform location. NaN when none was written,
     * which fails the delta compare.
     */
    private static float uniform(FilterAdjuster chain, String filter, String location) {
        Object f = ReflectionHelpers.getField(chain, filter);
        Float value = ShadowUniformGles.uniform((Integer) ReflectionHelpers.getField(f, location));
        return value == null ? Float.NaN : value;
    }

    @Test
    public void levelsReachTheUniformsMappedOntoEachFiltersRangeAndOneLeavesTheChain() {
        LanSoEditorBox.init(RuntimeEnvironment.getApplication());
        // The chain is built and applied with a 64x64 pbuffer context current on this thread.
        EglCore egl = new EglCore(1);
        egl.createPbuffer(64, 64);
        egl.makeCurrent();
        FilterAdjuster chain = new FilterAdjuster(RuntimeEnvironment.getApplication());

        // Brightness runs -1..0..1 and contrast 0..1..4 as the level runs 0..1..2.
        chain.setBrightness(0.25f);
        chain.setContrast(1.5f);
        int out = chain.applyFilters(64, 64, 7, 0);
        // 0.25 is a quarter of 0..1, giving -1 + 0.25 = -0.75. 1.5 is halfway along 1..2, giving 1
        // + 0.5 * 3 = 2.5.
        assertEquals(-0.75f, uniform(chain, "brightnessFilter", "brightnessLocation"), 1e-6);
        assertEquals(2.5f, uniform(chain, "contrastFilter", "contrastLocation"), 1e-6);
        // With filters in the chain, the output texture is not the input 7.
        assertNotEquals(7, out);

        chain.setBrightness(1.0f);
        chain.setContrast(1.0f);
        // At 1.0 both filters are out, so the input texture comes back unchanged.
        assertEquals(7, chain.applyFilters(64, 64, 7, 0));
        chain.release();
        egl.release();
    }
}
