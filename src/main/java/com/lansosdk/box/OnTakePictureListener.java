/*
 * Callback with one method that is handed the taken picture as a Bitmap.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

public interface OnTakePictureListener {
    void onTakePicture(Bitmap bitmap);
}
