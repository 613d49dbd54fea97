package com.lansosdk.box;

import android.content.Context;

import java.io.File;

/**
 * The library's start: an app calls init(context) once before using anything else.
 */
public class LanSoEditorBox {

    public static final String TAG = "EditorBox";

    /**
     * This default is used only until init() or setTempFileDir() replaces it.
     */
    private static String tempFileDir = "/sdcard/lansongBox/";
    private static boolean loaded = false;

    /**
     * Loads the native engine, sets the temp folder to the app's cache folder, sets up logging
     * and reads the device's codec level, then checks the microphone in the background.
     */
    public static synchronized void init(Context context) {
        // The flag keeps repeated init() calls from loading the library twice; the rest of init()
        // runs on every call.
        if (!loaded) {
            System.loadLibrary("editorbox");
            loaded = true;
        }
        LSOLog.init();
        File cacheDir = context.getCacheDir();
        if (cacheDir != null) {
            setTempFileDir(cacheDir.getPath());
        }
        // This must follow setTempFileDir() so HardwareInfo gets the final folder, not the default
        // one.
        HardwareInfo.cachePath = tempFileDir;
        HardwareInfo.initCodecLevel(context);
        new Thread(new AudioRecordChecker()).start();
    }

    /**
     * Sets the folder for temporary files; it is created if missing.
     */
    public static void setTempFileDir(String dir) {
        // A null folder is ignored and the previous one is kept.
        if (dir == null) {
            return;
        }
        // The trailing separator lets callers append a file name directly.
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        File file = new File(dir);
        // A folder that can't be created is only logged; the path is still set.
        if (!file.exists() && !file.mkdirs()) {
            LSOLog.e("LanSoEditorBox cannot create temp dir: " + dir);
        }
        tempFileDir = dir;
    }

    public static String getTempFileDir() {
        return tempFileDir;
    }

    /**
     * Called by AudioRecordChecker when the microphone can't be opened or read.
     */
    static void onAudioRecordUnavailable() {
        LSOLog.e("audio record is unavailable. please check the RECORD_AUDIO permission.");
    }
}
