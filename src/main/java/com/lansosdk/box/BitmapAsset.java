/*
 * Describes an image, taken from a Bitmap or a file, and supplies it as a Bitmap on demand,
 * keeping a display width and height after EXIF rotation and any downscaling. Large files are
 * decoded in the background, either through FilterBitmapGetter with BitmapAssetCallback or on a
 * thread running BitmapScaleTask2. getBitmap waits for whichever was started and then falls back
 * to a full-size decode. The static decodingCount tracks getter decodes in flight; above four, new
 * decodes go to the thread path.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bitmap resource class, loads and manages bitmap images.
 */
public final class BitmapAsset extends LSOObject {
    private int width;
    private int height;
    private String path;
    /**
     * Package-private so the background decode helpers can store their result here; getBitmap
     * reads it again after waiting.
     */
    Bitmap bitmap;
    /**
     * Only a bitmap handed in with ownsBitmap true is ever recycled; the path constructor leaves
     * this false.
     */
    private boolean ownsBitmap = false;
    private int sourceWidth = 0;
    private int sourceHeight = 0;
    private int rotation = 0;
    private FilterBitmapGetter decodeTask = null;
    private Thread decodeThread = null;
    static AtomicInteger decodingCount = new AtomicInteger(0);
    /**
     * Shared lock that BitmapScaleTask2 holds for its whole decode, so those decodes run one at a
     * time across all assets.
     */
    static Object decodeLock = new Object();

    public BitmapAsset(Bitmap bitmap, boolean ownsBitmap) throws Exception {
        if (bitmap != null && !bitmap.isRecycled()) {
            if (bitmap.getWidth() * bitmap.getHeight() > 2764800) {
                String message = "LSOBitmapAsset ERROR. input bmp object max is 1440*1920. Consume memory, please use String Path : ";
                throw new Exception(message);
            } else {
                this.ownsBitmap = ownsBitmap;
                this.path = null;
                this.bitmap = bitmap;
                this.width = this.bitmap.getWidth();
                this.height = this.bitmap.getHeight();
            }
        } else {
            throw new Exception("LSOBitmapAsset ERROR. input bmp error :");
        }
    }

    public BitmapAsset(String filePath) throws Exception {
        if (FileUtils.fileExist(filePath)) {
            this.path = filePath;
            String extension = TimeUtil.extractExtension(filePath);
            // JPEG and HEIC files take their size from EXIF; other files first ask LayerShader2,
            // and are decoded only when it reports a non-positive size.
            if ("jpg".equalsIgnoreCase(extension) || "JPEG".equalsIgnoreCase(extension) || "heic".equalsIgnoreCase(extension)) {
                this.loadFromFile(filePath);
            } else {
                this.width = LayerShader2.getShaderId(filePath);
                this.height = LayerShader2.getShaderKey(filePath);
                if (this.width <= 0 || this.height <= 0) {
                    this.loadFromFile(filePath);
                }
            }

            // A zero size throws below, so a constructed asset always has a non-zero width and
            // height.
            if (this.width != 0 && this.height != 0) {
                return;
            }

            LSOLog.e("LSOBitmapAsset ERROR.width or height is zero");
            throw new Exception("LSOBitmapAsset ERROR.width or height is zero");
        } else {
            String message = "LSOBitmapAsset ERROR. File not exist. file videoPath is :";
            LSOLog.e(message.concat(String.valueOf(filePath)));
            throw new Exception("LSOBitmapAsset ERROR. File not exist. file videoPath is :".concat(String.valueOf(filePath)));
        }
    }

