/*
 * Holds the three numeric settings of the effect plus an on switch. set stores all three together
 * and turns the effect on, and no method turns it off again. Every getter returns 0 until the
 * first set.
 */
package com.lansosdk.LanSongAe.layer.image;

/**
 * Settings of the rotate-and-shine effect an image layer may carry; disabled unless set.
 */
public class EffectConfig {
    private boolean enabled;
    private float rotatedAngle;
    private float shineAngle;
    private float lightLength;

    public void set(float rotatedAngle, float shineAngle, float lightLength) {
        this.rotatedAngle = rotatedAngle;
        this.shineAngle = shineAngle;
        this.lightLength = lightLength;
        this.enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public float getRotatedAngle() {
        return rotatedAngle;
    }

    public float getShineAngle() {
        return shineAngle;
    }

    public float getLightLength() {
        return lightLength;
    }
}
