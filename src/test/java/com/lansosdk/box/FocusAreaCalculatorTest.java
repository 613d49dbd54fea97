package com.lansosdk.box;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FocusAreaCalculatorTest {

    @Test
    public void touchNearTheCornerGivesAClampedSquareInCameraCoordinates() {
        // On 1280x720, 144 pixels span 225 units across and 400 down. 216 pixels span 338 across,
        // about 169 each side of 0, and 600 down, 300 each side.
        FocusAreaCalculator calculator = new FocusAreaCalculator(1280, 720, false, 0);

        // 20% of 720 is a 144-pixel square, pushed back inside the preview, then mapped to -1000..1000.
        assertEquals(new Rect(-1000, -1000, -775, -600), calculator.getFocusAreas(10, 10).get(0).rect);
        // Metering takes 30%: 216 pixels centred on the middle of the preview.
        assertEquals(new Rect(-169, -300, 169, 300), calculator.getMeteringAreas(640, 360).get(0).rect);
    }
}