    private void loadFromFile(String filePath) throws Exception {
        this.readExifInfo(filePath);
        // Without EXIF size tags the whole file is decoded now, and its own dimensions are used
        // with rotation 0.
        if (this.sourceWidth == 0 || this.sourceHeight == 0) {
            this.bitmap = BitmapFactory.decodeFile(filePath);
            if (this.bitmap == null) {
                LSOLog.e("BitmapFactory.decodeFile error. file path: ".concat(String.valueOf(filePath)));
                throw new Exception("BitmapFactory.decodeFile error. file path: ".concat(String.valueOf(filePath)));
            }

            this.width = this.bitmap.getWidth();
            this.height = this.bitmap.getHeight();
            this.sourceWidth = this.width;
            this.sourceHeight = this.height;
            this.rotation = 0;
        }

        // A 90 or 270 degree rotation swaps the axes: a 4000x3000 EXIF size with rotation 90
        // becomes 3000 wide and 4000 tall.
        if (this.rotation != 90 && this.rotation != 270) {
            this.width = this.sourceWidth;
            this.height = this.sourceHeight;
        } else {
            this.width = this.sourceHeight;
            this.height = this.sourceWidth;
        }

        // Continuing the example, 3000 * 4000 = 12000000 exceeds 2764800, so the portrait bounds
        // 1080x1920 go to TimeUtil.fitSize; the width and height fields take its result before the
        // background decode starts.
        if (this.width * this.height > 2764800) {
            Vector2 size;
            if (this.width > this.height) {
                size = TimeUtil.fitSize(this.width, this.height, 1920, 1080);
            } else {
                size = TimeUtil.fitSize(this.width, this.height, 1080, 1920);
            }
            this.width = (int)size.x;
            this.height = (int)size.y;
            // Sources over 16000000 pixels, such as 6000x4000, or more than four decodes already
            // counted, use a plain thread that decodes, rotates and scales. Otherwise
            // FilterBitmapGetter gets the target size and 360 minus the rotation.
            if (this.sourceWidth * this.sourceHeight > 16000000 || decodingCount.get() > 4) {
                LSOLog.d("Bitmap Asset input is big picture ,use soft scale size is : " + this.width + " x " + this.height);
                this.decodeScaledAsync(filePath, (int)size.x, (int)size.y);
                return;
            }

            this.decodeTask = new FilterBitmapGetter(this.path, 360 - this.rotation, (int)size.x, (int)size.y);
            this.decodeTask.setCallback(new BitmapAssetCallback(this));
            this.decodeTask.start();
            // Counted after start; BitmapAssetCallback lowers the count when the getter reports
            // back.
            decodingCount.set(decodingCount.get() + 1);
        }
    }

    private void decodeScaledAsync(String filePath, int targetWidth, int targetHeight) {
        this.decodeThread = new Thread(new BitmapScaleTask2(this, filePath, targetWidth, targetHeight));
        this.decodeThread.start();
    }

    public final String getPath() {
        return this.path;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Waits for any pending background decode to finish, and then falls back to a synchronous
     * decode from the path.
     */
    public final Bitmap getBitmap() {
        synchronized(this) {
            if (this.bitmap == null || this.bitmap.isRecycled()) {
                if (this.decodeTask != null) {
                    this.decodeTask.waitUntilDone();
                    if (this.bitmap != null) {
                        return this.bitmap;
                    }
                } else if (this.decodeThread != null) {
                    try {
                        // An interrupted join clears the bitmap, so the path decode below is used
                        // instead.
                        this.decodeThread.join();
                    } catch (InterruptedException e) {
                        this.bitmap = null;
                    }

                    if (this.bitmap != null) {
                        return this.bitmap;
                    }
                }

                // This fallback decodes the full-size file with its rotation, and a large size
                // only triggers a log. With no path, a missing bitmap stays null.
                if (this.path != null) {
                    if (this.width * this.height > 2764800) {
                        LSOLog.d("Bitmap asset get bitmap error. too bigger....");
                    }

                    this.bitmap = this.decodeRotated(this.path);
                }
            }

            return this.bitmap;
        }
    }

    public final void recycleBitmap() {
        synchronized(this) {
            // Recycling also clears the field, so a later getBitmap decodes again from the path,
            // or returns null when there is none.
            if (this.ownsBitmap && this.bitmap != null && !this.bitmap.isRecycled()) {
                this.bitmap.recycle();
                this.bitmap = null;
            }

        }
    }

    private void readExifInfo(String filePath) {
        ExifInterface exif = null;

        try {
            exif = new ExifInterface(filePath);
        } catch (IOException e) {
            LSOLog.d("getImageInfoFromExif error.");
        }

        if (exif != null) {
            // Missing size tags leave 0 so the caller falls back to decoding the file
            this.sourceWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            this.sourceHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
            // Orientation values other than the three rotations, including mirrored ones and a
            // missing tag, count as no rotation.
            switch(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    this.rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    this.rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    this.rotation = 270;
                    break;
                default:
                    this.rotation = 0;
            }
        }
    }

    /**
     * Decodes the file at full size; when a rotation is set, it returns a rotated copy and
     * recycles the unrotated decode. BitmapScaleTask2 also uses it.
     */
    final Bitmap decodeRotated(String filePath) {
        Bitmap decoded = BitmapFactory.decodeFile(filePath);
        if (this.rotation != 0 && decoded != null) {
            Matrix matrix;
            (matrix = new Matrix()).postRotate((float)this.rotation);
            Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            decoded.recycle();
            return rotated;
        } else {
            return decoded;
        }
    }

    /**
     * Same as recycleBitmap, so it has no effect for path-loaded assets.
     */
    public final void releaseBitmap() {
        this.recycleBitmap();
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        this.release();
    }

    @Override
    public final void release() {
    }

}
