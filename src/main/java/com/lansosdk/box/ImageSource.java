/*
 * Describes an image file by its upright display size and rotation, and decodes it to a Bitmap
 * only when asked. The constructor reads the size and EXIF orientation for jpg/jpeg paths only,
 * swapping width and height for quarter turns. getBitmap decodes on demand, applies the rotation,
 * and caches the result until it is recycled.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public final class ImageSource {

    private String path;
    private Bitmap bitmap;
    private int imageWidth;
    private int imageHeight;
    private int displayWidth;
    private int displayHeight;
    /**
     * Degrees from the EXIF orientation, always 0, 90, 180 or 270; it stays 0 for non-JPEG paths.
     */
    private int rotation = 0;

    public ImageSource(String path) {
        this.path = path;
        String ext = "";
        // The extension is the text after the last dot, so a null path or one with no dot takes
        // the non-JPEG branch.
        if (path != null) {
            int dotIndex = path.lastIndexOf('.');
            if (dotIndex >= 0) {
                ext = path.substring(dotIndex + 1);
            }
        }
        // The check ignores case, so jpg, JPG, jpeg and JPEG all read EXIF.
        if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("JPEG")) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(path);
            } catch (IOException e) {
                exif = null;
            }
            if (exif != null) {
                imageWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                imageHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                    default:
                        rotation = 0;
                        break;
                }
            }
            // Example: a 4000x3000 image tagged ROTATE_90 gets a display size of 3000x4000.
            if (rotation == 90 || rotation == 270) {
                displayWidth = imageHeight;
                displayHeight = imageWidth;
            } else {
                displayWidth = imageWidth;
                displayHeight = imageHeight;
            }

        } else {
            // Other formats take both display values from LayerShader2 and keep rotation 0.
            displayWidth = LayerShader2.getShaderId(path);
            displayHeight = LayerShader2.getShaderKey(path);
        }
    }

    public final Bitmap getBitmap() {
        // Locking on the instance stops two callers from decoding or rotating the same bitmap at
        // once.
        synchronized (this) {
            // A cached bitmap is reused until it is recycled, after which the file is decoded
            // again.
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            } else if (path != null) {
                bitmap = BitmapFactory.decodeFile(path);

                if (rotation != 0 && bitmap != null) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    // The rotated, filtered copy replaces the decoded bitmap, which is recycled at
                    // once to free its pixels.
                    Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap.recycle();
                    bitmap = newBitmap;
                }
            }
            // Null when the path is null or decoding fails.
            return bitmap;
        }
    }

}
