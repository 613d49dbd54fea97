/*
 * Plays a VideoAsset as one layer through a ConcatReader built in the constructor, which supplies
 * size, duration, audio and frames, and most setters forward to it while it exists. initTransform
 * prepares the reader and releases any thread blocked in canProcessOnGpu. Each applyTransform
 * reads the frame for the layer-relative time into a byte buffer and uploads it through a lazily
 * created render target. Cut range, speed and reverse each notify listeners of a duration change,
 * and the thumbnail methods build bitmap strips from the VideoAsset sized to the display time.
 * releaseResources drops the reader and removes the source path from AssetCache.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 多段视频拼接图层, 由{@link VideoAsset}提供拼接后的多个视频.
 */
 public class LSOConcatVideoLayer extends LSOLayer {
    /**
     * Guards the prepared handshake: initTransform sets the flag and notifies, canProcessOnGpu
     * waits on it.
     */
    private Object lock = new Object();
    private volatile boolean prepared = false;
    private VideoAsset composition;
    private ConcatReader reader;
    /**
     * The render target, frame buffer and rotation are created together on the first
     * applyTransform, because the texture size comes from the reader.
     */
    private LazyYuvRenderTarget renderer = null;
    private int rotation;
    private byte[] frameBuffer = null;
    private String sourcePath;

    private float audioVolume = 1.0f;
    private boolean paused = false;
    private List<Bitmap> thumbnails = new ArrayList<Bitmap>();
    /**
     * The thumbnailDurationUs value the cached thumbnails were built for; a different value forces
     * a rebuild.
     */
    private long thumbnailsTimeUs = 0;

    private List<Bitmap> thumbnailsByCount = null;
    /**
     * False until the first frame has been rendered; its negation is passed to readFrame as the
     * third argument.
     */
    private AtomicBoolean frameUploaded = new AtomicBoolean(false);

    public LSOConcatVideoLayer(VideoAsset con) {
        super(1, null);
        reader = new ConcatReader(con);
        composition = con;
        sourcePath = con.videoPath;
        // The reader must exist before this call, because width, height and duration are read from
        // it.
        setOriginalSource(con.videoPath, reader.getWidth(), reader.getHeight(), reader.getDurationUs());
        // Display duration starts as the full length; cut range and speed replace it later.
        displayDurationUs = reader.getDurationUs();
    }
    @Override
    protected final int initTransform() {
        super.initTransform();
        setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
        reader.prepare();
        // The flag is set and notified inside the lock so a thread waiting in canProcessOnGpu sees
        // it after reader.prepare has finished.
        synchronized (lock) {
            prepared = true;
            lock.notify();
        }
        return 0;
    }

    /**
     * 设置这个图层的tag.
     * 设置后,会把其传递给音频播放器
     * @param tag 标签
     */
    @Override
    public void setTag(String tag){
        this.tag = tag;
        if(reader!=null){
            reader.setTag(tag);
        }
    }

    @Override
    protected final boolean canProcessOnGpu() {
        synchronized (lock) {
            // Waits in 500 ms slices and ignores interrupts, so it returns only after
            // initTransform has run, and the result is then true.
            while (!prepared) {
                try {
                    lock.wait(500);
                } catch (InterruptedException e) {
                }
            }
        }
        return prepared;
    }
    protected final VideoAsset getComposition() {
        return composition;
    }

    @Override
    public final void rewind() {
        super.rewind();
        if (reader != null) {
            reader.stop();
        }
    }

    @Override
    public void setAudioVolume(float volume) {
        // A volume above 5.0 is only logged; it is still stored and passed to the reader.
        if (volume > 5.0f) {
            LSOLog.e("setAudioVolume error. audio volume max value is 5.0f");
        }
        audioVolume = volume;
        if (reader != null) {
            reader.setVolume(volume);
        }
    }

    @Override
    public float getAudioVolume() {
        return audioVolume;
    }

    @Override
    protected final void setForceRender(boolean suspended) {
        super.setForceRender(suspended);
        if (reader != null) {
            // The force-render flag mutes or unmutes the reader's audio.
            reader.setMuted(suspended);
        }
    }

    @Override
    protected final void onAttach() {
        // onAttach sets paused and starts reader playback; onDetach clears paused and pauses the
        // reader.
        paused = true;
        if (reader != null) {
            reader.play();
        }
    }

    @Override
    protected final void onDetach() {
        paused = false;
        if (reader != null) {
            reader.pause();
        }
    }

    @Override
    protected final void applyTransform() {
        if (renderer == null) {
            int width = reader.getTextureWidth();
            int height = reader.getTextureHeight();
            renderer = new LazyYuvRenderTarget(assetWidth, assetHeight, width, height);
            // The buffer holds width*height*3/2 bytes, for example 1280x720 gives 1,382,400 bytes.
            frameBuffer = TimeUtil.allocBytes(width * height * 3 / 2);
            rotation = reader.getRotation();
            // The buffer is filled before any frame is read, so it has defined content before the
            // first successful read.
            TimeUtil.fillChromaGray(frameBuffer, width, height);
            frameUploaded.set(false);
        }
        // Time measured from the layer's start inside the composition.
        long pts = currentTimeUs - getStartTimeOfComp();

        // The texture is updated only when readFrame returns true; otherwise the previous texture
        // stays in use.
        if (reader.readFrame(pts, frameBuffer, (frameUploaded.get()==false ))) {
            // The reader's rotation is passed as 360 minus its value, so 90 becomes 270.
            renderer.feedFrame(frameBuffer, 360-rotation, false, true);
            renderer.render();
            int tid = renderer.getTextureId();
            updateRenderState(tid);
            frameUploaded.set(true);
        }
        super.applyTransform();
    }

    @Override
    public void setCropRect(LSORect rect) {
        if (reader != null) {
            // Float rect values are truncated to ints; the call does nothing once the reader has
            // been released.
            reader.setCrop((int) rect.x, (int) rect.y, (int) rect.width, (int) rect.height);
        }
    }

    /**
     * 按显示时长返回缩略图列表; 列表被标记失效或显示时长变化时重新生成.
     * 每秒对应192像素宽度, 总宽度偏差过大时打印错误.
     */
    @Override
    public List<Bitmap> getDisplayThumbnailList() {
        // Rebuilds when the list is flagged for update or when thumbnailDurationUs changed since
        // the last build.
        if (needsUpdateFlag.get() || thumbnailsTimeUs != thumbnailDurationUs) {
            thumbnails.clear();
            this.getThumbnailList(thumbnailDurationUs);
            needsUpdateFlag.set(false);
            thumbnailsTimeUs = thumbnailDurationUs;
        }
        int realWidth = 0;
        for (Bitmap bitmap : thumbnails) {
            realWidth += bitmap.getWidth();
        }
        // Expected strip width is 192 px per second, e.g. 3.5 s gives 672 px; a gap of 3.84 px (2%
        // of one thumbnail) or more is logged, and the list is still returned.
        int wantWidth = (int) (thumbnailDurationUs / 1000000.0f * 192.0f);
        if (Math.abs(wantWidth - realWidth) >= 3.84f) {
            LSOLog.e("getDisplayThumbnailList error:" + wantWidth + " real Width:" + realWidth + " Failed!");
        }
        return thumbnails;
    }

    /**
     * 按给定时长生成缩略图列表, 不足一整张的部分, 按比例截取最后一张.
     *
     * @param timeUs 时长
     */
    public void getThumbnailList(long timeUs) {
        if (composition != null && reader != null) {
            thumbnails.clear();
            long cutStartTime=reader.getCutStartTimeUs();
            long cutEndTime=reader.getCutEndTimeUs();

            // Start time shifts by the difference between display and thumbnail durations, e.g.
            // cut start 1 s, display 10 s, thumbnail 8 s gives 3 s.
            long displayStartTime=cutStartTime+(displayDurationUs-thumbnailDurationUs);

            // Whole seconds give the thumbnail count, e.g. 3.5 s gives 3; the fraction 0.5 is
            // above 0.02, so one more is requested, making 4.
            int  iw=(int)(timeUs/1000000.0f);
            float total_about_percent = (int) ((timeUs/1000000.0f)*100) % 100 / 100.0f;
            if(total_about_percent > 0.02f){
                iw++;
            }

            List<Bitmap> list=null;
            // Reversed layers take thumbnails from the reversed sequence over the same time range.
            if(isVideoReverse()) {
                list=composition.getReverseThumbnails(iw,displayStartTime,cutEndTime);
            }else{
                list=composition.getThumbnails(iw,displayStartTime,cutEndTime);
            }
            // A null result leaves the list empty, because it was cleared above.
            if(list==null){
                return ;
            }else if(list.size()==1){
                Bitmap bitmap=list.get(0);
                if(total_about_percent > 0.02f){
                    // A single thumbnail is cut down to the fractional width, e.g. 0.5 of a 192 px
                    // bitmap gives 96 px.
                    bitmap=TimeUtil.cropBitmap(bitmap, (int) (bitmap.getWidth() * total_about_percent), bitmap.getHeight());
                    thumbnails.add(bitmap);
                }else{
                    thumbnails.add(bitmap);
                }
            }else{
                // With a fraction, all thumbnails but the last are kept whole and the last is
                // cropped to the fractional width.
                if(total_about_percent > 0.02f){
                    for(int i=0;i<list.size()-1;i++){
                        thumbnails.add(list.get(i));
                    }
                    Bitmap bt = list.get(list.size()-1);
                    float per = total_about_percent;
                    int x = (int) (per * bt.getWidth());
                    Bitmap bmp_child = TimeUtil.cropBitmap(bt, x, bt.getHeight());
                    thumbnails.add(bmp_child);
                }else{
                    for(int i=0;i<list.size();i++){
                        thumbnails.add(list.get(i));
                    }
                }
            }
        }
    }

    /**
     * 获取指定数量的缩略图.
     *
     * @param count 数量
     */
    @Override
    public List<Bitmap> getThumbnailListWithCount(int count) {
        // Created on first use.
        if (thumbnailsByCount == null) {
            thumbnailsByCount = new ArrayList<Bitmap>();
        }
        // Fetches again whenever the size of the by-count list differs from count. Otherwise
        // the previous by-count result is returned.
        if (composition!=null && thumbnailsByCount.size() != count) {
            thumbnailsByCount.clear();
            // The list is replaced by the VideoAsset's result, chosen by count and reverse flag,
            // so a later call with the same count returns it unchanged.
            thumbnailsByCount = composition.getThumbnails(count,isVideoReverse());
        }
        return thumbnailsByCount;
    }

    @Override
    protected final String getSourcePathInternal() {
        if (reader != null) {
            return reader.getPath();
        }
        return null;
    }

    @Override
    public void setCutDurationUs(long startTimeus, long endTimeus) {
        // End must be greater than start; otherwise the call only logs, and nothing happens while
        // the reader is null.
        if (endTimeus > startTimeus) {
            if (reader != null) {
                super.setCutDurationUs(startTimeus, endTimeus);
                reader.setCutDuration(startTimeus, endTimeus);
                // Display duration is taken back from the reader, e.g. a cut of 2 s to 7 s gives 5
                // s; speed is not applied here.
                displayDurationUs = reader.getCutEndTimeUs()-reader.getCutStartTimeUs();
                notifyDurationChanged();
            }
        } else {
            LSOLog.e("setCutDurationUs  error  start us: " + startTimeus + " end us:" + endTimeus);
        }
    }

    @Override
    public long getCutStartTimeUs() {
        if (reader != null) {
            return reader.getCutStartTimeUs();
        } else {
            return super.getCutStartTimeUs();
        }
    }

    @Override
    public long getCutEndTimeUs() {
        if (reader != null) {
            return reader.getCutEndTimeUs();
        } else {
            return super.getCutEndTimeUs();
        }
    }

    /**
     * 设置播放的倍速
     *
     * @param playSpeed 播放倍速度, 范围是0.01倍--- 10.0倍.
     */
    @Override
    public void setVideoSpeed(float playSpeed) {
        // Speed cannot change until the VideoAsset reports its compression finished.
        if(composition !=null && composition.isCompressFinished()==false){
            LSOLog.e("video layer set video speed error. video compress not finish.");
            return ;
        }
        if (playSpeed >= 0.01f && playSpeed <= 10.0f) {
            super.setVideoSpeed(playSpeed);
            if (reader != null) {
                reader.setSpeed(playSpeed);
                // Display duration is the cut length divided by speed, e.g. 10 s at 2.0 gives 5 s.
                displayDurationUs = (long) ((getCutEndTimeUs() - getCutStartTimeUs()) / playSpeed);
                notifyDurationChanged();
            }
        } else {
            LSOLog.e("VideoLayer  set play speed error. range is 0.1---100.0f");
        }
    }

    @Override
    public float getVideoSpeed() {
        if (reader != null) {
            // Returns 1 once the reader has been released.
            return reader.speed;
        } else {
            return 1;
        }
    }

    public void setVideoReverse(boolean isReverse) {
        // The superclass is switched asynchronously with no callback, the reader is switched
        // directly, and listeners are notified in either case.
        super.setVideoReverseAsync(isReverse, null);
        if(reader!=null){
            reader.setReverse(isReverse);
        }
        notifyDurationChanged();
    }

    @Override
    public boolean isVideoReverse() {
        // Reports false once the reader has been released.
        if(reader!=null && reader.reversed.get()){
            return true;
        }else{
            return false;
        }
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        if (reader != null) {
            // After this, setters that check the reader do nothing and the cut getters fall back
            // to the superclass values.
            reader.release();
            reader = null;
        }
        composition = null;
        AssetCache.getInstance().remove(sourcePath);
    }

}
