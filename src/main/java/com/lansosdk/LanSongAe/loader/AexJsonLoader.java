/*
 * Entry points for loading aex templates, plus helpers for raw frame data. Json loading either
 * goes straight through the aex parser on the calling thread or through an AeJsonLoadTask on the
 * shared AsyncTask thread pool, whose result reaches an OnAexJsonLoadListener. The ProgressHandler
 * overloads only adapt to that listener. The pixel helpers are stateless loops over caller-owned
 * byte arrays and never allocate their output, so each destination must already be large enough
 * for the layout it receives; none checks bounds beyond what array access throws.
 */
package com.lansosdk.LanSongAe.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.JsonReader;

import com.lansosdk.aex.AexComposition;
import com.lansosdk.aex.ProgressHandler;
import com.lansosdk.aex.loader.AeJsonLoadTask;
import com.lansosdk.box.LSOLog;
import com.lansosdk.box.OnAexJsonLoadListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static com.lansosdk.box.FileUtils.closeQuietly;

/**
 * Loads aex template jsons (synchronously or on a background task), and converts frame pixels:
 * NV12 (Y plane, then interleaved U,V), NV21 (V,U), I420 (Y, U, V planes) and RGBA.
 * readFrame reads a frame from a handle of the native decoder.
 */
public final class AexJsonLoader {

    /**
     * No instances; every member is static.
     */
    private AexJsonLoader() {
    }

