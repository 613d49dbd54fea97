/*
 * Callback given the DrawPad and a Bitmap snapshot taken from it.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

public interface onDrawPadSnapShotListener {
    void onSnapShot(DrawPad drawPad, Bitmap bitmap);
}
