/*
 * Opens a GIF file, or an Android resource copied to a file, reads its size and frame rate through
 * MediaSource, and starts a GifFrameCache that decodes frames in the background. readFrame maps
 * any layer time into one loop of the GIF before reading, so a layer can show it endlessly.
 * release stops the cache and deletes the copied resource file.
 */
package com.lansosdk.box;

import android.content.Context;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * GIF的素材, 因为GIF是循环播放的, 为此需要在内部处理循环.
 */
public class LSOGifAsset extends LSOAsset {

    protected String path;

    private GifFrameCache gifReader;
    private int width, height;
    private long durationUs;
    private long frameDurationUs;
    private MediaSource decoder;
    private AtomicBoolean released = new AtomicBoolean(false);
    /**
     * Set only by the resource constructor; it is the file the resource was copied to.
     */
    private String assetPath;

    /**
     * 构造函数
     *
     * @param videoPath gif文件路径
     * @throws Exception error
     */
    public LSOGifAsset(final String videoPath) throws Exception {
        super();
        this.path = videoPath;
        // A file that MediaSource cannot prepare makes the constructor throw.
        if (!open(videoPath)) {
            throw new Exception("this Gif asset is error. videoPath is :" + videoPath);
        }
    }

    /**
     * 从资源文件中读取GIF, 传递的是R文件中的索引,而非完整的路径.
     *
     * @param context androidContext
     * @param gifId   R文件中对gif资源的索引.
     * @throws Exception error
     */
    public LSOGifAsset(Context context, int gifId) throws Exception {
        super();

        // The resource is first copied to a file, and that file path is opened like any other.
        assetPath = AexJsonLoader.copyResourceToFile(context, gifId);
        this.path = assetPath;
        if (!open(assetPath) ){
            throw new Exception("this Gif asset is error. resId is :" + gifId);
        }
    }

    private boolean open(String videoPath) {
        decoder = new MediaSource(videoPath);
        boolean ret = decoder.prepare();
        if (ret) {
            width = decoder.getWidth();
            height = decoder.getHeight();
            // Frame duration in microseconds from the frame rate, e.g. 10 fps gives 100,000.
            frameDurationUs = (long) (1000000.0f / decoder.vFrameRate);
            // Total duration comes from TimeUtil rather than from MediaSource.
            durationUs = TimeUtil.getGifDurationUs(videoPath);
            gifReader = new GifFrameCache(videoPath, width, height, frameDurationUs);
            // Background decoding starts as soon as the asset is opened.
            gifReader.start();
        }
        return ret;
    }

    /**
     * 获取GIF的宽度
     */
    public int getWidth() {
        return width;
    }

    /**
     * 获取GIF的高度
     */
    public int getHeight() {
        return height;
    }

    protected final synchronized boolean readFrame(long pts, byte[] outBuf) {
        // 超出一次循环的时长时, 折回到循环内的时间
        while (pts > gifReader.getLastPtsUs()) {
            pts -= gifReader.getLastPtsUs();
        }
        return gifReader.readFrameAt(outBuf, pts);
    }

    public long getDurationUs() {
        return durationUs;
    }

    @Override
    public void release() {
        super.release();
        // The released flag makes a repeated call return early.
        if (released.get()) {
            return;
        }
        super.release();
        if (gifReader != null) {
            gifReader.stopDecoding();
            gifReader = null;
        }
        released.set(true);
        FileUtils.deleteFile(assetPath);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases the asset when it is collected without an explicit release call.
        release();
        FileUtils.deleteFile(assetPath);
    }
}
