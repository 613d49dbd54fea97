package com.lansosdk.box;

import android.util.Base64;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * File helpers: existence, deletion, and unique paths for temporary and output files under the
 * folder that LanSoEditorBox.getTempFileDir() returns.
 */
public class FileUtils {

    /**
     * Set by HardwareInfo.initCodecLevel from the app's files folder.
     */
    public static String renderCacheDir = null;
    public static String videoCacheDir = null;

    /**
     * Shared by all threads; it keeps names unique within one process even when several are made
     * in the same second.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);

    public static boolean fileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Deletes a file; a missing file or a null path gives false.
     */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // A missing file gives false without calling delete.
        return file.exists() && file.delete();
    }

    /**
     * Both files exist and have the same length.
     */
    public static boolean equalSize(String path1, String path2) {
        if (!fileExist(path1) || !fileExist(path2)) {
            return false;
        }
        return new File(path1).length() == new File(path2).length();
    }

    public static void initCacheDirs() {
        makeDirs(renderCacheDir);
        makeDirs(videoCacheDir);
    }

    public static String getCacheDir() {
        // A set renderCacheDir wins, and its folder is made on every call in case it was removed.
        if (renderCacheDir != null) {
            makeDirs(renderCacheDir);
            return renderCacheDir;
        }
        return LanSoEditorBox.getTempFileDir();
    }

    private static void makeDirs(String dir) {
        if (dir != null) {
            File file = new File(dir);
            if (!file.exists() && !file.mkdirs()) {
                LSOLog.e("FileUtils mkdirs error: " + dir);
            }
        }
    }

    /**
     * A new unique path in the temp folder for intermediate data.
     */
    public static String createTempPath() {
        return createTempPath(LanSoEditorBox.getTempFileDir(), ".tmp");
    }

    /**
     * A new unique path in the temp folder; the suffix may be given with or without its dot.
     */
    public static String createTempPath(String suffix) {
        return createTempPath(LanSoEditorBox.getTempFileDir(), suffix);
    }

    public static String createTempPath(String dir, String suffix) {
        if (dir == null) {
            dir = LanSoEditorBox.getTempFileDir();
        }
        makeDirs(dir);
        // "mp4" and ".mp4" both become ".mp4"; a null or empty suffix gives a name with no suffix.
        if (suffix == null) {
            suffix = "";
        } else if (suffix.length() > 0 && !suffix.startsWith(".")) {
            suffix = "." + suffix;
        }
        // The name is the creation time to the second as yyMMddHHmmss, an underscore, the counter,
        // then the suffix.
        String name = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date()) + "_"
                + counter.incrementAndGet() + suffix;
        // A trailing separator on dir is not doubled.
        return dir.endsWith(File.separator) ? dir + name : dir + File.separator + name;
    }

    /**
     * A new unique .mp4 path in the temp folder.
     */
    public static String createVideoPath() {
        return createTempPath(".mp4");
    }

    /**
     * Makes the parent folder of a path; a null or empty path becomes a new .jpg temp path.
     */
    public static String prepareOutputPath(String path) {
        if (path == null || path.isEmpty()) {
            // A null or empty path gives a new temp path, so callers must use the returned value.
            return createTempPath(".jpg");
        }
        File parent = new File(path).getParentFile();
        if (parent != null) {
            makeDirs(parent.getPath());
        }
        return path;
    }

    /**
     * Copies length bytes from offset of the input, or everything after offset when length is
     * negative. Returns the number of bytes copied.
     */
    public static long copy(InputStream in, long offset, long length, OutputStream out) throws IOException {
        if (offset > 0) {
            long skipped = in.skip(offset);
            // A short skip copies nothing and returns 0.
            if (skipped < offset) {
                return 0;
            }
        }
        // Copies in chunks of 64 KiB (65,536 bytes).
        byte[] buffer = new byte[64 * 1024];
        long copied = 0;
        while (length < 0 || copied < length) {
            // Each read is capped at what is left: length 100,000 reads 65,536 and then 34,464.
            int want = length < 0 ? buffer.length : (int) Math.min(buffer.length, length - copied);
            int read = in.read(buffer, 0, want);
            // Input that ends early stops the copy, so the count may be less than length.
            if (read < 0) {
                break;
            }
            out.write(buffer, 0, read);
            copied += read;
        }
        return copied;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    public static String encodeToString(byte[] data) {
        if (data == null) {
            return null;
        }
        // NO_WRAP gives one line with no line breaks.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Appends one line to box_log.txt in the cache folder.
     */
    public static void writeLog(String message) {
        String dir = getCacheDir();
        FileWriter writer = null;
        try {
            // true appends to the file, which is made if missing.
            writer = new FileWriter(new File(dir, "box_log.txt"), true);
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + message + "\n");
        } catch (IOException e) {
            LSOLog.e("FileUtils writeLog error", e);
        } finally {
            // Closes even when the write failed; a null writer is skipped.
            closeQuietly(writer);
        }
    }
}