    public static AexComposition loadSync(String jsonPath) throws IOException {
        // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
        JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(jsonPath)));
        try {
            // Parse errors propagate as the parser throws them; the finally block still closes the
            // reader and, with it, the file stream.
            return com.lansosdk.aex.parser.AexCompositionParser.parse(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * Parses in the background; the listener is called on the main thread, with false and null
     * when the file is missing or not a template.
     */
    public static void loadFromPath(Context context, String jsonPath, OnAexJsonLoadListener listener) {
        try {
            // The FileInputStream is opened here, so only a missing or unopenable file is caught;
            // parse failures are reported by the background task.
            loadFromStream(context, new FileInputStream(jsonPath), listener);
        } catch (FileNotFoundException e) {
            LSOLog.e("aex json not found: " + jsonPath);
            // On this failure path the listener runs at once on the caller's thread, before the
            // method returns.
            listener.onLoadCompleted(false, null);
        }
    }

    public static void loadFromPath(Context context, String jsonPath, ProgressHandler handler) {
        loadFromPath(context, jsonPath, toLoadListener(handler));
    }

    public static void loadFromStream(Context context, InputStream stream, OnAexJsonLoadListener listener) {
        // THREAD_POOL_EXECUTOR lets several loads run in parallel instead of queuing on
        // AsyncTask's serial default executor.
        new AeJsonLoadTask(context, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new JsonReader(new InputStreamReader(stream)));
    }

    public static void loadFromStream(Context context, InputStream stream, ProgressHandler handler) {
        loadFromStream(context, stream, toLoadListener(handler));
    }

    private static OnAexJsonLoadListener toLoadListener(final ProgressHandler handler) {
        return new OnAexJsonLoadListener() {
            @Override
            public void onLoadCompleted(boolean isSuccess, AexComposition composition) {
                // The success flag is dropped; the handler sees only the composition, which is
                // null when loading failed.
                handler.onJsonLoaded(composition);
            }
        };
    }

    /**
     * Copies a raw resource to a file in the cache folder and returns its path, or null.
     */
    public static String copyResourceToFile(Context context, int resId) {
        // nanoTime in the name gives each call a new file, so repeated copies of one resource do
        // not overwrite each other and each stays in the cache folder.
        File file = new File(context.getCacheDir(), "res_" + resId + "_" + System.nanoTime());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getResources().openRawResource(resId);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read signals the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Any failure, including an unknown resource id, is logged and turned into null; the
            // finally block closes both streams either way.
            LSOLog.e("copyResourceToFile error: " + resId, e);
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Writes the pixels as they lie in memory (little-endian ints), so reading the file back
     * into a byte buffer gives the RGBA bytes of the frame.
     */
    public static void writePixels(String fileName, int[] pixels) {
        OutputStream out = null;
        try {
            // Four bytes per pixel, lowest byte first: the int 0x11223344 is written as 44 33 22
            // 11.
            ByteBuffer buffer = ByteBuffer.allocate(pixels.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            buffer.asIntBuffer().put(pixels);
            out = new BufferedOutputStream(new FileOutputStream(fileName));
            out.write(buffer.array());
        } catch (IOException e) {
            LSOLog.e("writePixels error: " + fileName, e);
        } finally {
            closeQuietly(out);
        }
    }

    public static boolean isFileSupported(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // Only checks that the path names a regular, non-empty file; its content is not examined.
        return file.isFile() && file.length() > 0;
    }

    /**
     * Reads the frame at ptsUs (-1: the next one) from a native decoder handle into out; returns
     * the frame's time in microseconds, or a negative value.
     */
    public static native long readFrame(long handle, long ptsUs, byte[] out);

    private static int clamp(int v) {
        // Keeps a converted component inside the byte range 0..255.
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    private static void rgbToYuv(int r, int g, int b, int[] yuv) {
        // Integer BT.601 conversion to studio range: white (255,255,255) gives Y =
        // ((220*255+128)>>8)+16 = 235 and U = V = 128, while black gives Y 16.
        yuv[0] = clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        yuv[1] = clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
        yuv[2] = clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
    }

    /**
     * NV12 to RGBA (BT.601, alpha 255).
     */
    public static void yuvToRgba(byte[] yuv, int yStride, byte[] rgba, int rgbaStride, int width, int height) {
        // The chroma plane follows the Y plane directly and uses the same stride, so for an even
        // height yuv must hold yStride*height*3/2 bytes and rgba must hold rgbaStride*height.
        int uvStart = yStride * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int y = (yuv[j * yStride + i] & 0xff) - 16;
                // Each 2x2 block shares one U,V pair: pixel (5,3) reads chroma row 1, with U at
                // byte 4 and V at byte 5 of that row.
                int uvIndex = uvStart + (j >> 1) * yStride + (i & ~1);
                int u = (yuv[uvIndex] & 0xff) - 128;
                int v = (yuv[uvIndex + 1] & 0xff) - 128;
                // A Y below 16 is clamped to 16 first. With Y 235 and U = V = 128, c is 298*219 =
                // 65262, and (65262+128)>>8 = 255 for each colour.
                int c = 298 * (y < 0 ? 0 : y);
                int o = j * rgbaStride + i * 4;
                rgba[o] = (byte) clamp((c + 409 * v + 128) >> 8);
                rgba[o + 1] = (byte) clamp((c - 100 * u - 208 * v + 128) >> 8);
                rgba[o + 2] = (byte) clamp((c + 516 * u + 128) >> 8);
                rgba[o + 3] = (byte) 255;
            }
        }
    }

    /**
     * RGBA to a Y plane and an interleaved chroma plane, U first (NV12) or V first (NV21).
     */
    private static void rgbaToSemiPlanar(byte[] rgba, int stride, int width, int height, byte[] yPlane,
                                         byte[] uvPlane, boolean vFirst) {
        // Scratch array reused for every pixel, so no array is allocated per pixel.
        int[] yuv = new int[3];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int o = j * stride + i * 4;
                rgbToYuv(rgba[o] & 0xff, rgba[o + 1] & 0xff, rgba[o + 2] & 0xff, yuv);
                // The Y plane is tightly packed with width as its stride, whatever the source
                // stride is.
                yPlane[j * width + i] = (byte) yuv[0];
                // Chroma is taken from the top-left pixel of each 2x2 block rather than averaged:
                // pixel (4,2) writes its pair at (2>>1)*width+4.
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int uv = (j >> 1) * width + i;
                    uvPlane[uv] = (byte) (vFirst ? yuv[2] : yuv[1]);
                    uvPlane[uv + 1] = (byte) (vFirst ? yuv[1] : yuv[2]);
                }
            }
        }
    }

    /**
     * Writes in NV12 order, U then V; for even sizes yPlane needs width*height bytes and uvPlane
     * needs width*height/2.
     */
    public static void rgbaToYuv(byte[] rgba, int stride, int width, int height, byte[] yPlane, byte[] uvPlane) {
        rgbaToSemiPlanar(rgba, stride, width, height, yPlane, uvPlane, false);
    }

    /**
     * Same as rgbaToYuv, but with V before U in each chroma pair.
     */
    public static void rgbaToNv21(byte[] rgba, int stride, int width, int height, byte[] yPlane, byte[] vuPlane) {
        rgbaToSemiPlanar(rgba, stride, width, height, yPlane, vuPlane, true);
    }

    public static void copyRgbaWithStride(byte[] src, int srcStride, byte[] dst, int dstStride, int width, int height) {
        for (int j = 0; j < height; j++) {
            // Only width*4 bytes per row are copied, so any padding past that in dst keeps its old
            // values.
            System.arraycopy(src, j * srcStride, dst, j * dstStride, width * 4);
        }
    }

    /**
     * Y rows are copied with their own strides. The output U and V planes use half of dstStride as
     * their stride and follow each other right after the Y plane.
     */
    public static void convertNv12ToI420(byte[] src, int srcStride, byte[] dst, int dstStride, int width, int height) {
        for (int j = 0; j < height; j++) {
            System.arraycopy(src, j * srcStride, dst, j * dstStride, width);
        }
        int cw = width / 2, ch = height / 2;
        int srcUv = srcStride * height;
        int dstU = dstStride * height;
        int dstV = dstU + (dstStride / 2) * ch;
        for (int j = 0; j < ch; j++) {
            for (int i = 0; i < cw; i++) {
                // Example for a 4x2 frame with both strides 4: U goes to dst[8] and dst[9] from
                // src[8] and src[10], and V goes to dst[10] and dst[11] from src[9] and src[11].
                dst[dstU + j * (dstStride / 2) + i] = src[srcUv + j * srcStride + 2 * i];
                dst[dstV + j * (dstStride / 2) + i] = src[srcUv + j * srcStride + 2 * i + 1];
            }
        }
    }

    public static void convertI420ToNv12(byte[] src, int srcStride, byte[] dst, int dstStride, int width, int height) {
        for (int j = 0; j < height; j++) {
            System.arraycopy(src, j * srcStride, dst, j * dstStride, width);
        }
        int cw = width / 2, ch = height / 2;
        int srcU = srcStride * height;
        // The input U and V planes use half of srcStride and lie back to back after the Y plane,
        // which is the layout convertNv12ToI420 writes.
        int srcV = srcU + (srcStride / 2) * ch;
        int dstUv = dstStride * height;
        for (int j = 0; j < ch; j++) {
            for (int i = 0; i < cw; i++) {
                // U lands on the even byte and V on the following odd byte of each interleaved
                // row.
                dst[dstUv + j * dstStride + 2 * i] = src[srcU + j * (srcStride / 2) + i];
                dst[dstUv + j * dstStride + 2 * i + 1] = src[srcV + j * (srcStride / 2) + i];
            }
        }
    }

    /**
     * Maps each I420 plane through (i, j) -> source position; degrees is 90, 180 or 270.
     */
    private static void rotatePlanes(byte[] src, byte[] dst, int width, int height, int degrees) {
        // Planes are tightly packed in both buffers, and dst must be a separate array of the same
        // size. A rotated plane has the same area, so both offsets advance by w*h.
        int offSrc = 0, offDst = 0;
        for (int plane = 0; plane < 3; plane++) {
            int w = plane == 0 ? width : width / 2;
            int h = plane == 0 ? height : height / 2;
            // Output row length: a 90 or 270 degree turn swaps width and height.
            int dw = degrees == 180 ? w : h;
            for (int j = 0; j < h; j++) {
                for (int i = 0; i < w; i++) {
                    int di, dj;
                    if (degrees == 90) {
                        // A 90 degree turn is clockwise: in a 4x2 plane, source (0,0) goes to
                        // column 1 of row 0, and source (3,1) goes to index 3*2+0 = 6.
                        di = h - 1 - j;
                        dj = i;
                    } else if (degrees == 180) {
                        di = w - 1 - i;
                        dj = h - 1 - j;
                    } else {
                        di = j;
                        // A 270 degree turn is counter-clockwise: source (0,0) goes to row w-1,
                        // column 0.
                        dj = w - 1 - i;
                    }
                    dst[offDst + dj * dw + di] = src[offSrc + j * w + i];
                }
            }
            offSrc += w * h;
            offDst += w * h;
        }
    }

    public static void rotate90(byte[] src, byte[] dst, int width, int height) {
        rotatePlanes(src, dst, width, height, 90);
    }

    public static void rotate180(byte[] src, byte[] dst, int width, int height) {
        rotatePlanes(src, dst, width, height, 180);
    }

    public static void rotate270(byte[] src, byte[] dst, int width, int height) {
        rotatePlanes(src, dst, width, height, 270);
    }

    /**
     * Cuts the rectangle (x, y, cropWidth, cropHeight) out of an I420 frame.
     */
    public static void crop(byte[] src, byte[] dst, int width, int height, int x, int y, int cropWidth, int cropHeight) {
        int offSrc = 0, offDst = 0;
        for (int plane = 0; plane < 3; plane++) {
            int div = plane == 0 ? 1 : 2;
            // Chroma planes use halved values, so with x 10 and y 4 the chroma copy starts at row
            // 2, column 5 of each chroma plane.
            int w = width / div, h = height / div, cw = cropWidth / div, ch = cropHeight / div;
            for (int j = 0; j < ch; j++) {
                // Source rows use the full frame width as stride, and the output planes are packed
                // at the crop width.
                System.arraycopy(src, offSrc + (y / div + j) * w + x / div, dst, offDst + j * cw, cw);
            }
            offSrc += w * h;
            offDst += cw * ch;
        }
    }

    /**
     * Scales an I420 frame to outWidth x outHeight, nearest sample.
     */
    public static void scale(byte[] src, byte[] dst, int width, int height, int outWidth, int outHeight) {
        int offSrc = 0, offDst = 0;
        for (int plane = 0; plane < 3; plane++) {
            int div = plane == 0 ? 1 : 2;
            int w = width / div, h = height / div, ow = outWidth / div, oh = outHeight / div;
            for (int j = 0; j < oh; j++) {
                // Nearest sample by integer ratio: scaling a 4-wide row to 2 reads source columns
                // 0 and 2. The product is formed before dividing, so the ratio is not rounded down
                // to 0.
                int sj = j * h / oh;
                for (int i = 0; i < ow; i++) {
                    dst[offDst + j * ow + i] = src[offSrc + sj * w + i * w / ow];
                }
            }
            offSrc += w * h;
            offDst += ow * oh;
        }
    }
}
