/*
 * Static helpers for media editing: they classify paths by extension, pick camera preview sizes,
 * derive encoder sizes and bitrates from pixel counts, sample thumbnail bitmaps by time, build
 * Gaussian blur GLSL shaders, and wrap file, bitmap and LayerShader/LayerShader2 calls. Size math
 * runs from computeEncodeSize through fitSize, computeFillCropSize and calcFillCrop, then
 * alignTo16 and fixWidth1936. calcFillCrop and fitInside pass results back through the static
 * fields fillWidth/fillHeight and scaledWidth/scaledHeight, which are reset and read within the
 * same call. The three frame samplers share frameIndexAt, which treats each source bitmap as one
 * second of time. The LayerShader file read and write wrappers hold fileLock, so those calls run
 * one at a time.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TimeUtil {

    protected static boolean initialized = false;

    /**
     * The app context, set by the renderers that take one.
     */
    public static Context context;

    public static float DEFAULT_GREEN_MATTING_VALUE = 78.0f;
    public static int DEFAULT_GREEN_MATTING_LEVEL = 20;
    public static int defaultFrameRate = 60;

    public static AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Backs isAuthorized and setAuthorized; an AtomicBoolean, so a value set on one thread is
     * visible to readers on another without extra locking.
     */
    private static AtomicBoolean authorized = new AtomicBoolean(false);
    /**
     * Monitor held around the fox5, fox51 and fox57 calls in readFile, readFileChecked,
     * readFileRange and writeFileBytes, so no two of those four wrappers are inside LayerShader at
     * once.
     */
    private static final Object fileLock = new Object();

    /**
     * Out-values of calcFillCrop; computeFillCropSize zeroes them before the call and reads them
     * right after it.
     */
    private static double fillWidth = 0;
    private static double fillHeight = 0;
    /**
     * Out-values of fitInside only, zeroed at the start of each fitInside call and read before it
     * returns.
     */
    private static double scaledWidth = 0, scaledHeight = 0;

    // Class-load initializers whose results are not stored.
    static {
        new AtomicBoolean(false);
        Float.floatToRawIntBits(-0.0f);
        Double.doubleToRawLongBits(-0.0);
        new StringBuilder().append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES))
                .append("/appname");
    }

    /**
     * Appends a fixed suffix to the given label and logs it at debug level; logCompleted does the
     * same with another suffix.
     */
    protected static void logRunning(final String str){
        LSOLog.d(str + " is running...");
    }
    protected static void logCompleted(final String str){
        LSOLog.d(str + " is Already completed...");
    }
    /**
     * Java narrowing turns Double.MAX_VALUE into Long.MAX_VALUE, so this returns the largest long
     * as a duration no real length can reach.
     */
    protected static long unlimitedDuration(){
        final double max64 = Double.MAX_VALUE;
        return (long) max64;
    }

    /**
     * True when either LayerShader2.buildEditLayer() or LayerShader2.bo1() returns exactly 1; any
     * other return value, including other nonzero ones, counts as off.
     */
    public static boolean isEditEnabled() {
        if (LayerShader2.buildEditLayer() == 1 || LayerShader2.bo1() == 1) {
            return true;
        }
        return false;
    }

    public static boolean isBo1Ready() {
        if (LayerShader2.bo1() == 1) {
            return true;
        }
        return false;
    }

    /**
     * This check and the ones below each compare one LayerShader2 result with 1 and return the
     * boolean directly.
     */
    public static boolean isAexEnabled() {
        if (LayerShader2.buildAexLayer() == 1) {
            return true;
        }
        return false;
    }

    public static boolean isVLogEnabled() {
        if (LayerShader2.buildVLogLayer() == 1) {
            return true;
        }
        return false;
    }

    public static boolean isOldVideoEditEnabled() {
        if (LayerShader2.buildOldVideoEditLayer() == 1) {
            return true;
        }
        return false;
    }

    public static boolean isBookPageEnabled() {
        if (LayerShader2.buildBookPageLayer() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Uses the text after the last dot, compared without regard to case, so "a.JPG" and "a.jpeg"
     * both match. A path with no dot has an empty extension and gives false. A dot only in a
     * folder name, as in "/x.y/file", gives the extension "y/file", which matches nothing.
     */
    public static boolean isImageFile(final String filePath) {
        boolean isImage = false;
        String extension = getFileExtension(filePath);
        if ("jpg".equalsIgnoreCase(extension) || "JPEG".equalsIgnoreCase(extension)
                || "png".equalsIgnoreCase(extension) || "heic".equalsIgnoreCase(extension)) {
            isImage = true;
        }
        return isImage;
    }

    /**
     * Same extension rule as isImageFile; only mp4 and mov count, in any letter case.
     */
    public static boolean isVideoFile(final String filePath) {
        boolean isVideo = false;

        String extension = getFileExtension(filePath);
        if ("mp4".equalsIgnoreCase(extension) || "mov".equalsIgnoreCase(extension)) {
            isVideo = true;
        }
        return isVideo;
    }

    /**
     * Expects the bare extension without its dot: "jpg" matches, ".jpg" does not. A null argument
     * gives false, because equalsIgnoreCase(null) returns false.
     */
    public static boolean isImageExtension(final String ext) {
        boolean isImage = false;
        if ("jpg".equalsIgnoreCase(ext) || "JPEG".equalsIgnoreCase(ext)
                || "png".equalsIgnoreCase(ext) || "heic".equalsIgnoreCase(ext)) {
            isImage = true;
        }
        return isImage;
    }

    public static boolean isVideoExtension(String extension) {
        boolean isVideo = false;
        if ("mp4".equalsIgnoreCase(extension) || "mov".equalsIgnoreCase(extension)) {
            isVideo = true;
        }
        return isVideo;
    }

    /**
     * Accepts wav, mp3, m4a and aac in any case; as with the other extension checks, null gives
     * false.
     */
    public static boolean isAudioExtension(String extension) {
        boolean isAudio = false;
        if ("wav".equalsIgnoreCase(extension) || "mp3".equalsIgnoreCase(extension) || "m4a".equalsIgnoreCase(extension)
                || "aac".equalsIgnoreCase(extension)) {
            isAudio = true;
        }
        return isAudio;
    }

    public static boolean isGifExtension(String extension) {
        boolean isGif = false;
        if ("gif".equalsIgnoreCase(extension)) {
            isGif = true;
        }
        return isGif;
    }

    /**
     * Tries four tiers in order and stops at the first that finds a size: exact 1920x1080, exact
     * 1280x720, a size with the same height/width ratio as the output and no wider than it, then
     * any size fitting inside the output. Returns null for a null or empty list, or when no tier
     * matches.
     */
    public static Camera.Size pickPreviewSize(int outWidth, int outHeight, List<Camera.Size> sizeList) {
        Camera.Size size = null;
        if (sizeList == null || sizeList.isEmpty()) {
            return size;
        }
        for (Camera.Size pz : sizeList) {
            if (pz.width == 1920 && pz.height == 1080) {
                size = pz;
                break;
            }
        }
        if (size == null) {
            for (Camera.Size pz : sizeList) {
                if (pz.width == 1280 && pz.height == 720) {
                    size = pz;
                    break;
                }
            }
        }

        // Float division, so outWidth 0 gives Infinity or NaN instead of throwing; no ratio then
        // compares equal and the last tier decides.
        float ratio = (float) outHeight / outWidth;

        if (size == null) {
            for (Camera.Size pz : sizeList) {
                // There is no break here, so among several same-ratio matches the last one in the
                // list wins; for output 1280x720 the ratio is 0.5625, and 960x540 matches exactly.
                if ((float) (pz.height) / pz.width == ratio && outWidth >= pz.width) {
                    size = pz;
                }
            }
        }
        if (size == null) {
            for (Camera.Size pz : sizeList) {
                // Here the first fitting entry wins, so the result depends on the order in which
                // the camera lists its sizes.
                if (pz.width <= outWidth && pz.height <= outHeight) {
                    size = pz;
                    break;
                }
            }
        }
        return size;
    }

    /**
     * Like pickPreviewSize but without the 1920x1080 tier: exact 1280x720 first, then the last
     * same-ratio size no wider than both outWidth and 1280, then the first size inside the output
     * that is at most 640 wide.
     */
    public static Camera.Size pickSmallPreviewSize(int outWidth, int outHeight, List<Camera.Size> sizeList) {
        Camera.Size size = null;
        if (sizeList == null || sizeList.isEmpty()) {
            return size;
        }
        for (Camera.Size pz : sizeList) {
            if (pz.width == 1280 && pz.height == 720) {
                size = pz;
                break;
            }
        }
        float ratio = (float) outHeight / outWidth;

        if (size == null) {
            for (Camera.Size pz : sizeList) {
                if ((float) (pz.height) / pz.width == ratio && outWidth >= pz.width && pz.width <= 1280) {
                    size = pz;
                }
            }
        }

        if (size == null) {
            for (Camera.Size pz : sizeList) {
                if (pz.width <= outWidth && pz.height <= outHeight && pz.width <= 640) {
                    size = pz;
                    break;
                }
            }
        }
        return size;
    }

    /**
     * Smallest variant: exact 640x480 first, then the last same-ratio size at most 640 wide and no
     * wider than the output, then the first size inside the output that is at most 640 wide; null
     * when none fits.
     */
    public static Camera.Size pickTinyPreviewSize(int outWidth, int outHeight, List<Camera.Size> sizeList) {
        Camera.Size size = null;
        if (sizeList == null || sizeList.isEmpty()) {
            return size;
        }
        float ratio = (float) outHeight / outWidth;
        for (Camera.Size pz : sizeList) {
            if (pz.width == 640 && pz.height == 480) {
                size = pz;
                break;
            }
        }
        if (size == null) {
            for (Camera.Size pz : sizeList) {
                if ((float) (pz.height) / pz.width == ratio && outWidth >= pz.width && pz.width <= 640) {
                    size = pz;
                }
            }
        }
        if (size == null) {
            for (Camera.Size pz : sizeList) {
                if (pz.width <= outWidth && pz.height <= outHeight && pz.width <= 640) {
                    size = pz;
                    break;
                }
            }
        }
        return size;
    }

    /**
     * Copies the asset named glSoFileName into FileUtils.getCacheDir() and returns the copy's
     * path. The two branches join the path with exactly one slash. Any exception during the copy
     * makes it return null.
     */
    private static String copyAssetToCache(final Context _context, String glSoFileName) {
        String soPath;

        String cachePath = FileUtils.getCacheDir();
        if (cachePath.endsWith("/")) {
            soPath = cachePath + glSoFileName;
        } else {
            soPath = cachePath + "/" + glSoFileName;
        }

        File destDir = new File(cachePath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        try {
            File _file = new File(soPath);
            // A file already at that path is returned as is, without comparing it to the asset, so
            // later calls skip the copy.
            if (!_file.exists()) {
                InputStream fin = _context.getAssets().open(glSoFileName);
                FileOutputStream fout = new FileOutputStream(soPath);
                byte[] b = new byte[7 * 1024];
                int n;
                while ((n = fin.read(b)) > 0) {
                    fout.write(b, 0, n);
                }
                fout.close();
                fin.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            soPath = null;
        }
        return soPath;
    }

    public static void fillChromaGray(byte[] data, int nWidth, int nHeight) {
        // The buffer must be exactly width*height*3/2 bytes, a full luma plane followed by chroma
        // at a quarter of the size; any other length, a null buffer or a non-positive size leaves
        // the data untouched.
        if (data == null || nWidth <= 0 || nHeight <= 0 || data.length != nWidth * nHeight * 3 / 2) {
            return;
        }
        int len = nWidth * nHeight;
        // Sets every byte after the luma plane to 128, the zero point of 8-bit chroma, so the
        // frame becomes grayscale. For 4x2 the buffer is 12 bytes, and bytes 8 to 11 change.
        for (int i = len; i < data.length; i++) {
            data[i] = (byte) 0x80;
        }
    }

    /**
     * Odd values round toward zero to the even number below them in magnitude: 7 becomes 6, and -7
     * becomes (-3)<<1 = -6.
     */
    public static int alignEven(int number) {
        if (number % 2 == 0) {
            return number;
        } else {
            return (number / 2) << 1;
        }
    }

    public static boolean isAuthorized() {
        return authorized.get();
    }

    public static void setAuthorized(boolean status) {
        authorized.set(status);
    }

    public static boolean isStandardRatio(int w, int h) {
        // Divides the long side by the short side and compares the float exactly with 20/9, 19/9
        // and 2. For example, 2400x1080 gives the correctly rounded 20/9 and matches. A zero side
        // gives Infinity or NaN and so false.
        float fMax = (float) w / h;
        if (h > w) {
            fMax = (float) h / w;
        }
        /*不在标准比例里.*/
        if (fMax != 20.0f / 9 && fMax != 19.0f / 9 && fMax != 2.0f) {
            return false;
        }
        return true;
    }

    /**
     * Writes the whole array to a new FileUtils.createTempPath() path. The path is returned even
     * when opening or writing failed, since both failures are only logged.
     */
    public static String writeYuvToFile(byte[] data) {
        String fileName = FileUtils.createTempPath();
        try {
            BufferedOutputStream bos = null;
            FileOutputStream fos = new FileOutputStream(new File(fileName));
            bos = new BufferedOutputStream(fos);
            try {
                bos.write(data);
            } catch (Exception e) {
                LSOLog.e(e.toString());
            }
            bos.close();
            fos.close();
        } catch (Exception e) {
            LSOLog.e("video yuvEncoder cannot open write file: " + e.toString());
        }
        return fileName;
    }

    /**
     * Copies src into the bitmap in the bitmap's own pixel layout with no conversion. src must
     * hold at least getByteCount() bytes, for example 3,686,400 for a 720x1280 ARGB_8888 bitmap.
     * Returns true only when the copy ran without an exception.
     */
    public static boolean copyPixelsToBitmap(byte[] src, Bitmap bitmap) {
        boolean result = false;
        if (bitmap != null && !bitmap.isRecycled()) {
            if (src == null) {
                LSOLog.e("bitmap carry pixel error  src is null ");
            } else {
                ByteBuffer byteBuffer = ByteBuffer.wrap(src);
                if (byteBuffer.remaining() >= bitmap.getByteCount()) {
                    try {
                        bitmap.copyPixelsFromBuffer(byteBuffer);
                        result = true;
                    } catch (Exception e) {
                        result = false;
                        LSOLog.e("copy data to bitmap error. ", e);
                    }
                } else {
                    LSOLog.e("Buffer not large enough for pixels   bitmap carry pixel error.");
                }
            }
        } else {
            LSOLog.e("bitmap carry pixel error  bitmap is null or recycled");
        }

        return result;
    }

    public static Bitmap createBlackBitmap() {
        // Fixed 720 wide by 1280 tall; "#000000" parses to opaque black, so every pixel has full
        // alpha.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        int blackPixel = Color.parseColor("#000000");
        bitmap.eraseColor(blackPixel);
        return bitmap;
    }

    /**
     * 提取1帧Bitmap图, 只是为了方便获取Bitmap图片.
     */
    public static Bitmap extractVideoFrame(String videoPath) {
        Bitmap firstBitmap;
        // The path is checked first, so a missing file logs and returns null without creating an
        // ImageSource; otherwise whatever ImageSource.getBitmap() gives is returned.
        boolean exists = FileUtils.fileExist(videoPath);
        if (exists) {
            ImageSource imageSource = new ImageSource(videoPath);
            firstBitmap = imageSource.getBitmap();
        } else {
            firstBitmap = null;
            LSOLog.e("videoPath convert to bitmap error. videoPath file is not exist." + videoPath);
        }
        return firstBitmap;
    }


    /**
     * Rounds toward zero to a multiple of 4: 1083 becomes 1080, and -5 becomes -4.
     */
    public static int alignTo4(int src) {
        if ((src % 4) == 0) {
            return src;
        } else {
            int temp = src / 4;
            return temp << 2;
        }
    }

    /**
     * Size 0 returns null without allocating, and an OutOfMemoryError is caught and also gives
     * null, so callers must check for null. A negative size still throws
     * NegativeArraySizeException.
     */
    public static byte[] allocBytes(int bufferSize) {
        byte[] tempBytes = null;
        if (bufferSize == 0) {
            return tempBytes;
        }
        try {
            tempBytes = new byte[bufferSize];
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            tempBytes = null;
        }
        return tempBytes;
    }

    /**
     * Same contract as allocBytes, for an int array.
     */
    public static int[] allocInts(int bufferSize) {
        int[] tempBytes = null;
        if (bufferSize == 0) {
            return tempBytes;
        }
        try {
            tempBytes = new int[bufferSize];
        } catch (OutOfMemoryError e) {
            tempBytes = null;
            e.printStackTrace();
        }
        return tempBytes;
    }

    /**
     * Subtracts both buffer sizes from HardwareInfo.getSdcardFreeBytes() and needs strictly more
     * than 1 GiB (1,073,741,824 bytes) left; exactly 1 GiB left gives false.
     */
    public static boolean hasEnoughMemoryFor(int videoBufferSize, int audioBufferSize) {
        boolean result = true;
        final long GB = 1024 * 1024 * 1024;
        long leftSpace = HardwareInfo.getSdcardFreeBytes() - videoBufferSize - audioBufferSize;
        if (leftSpace <= GB) {
            result = false;
        }
        return result;
    }

    /**
     * Single-buffer form of hasEnoughMemoryFor, with the same strict 1 GiB margin.
     */
    public static boolean hasEnoughMemory(int videoBufferSize) {
        boolean result = true;
        final long GB = 1024 * 1024 * 1024;
        long leftSpace = HardwareInfo.getSdcardFreeBytes() - videoBufferSize;
        if (leftSpace <= GB) {
            result = false;
        }
        return result;
    }

    /**
     * Width/height ratios must differ by less than 0.1: 1920x1080 and 1280x720 (both 1.778) match,
     * while 1920x1080 and 1440x1080 (1.333) do not. A non-positive height on either side gives
     * false.
     */
    public static boolean isSameAspect(int width0, int height0, int width1, int height1) {
        boolean result = true;
        float ap0, ap1, ap;
        if (height0 > 0 && height1 > 0) {
            ap0 = ((float) width0) / height0;
            ap1 = ((float) width1) / height1;
            ap = absFloat(ap0 - ap1);
            result = ap < 0.1f;
        } else {
            result = false;
        }
        return result;
    }

    public static List<Bitmap> sampleFramesUniform(List<Bitmap> oldFrames,
                                                   int targetFrameNumber) {
        // Null or empty input gives null. targetFrameNumber must be positive, because 0 makes the
        // long division below throw ArithmeticException.
        if (oldFrames == null || oldFrames.size() <= 0) {
            return null;
        }

        List<Bitmap> newFrames = null;

        int oldFrameCount = oldFrames.size();

        // Treats the source as oldFrameCount seconds and spreads targetFrameNumber stamps across
        // it. With 10 frames and target 4 the step is 2.5 s, the stamps 0, 2.5, 5 and 7.5 s round
        // to indices 0, 3, 5 and 8.
        long intervalTime = (oldFrameCount * 1000l * 1000l / targetFrameNumber);

        long timeStamp = 0;

        newFrames = new ArrayList<Bitmap>();

        // The list holds the same Bitmap objects as the input, not copies. A target larger than
        // the source repeats frames: 2 frames with target 4 give indices 0, 1, 1 and 1.
        for (int i = 0; i < targetFrameNumber; i++) {
            int frameIndex = frameIndexAt(timeStamp, oldFrameCount);
            if (frameIndex < oldFrameCount) {
                newFrames.add(oldFrames.get(frameIndex));
            }
            timeStamp += intervalTime;
        }
        return newFrames;
    }

    /**
     * 在指定时间内,采样targetFrameNumber 帧
     *
     * @param oldFrames
     * @param startTimeUs frame start time.
     * @param endTimeUs   frame end time.
     * @param targetFrameNumber need return frame count.
     * @return newFrames
     */
    public static List<Bitmap> sampleFramesInRange(List<Bitmap> oldFrames,
                                                   long startTimeUs, long endTimeUs, int targetFrameNumber) {
        // Stamps start at startTimeUs and step by (end - start) / targetFrameNumber, truncated, so
        // endTimeUs itself is never sampled. With 5 frames, a range of 1 s to 4 s and target 3,
        // the stamps 1, 2 and 3 s pick indices 1, 2 and 3. A target of 0 throws
        // ArithmeticException.
        if (oldFrames == null || oldFrames.size() <= 0) {
            return null;
        }
        List<Bitmap> newFrames = null;
        int oldFrameCount = oldFrames.size();
        long totalDurations = endTimeUs - startTimeUs;
        long timeInterval = totalDurations / targetFrameNumber;
        long timeStamp = startTimeUs;
        newFrames = new ArrayList<Bitmap>();
        for (int i = 0; i < targetFrameNumber; i++) {
            int frameIndex = frameIndexAt(timeStamp, oldFrameCount);
            if (frameIndex < oldFrameCount) {
                newFrames.add(oldFrames.get(frameIndex));
            }
            timeStamp += timeInterval;
        }

        return newFrames;
    }

    /**
     * 加载 gles so 库.
     */
    public static int loadGlLibrary(final Context context) {
        // Tries the glessm7.so asset first and falls back to glesgm1.so. Either one is copied to
        // the cache and passed to LayerShader2.loadGmSo with mode 0. It returns -1 only when
        // neither file exists, and otherwise returns loadGmSo's value as is.
        String glSoPath = null;
        int glProgram = 0;

        glSoPath = copyAssetToCache(context, "glessm7.so");
        if (FileUtils.fileExist(glSoPath)) {
            LSOLog.d("gm1m program load sm7.so. gualcomm  success");
            glProgram = LayerShader2.loadGmSo(glSoPath, 0);
        } else {
            glSoPath = copyAssetToCache(context, "glesgm1.so");
            if (FileUtils.fileExist(glSoPath)) {
                LSOLog.d("gm1m program load  sm1.so");
                glProgram = LayerShader2.loadGmSo(glSoPath, 0);
            } else {
                LSOLog.e("glesgm1.so or glessm7.so not found.");
                glProgram = -1;
            }
        }
        return glProgram;
    }
    /**
     * 加载 gles so 库.
     */
    public static int loadGm2Library(final Context context) {
        // Same copy-then-load pattern with one asset and mode 1; there is no fallback, and -1
        // means the file was not found.
        String glSoPath = null;
        int glProgram = 0;

        glSoPath = copyAssetToCache(context, "glesgm2.so");
        if (FileUtils.fileExist(glSoPath)) {
            glProgram = LayerShader2.loadGmSo(glSoPath, 1);
        } else {
            LSOLog.e("glesgm2.so not found..");
            glProgram = -1;
        }
        return glProgram;
    }
    /**
     * Third variant: glesgm3.so loaded with mode 2, and -1 when the file is missing.
     */
    public static int loadGm3Library(final Context context) {
        String glSoPath = null;
        int glProgram = 0;

        glSoPath = copyAssetToCache(context, "glesgm3.so");
        if (FileUtils.fileExist(glSoPath)) {
            glProgram = LayerShader2.loadGmSo(glSoPath, 2);
        } else {
            LSOLog.e("glesgm3.so not found..");
            glProgram = -1;
        }
        return glProgram;
    }

    public static boolean isThumbnailWidthWrong(List<Bitmap> bitmapList, long durationsUS) {

        boolean result = false;

        // Expects 192 px of thumbnail width per second of duration, truncated to an int: 2.5 s
        // needs 480 px. A total of 470 px differs by 10, which is not below 9.6, so the method
        // returns true to report the mismatch.
        int needWidth = (int) (192 * (durationsUS / 1000000.0f));
        int realWidth = 0;

        for (Bitmap bitmap : bitmapList) {
            realWidth += bitmap.getWidth();
        }

        boolean compare = (Math.abs(needWidth - realWidth) < 9.6f);
        if (!compare) {
            result = true;
            LSOLog.e("check thumbnail width error:" + needWidth
                    + " real Width:" + realWidth + " Failed!");
        } else {
            LSOLog.d("check thumbnail width OK .wantWidth:" + needWidth + " duration:" + durationsUS);
        }

        return result;
    }

    /**
     * Same sampling as sampleFramesInRange, over a reversed copy of the list, so index 0 is the
     * last source frame. Frames A, B, C and D with a range of 0 to 4 s and target 2 take stamps 0
     * and 2 s, giving D then B.
     */
    public static List<Bitmap> sampleFramesReversed(List<Bitmap> oldFrames,
                                                    long startTimeUs, long endTimeUs, int targetFrameNumber) {
        List<Bitmap> newFrames = null;

        if (oldFrames == null || oldFrames.size() <= 0) {
            return null;
        }

        List<Bitmap> reversedFrames = new ArrayList<Bitmap>();

        for (int i = oldFrames.size() - 1; i >= 0; i--) {
            reversedFrames.add(oldFrames.get(i));
        }

        int oldFrameCount = reversedFrames.size();
        long totalDurations = endTimeUs - startTimeUs;
        long timeInterval = totalDurations / targetFrameNumber;
        long timeStamp = startTimeUs;
        newFrames = new ArrayList<Bitmap>();
        for (int i = 0; i < targetFrameNumber; i++) {
            int frameIndex = frameIndexAt(timeStamp, oldFrameCount);
            if (frameIndex < oldFrameCount) {
                newFrames.add(reversedFrames.get(frameIndex));
            }
            timeStamp += timeInterval;
        }

        return newFrames;
    }

    /**
     * Rounds the stamp to the nearest whole second, with halves going up, and clamps it to the
     * last index: 2,600,000 µs gives 3, and with only 3 frames that becomes 2.
     */
    private static int frameIndexAt(long timeStampUs, int frameCount) {
        int index = Math.round(timeStampUs / 1000000.0f);
        if (index < frameCount) {
            return index;
        }
        return frameCount - 1;
    }


    /**
     * Keeps the first two decimal digits of the fraction, truncated: 3.4567 becomes 345.67, then
     * 345, then 45, then 0.45. A negative input keeps its sign: -1.25 gives -0.25.
     */
    public static float fractionalPart(float r) {
        float newR = r * 100;
        int temp = (int) newR;
        return (temp % 100) / 100.f;
    }

    protected static int calcEncodeBitrate(int width, int height, int frameRate) {
        int bitrate;
        int widthHeight = width * height;
        // The 720p case compares the pixel product exactly, so 720x1280 matches as well; at 30 fps
        // or less these sizes fall through to the ladder below instead.
        if ((width * height) == 1280 * 720 && frameRate > 30) {
            LSOLog.i("return edit mode max 35M ...");
            return 35 * 1024 * 1204;
        }
        if ((width * height) >= (1920 * 1080) && frameRate > 30) {
            LSOLog.i("return edit mode max 50M ...");
            return 50 * 1024 * 1204;
        }
        // Ladder by pixel count: 960x540 is 518,400 pixels, which is within 960*544 = 522,240, so
        // it gets 8*1024*1024 = 8,388,608.
        if (widthHeight <= 640 * 360) {
            bitrate = 3 * 1024 * 1024;
        } else if (widthHeight <= 640 * 480) {
            bitrate = 5 * 1024 * 1024;
        } else if (widthHeight < 640 * 600) {
            bitrate = 6 * 1024 * 1024;
        } else if (widthHeight <= 960 * 544) {
            bitrate = 8 * 1024 * 1024;
        } else if (widthHeight <= 1280 * 720) {
            bitrate = 12 * 1024 * 1024;
        } else if (widthHeight <= 1920 * 1088) {
            bitrate = 15 * 1024 * 1024;
        } else {
            bitrate = 20 * 1024 * 1024;
        }
        return bitrate;
    }

    public static int readFile(String filePath, byte[] data, int option) {
        // A null path gives -1. data must not be null, since data.length is read. The full buffer
        // length and option go to fox5, and its result is returned unchanged.
        if (filePath == null) {
            return -1;
        }
        int ret;
        synchronized (fileLock) {
            ret = LayerShader.fox5(filePath, data, data.length, option);
        }
        return ret;
    }

    /**
     * Unlike readFile, a null path or buffer logs an error and returns 0.
     */
    public static int readFileChecked(String filePath, byte[] data, int option) {
        if (filePath != null && data != null) {
            int ret;
            synchronized (fileLock) {
                ret = LayerShader.fox5(filePath, data, data.length, option);
            }
            return ret;
        }
        LSOLog.e("read file data error. path or bytes is null");
        return 0;
    }

    /**
     * Unlike readFile, a null path gives 0 here. The offset and size, plus a fixed trailing 0, are
     * passed to fox51 along with the whole buffer length, and a null buffer throws at data.length.
     */
    public static int readFileRange(String filePath, byte[] data, int offset, int width, int height) {
        if (filePath == null) {
            return 0;
        }
        int ret;
        synchronized (fileLock) {
            ret = LayerShader.fox51(filePath, data, data.length, offset, width, height, 0);
        }
        return ret;
    }

    public static void writeFileBytes(String filePath, byte[] data) {
        // The lock is taken before the checks. A null path or a null or empty buffer does nothing
        // and reports nothing.
        synchronized (fileLock) {
            if (filePath != null && data != null && data.length > 0) {
                LayerShader.fox57(filePath, data, data.length);
            }
        }
    }

    public static long getGifDurationUs(String gifPath) {
        InputStream is = null;
        try {
            is = new FileInputStream(new File(gifPath));
            // Reads the whole GIF into one buffer sized by available(), which for a file stream is
            // the bytes left to read.
            byte[] bytes = new byte[is.available()];
            is.read(bytes);
            Movie movie = Movie.decodeByteArray(bytes, 0, bytes.length);
            // Movie.duration() is in milliseconds, so a 500 ms GIF returns 500,000 µs.
            return movie.duration() * 1000;
        } catch (IOException e) {
            e.printStackTrace();
            LSOLog.e(" get xx2 error. " + e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an IOException, including a missing file, so any such failure reports
        // a default of 1,000,000 µs.
        return 1000000L;
    }

    public static Bitmap scaleCropBitmap(Bitmap bitmap, int dstWidth, int dstHeight) {
        if (bitmap == null) {
            return null;
        }
        // A bitmap already at the target size is returned as the same object, not a copy.
        if (bitmap.getWidth() == dstWidth && bitmap.getHeight() == dstHeight) {
            return bitmap;
        }
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        // The start value is the smaller of the source-to-target ratios. When the source exceeds
        // the target on both sides, the loop lowers it by 0.01 until one side drops below the
        // target, then raises it back one step. Otherwise it raises the value until both sides are
        // larger than the target.
        float scale = Math.min((float) srcHeight / dstHeight, (float) srcWidth / dstWidth);
        boolean enlarge = true;
        if (srcWidth > dstWidth && srcHeight > dstHeight) {
            enlarge = false;
        }
        int scaledW;
        int scaledH;
        // step the scale by 0.01 until the scaled size just covers the target size.
        while (true) {
            scaledW = (int) (srcWidth * scale);
            scaledH = (int) (srcHeight * scale);
            if (!enlarge) {
                if (scaledH >= dstHeight && scaledW >= dstWidth) {
                    scale -= 0.01f;
                    continue;
                }
                scale += 0.01f;
                scaledW = (int) (srcWidth * scale);
                scaledH = (int) (srcHeight * scale);
            } else if (scaledH <= dstHeight || scaledW <= dstWidth) {
                scale += 0.01f;
                continue;
            }
            break;
        }
        // Only a scale strictly between 0.9 and 1.0 skips the resize, in which case the source is
        // cropped as it stands.
        if (!(scale > 0.9) || !(scale < 1.0)) {
            bitmap = Bitmap.createScaledBitmap(bitmap, scaledW, scaledH, true);
        }
        // Center crop: the integer halves of the overhang are trimmed from the left and the top.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - dstWidth) / 2, (bitmap.getHeight() - dstHeight) / 2, dstWidth, dstHeight);
    }

    public static Bitmap cropBitmap(Bitmap bitmap, int width, int height) {
        // Crops from the top-left corner, with no centering. A null bitmap, or a target larger
        // than the source on either side, gives null.
        if (bitmap != null && width <= bitmap.getWidth() && height <= bitmap.getHeight()) {
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, null, false);
        }
        return null;
    }

    public static Vector2 scaleToCover(Vector2 srcSize, Vector2 dstSize) {
        // Normally the larger factor is taken, so the source covers the target. When both factors
        // are below 1, the smaller is taken instead and the loop below grows it. With 200x100 into
        // 400x300 the factors are 2 and 3, and 3.01 gives 602x301.
        float scaleX = dstSize.x / srcSize.x;
        float scaleY = dstSize.y / srcSize.y;
        float scale = scaleY > scaleX ? scaleY : scaleX;
        if (scaleY < 1.0 && scaleX < 1.0) {
            scale = scaleY > scaleX ? scaleX : scaleY;
        }
        float factor = (float) (scale + 0.01);
        float width = factor * srcSize.x;
        float height = factor * srcSize.y;
        int count = 0;
        // Grows the factor by 0.01 until both sides reach the target. After 102 increments (1.02
        // in total) it stops anyway, so the returned size can still fall short when the start was
        // farther off than that.
        while (width < dstSize.x || height < dstSize.y) {
            factor = (float) (factor + 0.01);
            width = srcSize.x * factor;
            height = srcSize.y * factor;
            if (count > 100) {
                break;
            }
            count++;
        }
        return new Vector2(width, height);
    }

    public static Vector2 computeEncodeSize(int width, int height) {
        int dstWidth;
        int dstHeight;
        // Width above height counts as landscape; square and portrait sizes take the second
        // branch, with the sides swapped. Inputs of at least 1920*1080 pixels are capped to 1080p
        // and those of at least 1280*720 to 720p; smaller ones keep their size.
        if (width > height) {
            if (width * height >= 1920 * 1080) {
                dstWidth = 1920;
                dstHeight = 1080;
            } else if (width * height >= 1280 * 720) {
                dstWidth = 1280;
                dstHeight = 720;
            } else {
                dstWidth = width;
                dstHeight = height;
            }
        } else if (width * height >= 1920 * 1080) {
            dstWidth = 1080;
            dstHeight = 1920;
        } else if (width * height >= 1280 * 720) {
            dstWidth = 720;
            dstHeight = 1280;
        } else {
            dstWidth = width;
            dstHeight = height;
        }
        // fitSize gives the covering size, which alignTo16 then rounds to the nearest multiple of
        // 16. 2560x1440 maps to 1920x1080, and the 1080 rounds to 1088, so the result is
        // 1920x1088.
        Vector2 size = fitSize(width, height, dstWidth, dstHeight);
        int newWidth = (int) size.x;
        int newHeight = (int) size.y;
        int alignedWidth = alignTo16(newWidth);
        int alignedHeight = alignTo16(newHeight);
        int finalWidth = fixWidth1936(alignedWidth);
        int finalHeight = fixWidth1936(alignedHeight);
        return new Vector2(finalWidth, finalHeight);
    }

    public static int toScaleMode(LSOScaleType type) {
        // Enums compare by identity here; a null or any unlisted type maps to
        // ScaleTypeCode.DEFAULT.
        if (type == LSOScaleType.FILL_COMPOSITION) {
            return ScaleTypeCode.FILL_COMPOSITION;
        }
        if (type == LSOScaleType.VIDEO_SCALE_TYPE) {
            return ScaleTypeCode.VIDEO_SCALE_TYPE;
        }
        if (type == LSOScaleType.CROP_FILL_COMPOSITION) {
            return ScaleTypeCode.CROP_FILL_COMPOSITION;
        }
        if (type == LSOScaleType.ORIGINAL) {
            return ScaleTypeCode.ORIGINAL;
        }
        return ScaleTypeCode.DEFAULT;
    }

    /**
     * Contain fit: scales the source to the largest size with the same aspect that fits inside the
     * target. 1920x1080 into 720x1280 sets the width to 720 and the height to 1080/(1920/720) =
     * 405, giving 720x405.
     */
    public static Vector2 fitInside(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        double dstH = dstHeight;
        double dstW = dstWidth;
        double srcH = srcHeight;
        double srcW = srcWidth;
        scaledWidth = 0.0;
        scaledHeight = 0.0;
        int result;
        if (srcW != 0.0 && srcH != 0.0 && dstW != 0.0 && dstH != 0.0) {
            if (dstW > dstH) {
                if (srcW / srcH > dstW / dstH) {
                    scaledWidth = dstW;
                    // Both arms give srcH*dstW/srcW; the split only changes the order of the
                    // floating point steps. The same holds for each pair below.
                    if (srcW > dstW) {
                        scaledHeight = srcH / (srcW / dstW);
                    } else {
                        scaledHeight = srcH * (dstW / srcW);
                    }
                } else {
                    scaledHeight = dstH;
                    if (srcH > dstH) {
                        scaledWidth = srcW / (srcH / dstH);
                    } else {
                        scaledWidth = srcW * (dstH / srcH);
                    }
                }
            } else if (srcH / srcW > dstH / dstW) {
                scaledHeight = dstH;
                if (srcH > dstH) {
                    scaledWidth = srcW / (srcH / dstH);
                } else {
                    scaledWidth = srcW * (dstH / srcH);
                }
            } else {
                scaledWidth = dstW;
                if (srcW > dstW) {
                    scaledHeight = srcH / (srcW / dstW);
                } else {
                    scaledHeight = srcH * (dstW / srcW);
                }
            }
            // A result whose area exceeds the target's counts as failure. The failure and
            // zero-input paths both log and return the source size unchanged.
            result = scaledWidth * scaledHeight > dstW * dstH ? -1 : 0;
        } else {
            result = -1;
        }
        if (result == 0) {
            return new Vector2((int) scaledWidth, (int) scaledHeight);
        }
        LSOLog.e(" video complete sample data error. 20200930 ");
        return new Vector2((int) srcW, (int) srcH);
    }

    public static Vector2 fitSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        // An identical size returns the target at once; anything else goes to the cover
        // computation, whose failure returns the source size.
        if (srcWidth == dstWidth && srcHeight == dstHeight) {
            return new Vector2(dstWidth, dstHeight);
        }
        return computeFillCropSize((double) srcWidth, (double) srcHeight, (double) dstWidth, (double) dstHeight);
    }

    public static int alignTo16(int value) {
        // Rounds to the nearest multiple of 16, with halves going up: 1080 becomes 1088 and 1071
        // becomes 1072. Values below 16 are returned as they are, so 10 stays 10.
        if (value < 16) {
            return value;
        }
        value += 8;
        return value / 16 << 4;
    }

    public static int alignTo32(int value) {
        // Values below 32 become 32. Larger ones round to the nearest multiple of 32, with halves
        // going up: 1080 gives 1096/32 = 34, then 1088, and 40 gives 32.
        if (value < 32) {
            return 32;
        }
        value += 16;
        return value / 32 << 5;
    }

    /**
     * Inputs from 1928 to 1943 round to 1936 in alignTo16; this maps that result to 1920.
     */
    public static int fixWidth1936(int value) {
        // Only the exact value 1936 changes; every other value, including other multiples of 16,
        // passes through.
        if (value == 1936) {
            return 1920;
        }
        return value;
    }

    private static Vector2 computeFillCropSize(double srcWidth, double srcHeight, double dstWidth, double dstHeight) {
        // These fields must be zeroed first, because calcFillCrop writes them only on its success
        // path.
        fillWidth = 0.0;
        fillHeight = 0.0;
        if (calcFillCrop(srcWidth, srcHeight, dstWidth, dstHeight) == 0) {
            return new Vector2((int) fillWidth, (int) fillHeight);
        }
        LSOLog.e(" FillCropSize error. 20200930");
        return new Vector2((int) srcWidth, (int) srcHeight);
    }

    /**
     * Cover fit: keeps the source aspect and makes one side equal the target while the other meets
     * or passes it. 1280x720 into 720x1280 sets the height to 1280 and the width to
     * 720*(1280/720)... more precisely 1280*(1280/720) ≈ 2275.6, which the caller truncates to
     * 2275. Returns 0 on success and -1 on zero input or a result smaller in area than the target.
     */
    private static int calcFillCrop(double srcWidth, double srcHeight, double dstWidth, double dstHeight) {
        if (srcWidth != 0.0 && srcHeight != 0.0 && dstWidth != 0.0 && dstHeight != 0.0) {
            if (dstWidth > dstHeight) {
                if (srcWidth / srcHeight < dstWidth / dstHeight) {
                    fillWidth = dstWidth;
                    if (srcWidth > dstWidth) {
                        fillHeight = srcHeight / (srcWidth / dstWidth);
                    } else {
                        fillHeight = srcHeight * (dstWidth / srcWidth);
                    }
                } else {
                    fillHeight = dstHeight;
                    if (srcHeight > dstHeight) {
                        fillWidth = srcWidth / (srcHeight / dstHeight);
                    } else {
                        fillWidth = srcWidth * (dstHeight / srcHeight);
                    }
                }
            } else if (srcHeight / srcWidth < dstHeight / dstWidth) {
                fillHeight = dstHeight;
                if (srcHeight > dstHeight) {
                    fillWidth = srcWidth / (srcHeight / dstHeight);
                } else {
                    fillWidth = srcWidth * (dstHeight / srcHeight);
                }
            } else {
                fillWidth = dstWidth;
                if (srcWidth > dstWidth) {
                    fillHeight = srcHeight / (srcWidth / dstWidth);
                } else {
                    fillHeight = srcHeight * (dstWidth / srcWidth);
                }
            }
            // Any size below the target in area is reported as failure, so the caller falls back
            // to the source size.
            if (fillWidth * fillHeight < dstWidth * dstHeight) {
                return -1;
            }
            return 0;
        }
        LSOLog.e("error. scale input is zero");
        return -1;
    }

    /**
     * Rounds up to a multiple of 16: 1080/16 = 67.5, plus 1 gives 68.5, truncated to 68, so the
     * result is 1088. Exact multiples come back unchanged.
     */
    public static int alignUp16(int value) {
        if (value % 16 == 0) {
            return value;
        }
        return (int) (value / 16.0f + 1.0f) << 4;
    }

    public static int bitrateForPixels(int widthHeight) {
        // 1280x720 is 921,600 pixels and gets 8*1024*1024 = 8,388,608; anything above 1920*1088
        // gets the top value.
        if (widthHeight <= 960 * 544) {
            return 5 * 1024 * 1024;
        } else if (widthHeight <= 1280 * 720) {
            return 8 * 1024 * 1024;
        } else if (widthHeight <= 1920 * 1088) {
            return 10 * 1024 * 1024;
        } else {
            return 12 * 1024 * 1024;
        }
    }

    /**
     * Returns v or a floor looked up from the pixel count, whichever is larger: for 1280x720 with
     * v = 2,000,000 the floor 7*512*1024 = 3,670,016 wins.
     */
    public static int maxBitrate(int widthHeight, int v) {
        int bitrate = 0;
        if (widthHeight <= 360 * 640) {
            bitrate = 1024 * 1024;
        } else if (widthHeight <= 480 * 640) {
            bitrate = 3 * 512 * 1024;
        } else if (widthHeight <= 480 * 800) {
            bitrate = 1887436;
        } else if (widthHeight <= 960 * 544) {
            bitrate = 5 * 512 * 1024;
        } else if (widthHeight <= 1280 * 720) {
            bitrate = 7 * 512 * 1024;
        } else if (widthHeight <= 1920 * 1088) {
            bitrate = 11 * 512 * 1024;
        } else {
            bitrate = 6081741;
        }
        return Math.max(v, bitrate);
    }

    /**
     * Separate ladder by pixel count: 1280x720 gets 9*512*1024 = 4,718,592.
     */
    public static int bitrateForPixelsLow(int widthHeight) {
        if (widthHeight <= 360 * 640) {
            return 1 * 1024 * 1024;
        } else if (widthHeight <= 480 * 640) {
            return 1887436;
        } else if (widthHeight <= 480 * 800) {
            return 2 * 1024 * 1024;
        } else if (widthHeight <= 960 * 544) {
            return 5 * 512 * 1024;
        } else if (widthHeight <= 1280 * 720) {
            return 9 * 512 * 1024;
        } else if (widthHeight <= 1920 * 1088) {
            return 13 * 512 * 1024;
        } else {
            return 9227469;
        }
    }

    public static void sleepMillis(long millis) {
        // Thread.sleep clears the interrupt status when it throws, and it is not set again here,
        // so an interrupt only cuts the sleep short.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void safeArrayCopy(Object src, int src_position, Object dest,
                                     int dest_position, int length) {
        // Range and element-type errors are logged and swallowed. On ArrayStoreException
        // System.arraycopy may already have copied a leading part, and a null array still throws
        // NullPointerException.
        try {
            System.arraycopy(src, src_position, dest, dest_position, length);
        } catch (IndexOutOfBoundsException e) {
            LSOLog.e("memory error  IndexOutOfBoundsException ", e);
        } catch (ArrayStoreException e1) {
            LSOLog.e("memory error  ArrayStoreException ", e1);
        }
    }

    protected static long nowMillis(){
        return System.currentTimeMillis();
    }
    /**
     * Integer.MIN_VALUE has no positive counterpart, so negating it wraps and it comes back
     * unchanged; absLong does the same with Long.MIN_VALUE.
     */
    public static int absInt(int a) {
        if (a < 0) {
            return -a;
        } else {
            return a;
        }
    }

    public static long absLong(long a) {
        if (a < 0) {
            return -a;
        } else {
            return a;
        }
    }

    public static float absFloat(float a) {
        // Clears only the sign bit: -0.0f becomes 0.0f, -Infinity becomes Infinity, and NaN stays
        // NaN.
        int iTemp = Float.floatToRawIntBits(a) & 0x7fffffff;
        return Float.intBitsToFloat(iTemp);
    }

    public static int atLeastMinimum(final int input) {
        // Raises any input below 6114 to 6114: 5000 gives 6114, and 8000 stays 8000.
        final int Min = 6114;
        return input >= Min ? input : Min;
    }

    public static int minInt(int a, int b) {
        if (a <= b) {
            return a;
        } else {
            return b;
        }
    }

    public static long minLong(long l1, long l2) {
        if (l1 <= l2) {
            return l1;
        } else {
            return l2;
        }
    }

    /**
     * Builds the gaussian blur vertex shader.
     *
     * @param blurRadius blur radius
     * @param sigma gaussian sigma
     * @return shaderString
     */
    public static String buildGaussianVertexShader(long blurRadius, float sigma) {
        // The %d in the header is filled in later with the number of blur coordinates, 1 +
        // 2*pairSize.
        String vertexShaderString = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nuniform float texelWidthOffset;\nuniform float texelHeightOffset;\nvarying vec2 blurCoordinates[%d];\nvoid main()\n{\ngl_Position = position;\nvec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n";


        // Caps the pairs at 7, so at most 15 coordinates are passed to the fragment shader.
        final int maxOffsetSize = 7;
        // A radius below 1 returns null instead of a shader.
        if (blurRadius < 1) {
            return null;
        }
        float standardGaussianWeights[] = new float[(int) blurRadius + 1];
        float sumOfWeights = 0.0f;

        // Weight i is the normal density at distance i, using 3.14 for pi. The sum counts the
        // center once and each side weight twice, so after the next loop the whole two-sided
        // kernel adds up to 1.
        for (int i = 0; i < blurRadius + 1; ++i) {
            double sqrt1 = Math.sqrt(2 * 3.14f * Math.pow(sigma, 2));
            double pow1 = Math.pow(i, 2);
            double pow2 = Math.pow(sigma, 2);
            double exp1 = Math.exp(-pow1 / (2 * pow2));
            standardGaussianWeights[i] = (float) ((1 / sqrt1) * exp1);

            if (i == 0) {
                sumOfWeights += standardGaussianWeights[i];
            } else {
                sumOfWeights += 2 * standardGaussianWeights[i];
            }
        }

        for (int i = 0; i < blurRadius + 1; ++i) {
            standardGaussianWeights[i] = standardGaussianWeights[i] / (sumOfWeights);
        }
        // Merges taps (1,2), (3,4) and so on into pairs, each read once at its weighted offset.
        // For radius 4 the two offsets are (w1 + 2*w2)/(w1 + w2) and (3*w3 + 4*w4)/(w3 + w4).
        // blurKernelSize always produces even radii.
        int pairSize = (int) Math.min((blurRadius / 2 + (blurRadius % 2)), maxOffsetSize);
        float[] gaussianCoords = new float[pairSize];

        for (int i = 0; i < pairSize; ++i) {
            float firstW = standardGaussianWeights[i * 2 + 1];
            float secondW = standardGaussianWeights[i * 2 + 2];
            float weightTotal = firstW + secondW;
            float weightedOffset = (i * 2 + 1) * firstW + (i * 2 + 2) * secondW;
            gaussianCoords[i] = weightedOffset / weightTotal;
        }

        vertexShaderString = String.format(Locale.US, vertexShaderString, (1 + pairSize * 2));

        vertexShaderString += "blurCoordinates[0] = inputTextureCoordinate.xy;\n";

        for (int i = 0; i < pairSize; ++i) {
            // Locale.US keeps '.' as the decimal point in %f, so GLSL can parse the constants. The
            // odd index gets the + offset and the even index the − offset of the same pair.
            vertexShaderString += String.format(Locale.US, "blurCoordinates[%d] = inputTextureCoordinate.xy + singleStepOffset * %f;\nblurCoordinates[%d] = inputTextureCoordinate.xy - singleStepOffset * %f;\n", i * 2 + 1, gaussianCoords[i], i * 2 + 2, gaussianCoords[i]);
        }

        vertexShaderString += "}";

        return vertexShaderString;
    }


    /**
     * @param blurRadius
     * @param sigma
     * @return shaderString
     */
    public static String buildGaussianFragmentShader(int blurRadius, float sigma) {
        // Must be built with the same radius and sigma as the vertex shader, so that the varying
        // array sizes and the pairs match.
        final int maxOffsetSize = 7;
        if (blurRadius <= 0) {
            return null;
        }

        float standardGaussianWeights[] = new float[blurRadius + 1];
        float sumOfWeights = 0.0f;
        for (int i = 0; i < blurRadius + 1; ++i) {
            final double sqrt1 = Math.sqrt(2 * 3.14f * Math.pow(sigma, 2));
            final double pow1 = Math.pow(i, 2);
            final double pow2 = Math.pow(sigma, 2);
            final double exp1 = Math.exp(-pow1 / (2 * pow2));
            standardGaussianWeights[i] = (float) ((1 / sqrt1) * exp1);

            if (i == 0) {
                sumOfWeights += standardGaussianWeights[i];
            } else {
                sumOfWeights += 2 * standardGaussianWeights[i];
            }
        }

        for (int i = 0; i < blurRadius + 1; ++i) {
            standardGaussianWeights[i] = standardGaussianWeights[i] / sumOfWeights;
        }

        // The capped count gives the taps that read coordinates computed in the vertex shader; the
        // uncapped count includes the extra pairs, which this shader computes for itself. Radius
        // 20 gives 10 pairs, 7 of them capped and 3 computed inline.
        int numberOfOptimizedOffsets = Math.min(blurRadius / 2 + (blurRadius % 2), maxOffsetSize);
        int trueNumberOfOptimizedOffsets = blurRadius / 2 + (blurRadius % 2);
        String fragmentShaderString = "uniform highp float texelWidthOffset;\nuniform highp float texelHeightOffset;\nvarying highp vec2 blurCoordinates[%d];\nvoid main()\n{\nlowp vec4 sum = vec4(0.0);\n";

        fragmentShaderString = String.format(
                Locale.US,
                fragmentShaderString,
                numberOfOptimizedOffsets * 2 + 1);

        fragmentShaderString += String.format(Locale.US,
                "sum += texture2D(inputImageTexture, blurCoordinates[0]) * %f;\n",
                standardGaussianWeights[0]);
        for (int i = 0; i < numberOfOptimizedOffsets; ++i) {
            float firstW = standardGaussianWeights[i * 2 + 1];
            float secondW = standardGaussianWeights[i * 2 + 2];
            float weightTotal = firstW + secondW;

            // Indices 2i+1 and 2i+2 hold the + and − sides of the same merged pair, so both take
            // the combined weight of taps 2i+1 and 2i+2.
            fragmentShaderString += String.format(Locale.US,
                    "sum += texture2D(inputImageTexture, blurCoordinates[%d]) * %f;\n",
                    i * 2 + 1, weightTotal);
            fragmentShaderString += String.format(Locale.US,
                    "sum += texture2D(inputImageTexture, blurCoordinates[%d]) * %f;\n",
                    i * 2 + 2, weightTotal);
        }

        // Extra pairs have no varying to read, so their offsets are computed here from the center
        // coordinate and the texel step, which needs singleStepOffset to be declared first.
        if (trueNumberOfOptimizedOffsets > numberOfOptimizedOffsets) {
            fragmentShaderString += "highp vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n";

            for (int i = numberOfOptimizedOffsets; i < trueNumberOfOptimizedOffsets; i++) {
                float firstWeight = standardGaussianWeights[i * 2 + 1];
                float secondWeight = standardGaussianWeights[i * 2 + 2];

                float weightTotal = firstWeight + secondWeight;
                float multiplier = (i * 2 + 1) * firstWeight + (i * 2 + 2) * secondWeight;
                multiplier = multiplier / weightTotal;

                fragmentShaderString += String.format(Locale.US,
                        "sum += texture2D(inputImageTexture, blurCoordinates[0] + singleStepOffset * %f) * %f;\n",
                        multiplier, weightTotal);
                fragmentShaderString += String.format(Locale.US,
                        "sum += texture2D(inputImageTexture, blurCoordinates[0] - singleStepOffset * %f) * %f;\n",
                        multiplier, weightTotal);
            }
        }

        fragmentShaderString += "gl_FragColor = sum;}";

        return fragmentShaderString;
    }

    public static boolean closeNativeHandle(String filePath) {
        boolean result = false;
        // A nonzero value from fox1 is passed to fox3; the return value tells only whether fox1
        // gave a nonzero handle.
        long handle = LayerShader.fox1(filePath);
        if (handle != 0) {
            result = true;
            LayerShader.fox3(handle);
        }
        return result;
    }

    public static float roundToHundredths(long timeUS) {
        float result;

        // Converts microseconds to seconds rounded to two decimals, with halves going up:
        // 1,234,567 µs gives 1.23, and 1,235,000 µs gives 123.5, which rounds to 124, so 1.24.
        float foo = Math.round(((float) timeUS / 1000000.0f) * 100.0f) / 100.0f;
        result = foo;

        return result;
    }


    public static Bitmap ensureEvenSize(Bitmap src) {
        if (src == null) {
            return null;
        }
        Bitmap result;
        // Resizes only when both sides are odd, truncating each to a multiple of 16: 1081x721
        // becomes 1072x720. A bitmap with one even side, such as 1081x720, is returned as it is.
        if (src.getWidth() % 2 != 0 && src.getHeight() % 2 != 0) {
            int newWidth;
            int newHeight;

            newWidth = (src.getWidth() / 16) << 4;
            newHeight = (src.getHeight() / 16) << 4;

            result = Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
        } else {
            result = src;
        }
        return result;
    }

    public static long blurKernelSize(float blurRadius) {
        long kernelSize;
        // The radius is rounded first, so 0.4 gives 0. Radius 2 gives
        // sqrt(-8*ln(0.00390625*sqrt(25.12))) ≈ 5.61, which is floored to 5 and then bumped to the
        // even value 6.
        float userRadius = (float) Math.round(blurRadius);

        if (userRadius < 1) {
            kernelSize = 0;
        } else {
            double sqrtpi2sq = Math.sqrt(2 * 3.14f * Math.pow(userRadius, 2));
            double a = Math.log(0.00390625 * sqrtpi2sq);
            double expInput = -2 * Math.pow(userRadius, 2) * a;
            long free = (long) Math.floor(Math.sqrt(expInput));
            kernelSize = free;

            if (kernelSize % 2 != 0) {
                kernelSize++;
            }
        }

        return kernelSize;
    }

    /**
     * Case-sensitive substring search, line by line, stopping at the first hit; any IOException,
     * including a missing file, gives false.
     */
    public static boolean fileContainsMask(String fileName) {
        boolean bFound = false;
        try {
            String line = "";
            FileReader fr = new FileReader(fileName);
            BufferedReader reader = new BufferedReader(fr, 8192);
            line = reader.readLine();
            while (line != null) {
                if (line.contains("Mask")) {
                    bFound = true;
                    break;
                }
                line = reader.readLine();
            }

            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bFound;
    }

    public static boolean copyFile(String oldPath, String newPath) {
        boolean result = false;

        File oldFile = new File(oldPath);
        File newFile = new File(newPath);

        // Source and target with the same absolute path return false without opening either file,
        // so a file is never copied onto itself.
        if (!oldFile.getAbsolutePath().equals(newFile.getAbsolutePath())) {
            try {
                InputStream inStream = new FileInputStream(oldFile);
                // Creates or truncates the destination; a missing parent folder throws
                // FileNotFoundException and yields false.
                FileOutputStream fs = new FileOutputStream(newFile);
                byte[] buffer = new byte[500 * 1024];
                int byteRead = 0;
                while ((byteRead = inStream.read(buffer)) >= 0) {
                    fs.write(buffer, 0, byteRead);
                }
                inStream.close();
                fs.close();

                result = true;
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }


    /**
     * Text after the last dot, with its case kept: "clip.MP4" gives "MP4", "a.tar.gz" gives "gz",
     * and a trailing dot or no dot gives "". Same result as getFileExtension.
     */
    public static String extractExtension(String fileNameOrPath) {
        if (fileNameOrPath == null) {
            return "";
        }
        String result = "";
        int index = fileNameOrPath.lastIndexOf('.');
        if (index >= 0) {
            result = fileNameOrPath.substring(index + 1);
        } else {
            result = "";
        }
        return result;
    }


    /**
     * Shared by every renderTextBitmap call and never changed in this class, so text is always
     * centered within the layout width.
     */
    private static Alignment alignment = Alignment.ALIGN_CENTER;

    public static Bitmap renderTextBitmap(String text, int fontColor, int fontsize) {
        TextPaint paint = new TextPaint();

        paint.setAntiAlias(true);
        paint.setColor(fontColor);
        paint.setTextSize(fontsize);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAlpha(255);

        // Width is estimated as one font size per character. For "abc" at size 40 that gives 140,
        // a layout width of 150 and a bitmap width of 160. The height is the layout's height, but
        // never less than the font size.
        int fontwidth = text.length() * fontsize + 20;

        StaticLayout staticLayout = new StaticLayout(text, paint,
                fontwidth + 10,
                alignment, 1.0F, 0.0F, true);
        int bmpHeight = staticLayout.getHeight() > fontsize ? staticLayout.getHeight()
                : fontsize;

        Bitmap bitmap = Bitmap.createBitmap(
                fontwidth + 20,
                bmpHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.translate(0, 0);
        staticLayout.draw(canvas);

        return bitmap;
    }

    public static String saveBitmapAsJpeg(Bitmap bitmap, String filePath) {
        String result = null;
        boolean success = false;
        if (bitmap == null) {
            return result;
        }
        BufferedOutputStream bos;

        // Writes to whatever FileUtils.prepareOutputPath gives for filePath, at JPEG quality 90;
        // that path is returned on success and null on any exception.
        String outFile = FileUtils.prepareOutputPath(filePath);
        try {
            bos = new BufferedOutputStream(new FileOutputStream(outFile));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            bos.close();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (success) {
            result = outFile;
        } else {
            result = null;
        }

        return result;
    }

    public static Vector2 fitTo360x480(Vector2 inputSize) {
        // Each wrapper passes the short limit as w and the long limit as h: here 360 and 480.
        return fitWithin(360, 480, inputSize);
    }

    public static Vector2 fitTo480x848(Vector2 inputSize) {
        return fitWithin(480, 848, inputSize);
    }

    public static Vector2 fitTo544x960(Vector2 inputSize) {
        return fitWithin(544, 960, inputSize);
    }

    /**
     * Scales inputSize to the w x h range, with the computed side aligned to 16.
     */
    private static Vector2 fitWithin(float w, float h, Vector2 inputSize) {
        // A square input, tested by exact float equality of y/x with 1, returns w x w without
        // aligning.
        if ((inputSize.y / inputSize.x) == 1) {
            return new Vector2(w, w);
        } else if (inputSize.x > inputSize.y) {
            // The long side is checked against h/w. A wider aspect pins the long side to h, and a
            // narrower one pins the short side to w. The other side is scaled and rounded to the
            // nearest multiple of 16, growing or shrinking as needed. fitTo544x960 turns 1920x1080
            // into 960 x round(540/16)*16 = 960x544.
            if (inputSize.x / inputSize.y > h / w)/*原始视频比例大于h/w. */ {
                if (inputSize.x > h) {
                    float yTemp = inputSize.y / (inputSize.x / h);
                    yTemp = yTemp / 16.0f;
                    int newHeight = ((int) (yTemp + 0.5)) << 4;
                    return new Vector2(h, newHeight);
                } else {
                    float fTemp = inputSize.y * (h / inputSize.x);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(h, ((int) (fTemp + 0.5)) << 4);
                }
            } else {
                if (inputSize.y > w) {
                    float fTemp = inputSize.x / (inputSize.y / w);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(((int) (fTemp + 0.5)) << 4, w);
                } else {
                    float fTemp = inputSize.x * (w / inputSize.y);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(((int) (fTemp + 0.5)) << 4, w);
                }
            }
        } else {
            /*竖版视频*/
            if (inputSize.y / inputSize.x > h / w) /*原始视频比例大于类型的最大比例, 才需要调整重置.*/ {
                if (inputSize.y > h) {
                    float fTemp = inputSize.x / (inputSize.y / h);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(((int) (fTemp + 0.5)) << 4, h);
                } else {
                    float fTemp = inputSize.x * (h / inputSize.y);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(((int) (fTemp + 0.5)) << 4, h);
                }
            } else {
                if (inputSize.y > w) {
                    float fTemp = inputSize.y / (inputSize.x / w);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(w, ((int) (fTemp + 0.5)) << 4);
                } else {
                    float fTemp = inputSize.y * (w / inputSize.x);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(w, ((int) (fTemp + 0.5f)) << 4);
                }
            }
        }
    }


    public static Vector2 fitTo720(Vector2 inputSize) {
        // Same scheme with limits 720 and 1280. A 1080x1920 portrait has exactly the limit ratio
        // in float, so it takes the width-720 branch: 1920/(1080/720) = 1280, giving 720x1280.
        if ((inputSize.y / inputSize.x) == 1) {
            return new Vector2(720, 720);
        } else if (inputSize.x > inputSize.y) {

            if (inputSize.x / inputSize.y > 1280 / 720.0)/*原始视频比例大于1280/720. */ {
                if (inputSize.x > 1280) {
                    float yTemp = inputSize.y / (inputSize.x / 1280.0f);
                    yTemp = yTemp / 16.0f;
                    int newHeight = ((int) (yTemp + 0.5)) << 4;
                    return new Vector2(1280, newHeight);
                } else {
                    float fTemp = inputSize.y * (1280 / inputSize.x);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(1280, ((int) (fTemp + 0.5)) << 4);
                }
            } else {
                if (inputSize.y > 720) {
                    float fTemp = inputSize.x / (inputSize.y / 720.0f);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(((int) (fTemp + 0.5)) << 4, 720);
                } else {
                    float fTemp = inputSize.x * (720 / inputSize.y);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(((int) (fTemp + 0.5)) << 4, 720);
                }
            }
        } else {

            /*竖版视频*/

            if (inputSize.y / inputSize.x > 1280 / 720.0f) /*原始视频比例大于类型的最大比例, 才需要调整重置.*/ {

                if (inputSize.y > 1280) {
                    float fTemp = inputSize.x / (inputSize.y / 1280.0f);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(((int) (fTemp + 0.5)) << 4, 1280);
                } else {
                    float fTemp = inputSize.x * (1280 / inputSize.y);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(((int) (fTemp + 0.5)) << 4, 1280);
                }
            } else {
                if (inputSize.y > 720) {
                    float fTemp = inputSize.y / (inputSize.x / 720.0f);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(720, ((int) (fTemp + 0.5)) << 4);
                } else {
                    float fTemp = inputSize.y * (720 / inputSize.x);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(720, ((int) (fTemp + 0.5)) << 4);
                }
            }
        }
    }

    public static Vector2 fitTo1088(Vector2 inputSize) {
        // Limits 1088 and 1920. 1280x720 is wider than 1920/1088, so its width becomes 1920 and
        // its height 720*1.5 = 1080, rounded to 1088.
        if ((inputSize.y / inputSize.x) == 1) {
            return new Vector2(1088, 1088);
        } else if (inputSize.x > inputSize.y) {

            if (inputSize.x / inputSize.y > 1920 / 1088.0f)/*原始视频比例大于1920/1088. */ {
                if (inputSize.x > 1920) {
                    float yTemp = inputSize.y / (inputSize.x / 1920.0f);
                    yTemp = yTemp / 16.0f;
                    int newHeight = ((int) (yTemp + 0.5)) << 4;
                    return new Vector2(1920, newHeight);
                } else {
                    float fTemp = inputSize.y * (1920 / inputSize.x);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(1920, ((int) (fTemp + 0.5)) << 4);
                }
            } else {
                if (inputSize.y > 1088) {
                    float fTemp = inputSize.x / (inputSize.y / 1088.0f);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(((int) (fTemp + 0.5)) << 4, 1088);
                } else {
                    float fTemp = inputSize.x * (1088 / inputSize.y);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(((int) (fTemp + 0.5)) << 4, 1088);
                }
            }
        } else {

            /*竖版视频*/

            if (inputSize.y / inputSize.x > 1920 / 1088.0f) /*原始视频比例大于类型的最大比例, 才需要调整重置.*/ {

                if (inputSize.y > 1920) {
                    float fTemp = inputSize.x / (inputSize.y / 1920.0f);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(((int) (fTemp + 0.5)) << 4, 1920);
                } else {
                    float fTemp = inputSize.x * (1920 / inputSize.y);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(((int) (fTemp + 0.5)) << 4, 1920);
                }
            } else {
                if (inputSize.y > 1088) {
                    float fTemp = inputSize.y / (inputSize.x / 1088.0f);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(1088, ((int) (fTemp + 0.5)) << 4);
                } else {
                    float fTemp = inputSize.y * (1088 / inputSize.x);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(1088, ((int) (fTemp + 0.5)) << 4);
                }
            }
        }
    }

    public static Vector2 fitTo2160(Vector2 inputSize) {
        // Limits 2160 and 3840. 1920x1080 has exactly the limit ratio in float, so it takes the
        // height branch, and both sides double to 3840x2160.
        if ((inputSize.y / inputSize.x) == 1) {
            return new Vector2(2160, 2160);
        } else if (inputSize.x > inputSize.y) {

            if (inputSize.x / inputSize.y > 3840 / 2160.0f)/*原始视频比例大于3840/2160. */ {
                if (inputSize.x > 3840) {
                    float yTemp = inputSize.y / (inputSize.x / 3840.0f);
                    yTemp = yTemp / 16.0f;
                    int newHeight = ((int) (yTemp + 0.5)) << 4;
                    return new Vector2(3840, newHeight);
                } else {
                    float fTemp = inputSize.y * (3840.0f / inputSize.x);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(3840, ((int) (fTemp + 0.5)) << 4);
                }
            } else {
                if (inputSize.y > 2160) {
                    float fTemp = inputSize.x / (inputSize.y / 2160.0f);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(((int) (fTemp + 0.5)) << 4, 2160);
                } else {
                    float fTemp = inputSize.x * (2160.0f / inputSize.y);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(((int) (fTemp + 0.5)) << 4, 2160);
                }
            }
        } else {
            /*竖版视频*/
            if (inputSize.y / inputSize.x > 3840 / 2160.0f) /*原始视频比例大于类型的最大比例, 才需要调整重置.*/ {

                if (inputSize.y > 3840) {
                    float fTemp = inputSize.x / (inputSize.y / 3840.0f);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(((int) (fTemp + 0.5)) << 4, 3840);
                } else {
                    float fTemp = inputSize.x * (3840.0f / inputSize.y);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(((int) (fTemp + 0.5)) << 4, 3840);
                }
            } else {
                if (inputSize.y > 2160) {
                    float fTemp = inputSize.y / (inputSize.x / 2160.0f);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(2160, ((int) (fTemp + 0.5)) << 4);
                } else {
                    float fTemp = inputSize.y * (2160.0f / inputSize.x);
                    fTemp = fTemp / 16.0f;
                    return new Vector2(2160, ((int) (fTemp + 0.5)) << 4);
                }
            }
        }
    }


    /**
     * 1 MiB buffer. It overwrites the target. Failures are only printed, so callers get no result
     * to check.
     */
    public static void copyFileBuffered(String from, String to) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(from);
            FileOutputStream out = new FileOutputStream(to);
            byte[] buffer = new byte[1024 * 1024];
            int len = 0;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same rule as extractExtension; the type checks above rely on it.
     */
    public static String getFileExtension(String fileNameOrPath) {
        if (fileNameOrPath == null) {
            return "";
        }
        String result = "";
        int index = fileNameOrPath.lastIndexOf('.');
        if (index >= 0) {
            result = fileNameOrPath.substring(index + 1);
        } else {
            result = "";
        }
        return result;
    }

    /**
     * These report methods only log an error and change no state.
     */
    public static void reportVideoAuthFailed(){
        LSOLog.e("video edit module authorization failed.");
    }
    public static void reportAdvanceAuthFailed(){
        LSOLog.e("advance module authorization failed.");
    }
    public static void reportAexAuthFailed() {

        LSOLog.e("aex module authorization failed.");
    }

    public static void reportVLogAuthFailed(){
        LSOLog.e("v log module authorization failed.");
    }
    public static void reportBookPageAuthFailed(){
        LSOLog.e("book page module authorization failed.");
    }
    public static void reportOldPageAuthFailed(){
        LSOLog.e("old page module authorization failed.");
    }

    /**
     * Turns microseconds into whole seconds, takes half of them and clamps the result to 10..200:
     * 45 s gives 22, 5 s gives 10, and 1000 s gives 200.
     */
    public static int calcFrameCount(long durations) {
        int frameCount = 10; /*thumbnail count.*/
        int durationS = (int) ((durations / (1000 * 1000)));
        int maxCount = 200;
        frameCount = Math.min(Math.max((durationS / 2), frameCount), maxCount);
        return frameCount;
    }

    public static Bitmap extractFirstFrame(String src){
       MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(src); // videoPath 本地视频的路径

        // getFrameAtTime(long) uses the closest sync frame to time 0.
        Bitmap bitmap = media.getFrameAtTime(0); // 获取第一帧图片

        try {
            media.release(); // 释放
        } catch (Exception e) {
            LSOLog.e("extractFirstFrame release error", e);
        }

        return bitmap;
    }

    /**
     * Length of the cut part of a source. An end at or below the start, or past the duration,
     * means the end of the source.
     */
    public static long getCutDurationUs(long durationUs, long cutStartUs, long cutEndUs) {
        // A start outside (0, durationUs) becomes 0. With 10 s, a start of 2 s and an end of 5 s
        // the result is 3 s; an end of 0 instead gives 8 s.
        long start = cutStartUs > 0 && cutStartUs < durationUs ? cutStartUs : 0;
        long end = cutEndUs > start && cutEndUs < durationUs ? cutEndUs : durationUs;
        return end - start;
    }

    /**
     * One thumbnail per second, enough to index every whole second from startS to endS.
     */
    public static int getThumbnailCount(float startS, float endS) {
        // Both ends are truncated to whole seconds: 1.7 to 4.2 s gives 4 - 1 + 1 = 4. An end
        // before the start still gives 1.
        return Math.max(1, (int) endS - (int) startS + 1);
    }

    /**
     * 1 when the video can be decoded, 0 otherwise.
     */
    public static int getDecoderType(MediaSource source) {
        // A null source, one without video, or a null vPixelFmt all give 0.
        if (source != null && source.hasVideo() && source.vPixelFmt != null) {
            return 1;
        }
        return 0;
    }

    public static Bitmap decodeBitmap(String path) {
        if (path == null) {
            return null;
        }
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
        // both failure kinds come back as null.
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap copyBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        // getConfig() can be null for formats without a public config; those copies fall back to
        // ARGB_8888. The copy is mutable.
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        return bitmap.copy(config, true);
    }

    /**
     * Pixel read-back through a pixel buffer object is used from API 21 on.
     */
    public static boolean canUseHardwareCodec() {
        // API level 21 is Android 5.0; lower levels return false.
        return Build.VERSION.SDK_INT >= 21;
    }
}
