/*
 * Extracts a fixed number of thumbnails from a video file through a ThumbnailExtractor and hands
 * the result to the given Activity's UI thread. start prepares a MediaSource and, only if that
 * succeeds, starts the extractor, whose frames go to a ThumbnailCollector that holds this object.
 * release stops the extractor and drops the activity and listener, so runResultOnUiThread posts
 * nothing after it.
 */
package com.lansosdk.box;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 获取指定个数的缩略图。<br>
 */
public class LSOGetThumbnailCount {

    Activity activity;

    private String filePath;
    private MediaSource mediaSource;
    private ThumbnailExtractor extractor;
    private AtomicBoolean running = new AtomicBoolean(false);

    OnGetThumbnailCountListener listener;
    List<Bitmap> thumbnails;

    /**
     * Defaults to 10, but the constructor always overwrites it with thumbCount.
     */
    int thumbnailCount = 10;

    /**
     * The constructor
     *
     * @param activity       Page;
     * @param inputVideoPath File video path;
     * @param thumbCount     Total thumbnail number;
     */
    public LSOGetThumbnailCount(Activity activity, String inputVideoPath, int thumbCount) {
        thumbnails = new ArrayList<Bitmap>();

        this.activity = activity;
        this.filePath = inputVideoPath;
        this.thumbnailCount = thumbCount;
    }

    /**
     * 设置事件监听器
     *
     * @param listener event listener
     */
    public void setOnGetThumbnailCountListener(OnGetThumbnailCountListener listener) {
        this.listener = listener;
    }

    public boolean start() {

        mediaSource = new MediaSource(filePath);
        // When prepare fails, returns false without creating an extractor. Calling start again
        // builds a new MediaSource and a new extractor.
        if (mediaSource.prepare()) {
            extractor = new ThumbnailExtractor(mediaSource.filePath);
            extractor.setFrameListener(new ThumbnailCollector(this));
            running.set(true);
            extractor.start();
            return true;
        } else {
            return false;
        }
    }

    /**
     * release the resources when you wanna stop
     */
    public void release() {
        running.set(false);
        activity = null;
        listener = null;

        if (extractor != null) {
            extractor.stop();
        }

    }

    /**
     * Does nothing if release has already set activity to null.
     */
    static void runResultOnUiThread(LSOGetThumbnailCount count) {
        // Reads activity once into a local, so a concurrent release that nulls the field cannot
        // strike between the null check and the call.
        Activity act = count.activity;
        if (act != null) {
            act.runOnUiThread(new ThumbnailCompleteTask(count));
        }
    }
}
