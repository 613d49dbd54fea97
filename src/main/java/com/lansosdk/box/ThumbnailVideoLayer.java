/*
 * Plays a video source as a composition layer through a MediaClip, with cutting, speed, volume,
 * reversing, cropping and a strip of timeline thumbnails. Reversing is requested by
 * setVideoReverseAsync and carried out later in onPrepare, which decodes the frames with a
 * FrameDecoder if they are not already decoded while ReverseListener reports progress;
 * reverseState carries the request between these calls. Each applyTransform seeks the clip to the
 * composition time, passes the frame through a crop renderer when a crop is set, and hands it to
 * the base layer. Thumbnails come from decoded frames via ensureColorFilter or, asynchronously,
 * through ThumbnailListener, which updates the width fields here.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 视频图层. 是一个绘制GPU视频帧的图层. 继承自LSOLayer.<br>
 */
public final class ThumbnailVideoLayer extends LSOLayer {

    /**
     * 设置的视频资源
     */
    public VideoMeta source;

    /**
     * ready is raised once by initTransform under this lock; canProcessOnGpu waits on the lock
     * until then.
     */
    private Object lock = new Object();
    private volatile boolean ready = false;

    /**
     * 当前任务执行中的反转状态变量.
     */
    AtomicInteger reverseState = new AtomicInteger(0);
    /**
     * reverseState is 1 after setVideoReverseAsync requests work, 2 while onPrepare decodes in
     * reverse and 0 otherwise; ReverseListener stops decoding once it leaves 2. reverse holds the
     * requested direction.
     */
    private boolean reverse = false;

    /**
     * True between onAttach and onDetach; onTimeChanged resumes the clip only while it is set.
     */
    private boolean playing = false;

    private List<Bitmap> thumbnails = new ArrayList<Bitmap>();

    /**
     * 上次获取缩略图时的时间长度.
     */
    private long lastThumbTimeUs = 0;
    /**
     * These four are package-visible so ThumbnailListener can update them during an asynchronous
     * thumbnail request.
     */
    float thumbFraction = 0;
    int thumbCount = 0;
    int thumbCounter = 0;
    int accumulatedWidth = 0;

    /**
     * Created on the first asynchronous request and reused, so repeated requests add the same
     * listener to the source.
     */
    private FrameListener4 thumbListener = null;

    /**
     * displayFrame is the frame after cropping; lastTimeUs and lastValid let applyTransform skip
     * seeking when the time is unchanged and a frame was found.
     */
    private int displayFrame = -1;
    private long lastTimeUs = -1;

    private boolean lastValid = false;

    /**
     * Crop rectangle in source pixels; it starts as the whole frame.
     */
    private int cropX, cropY;
    private int cropWidth, cropHeight;

    private MediaClip schedule;

    /**
     * cropFilter exists only while the crop differs from the full frame; frameIndex keeps the last
     * frame the clip returned, so a failed seek reuses it.
     */
    private TransformRenderer cropFilter = null;
    private int frameIndex = -1;

    /**
     * 构造函数.
     *
     * @param holder      操作holder.
     * @param layerType   图层类型.
     * @param surfaceContext 上下文.
     */
    public ThumbnailVideoLayer(VideoMeta holder, int layerType, Context surfaceContext) {
        super(layerType, surfaceContext);
        source = holder;

        int width = source.getWidth();
        int height = source.getHeight();

        schedule = new MediaClip(holder);

        setOriginalSource(source.getPath(), width, height, source.getDurationUs());
        // Display duration starts as the full source length; cutting and speed changes recompute
        // it.
        displayDurationUs = source.getDurationUs();

        cropWidth = width;
        cropHeight = height;
    }

    @Override
    protected final int initTransform() {
        super.initTransform();

        // 视频图层: 默认缩放类型是VIDEO_SCALE_TYPE.
        setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
        // The clip is prepared before ready is raised, so a thread released from canProcessOnGpu
        // finds it prepared.
        schedule.prepare();

        synchronized (lock) {
            ready = true;
            lock.notify();
        }
        return 0;
    }

    @Override
    protected final boolean canProcessOnGpu() {

        synchronized (lock) {
            // Loops with 500 ms waits instead of giving up and ignores interrupts, so it returns
            // only after initTransform and then always returns true.
            while (ready == false) {
                try {
                    lock.wait(500);
                } catch (InterruptedException e) {
                }
            }
        }
        return ready;
    }

    /**
     * @param startTimeUs 设置开始裁剪的时间.
     * @param endTimeUs   结束裁剪的时间.
     */
    @Override
    public final void setCutDurationUs(long startTimeUs, long endTimeUs) {
        long endUs = endTimeUs;
        // The end is clamped to the source length, e.g. 0 to 12 s on a 10 s video becomes 0 to 10
        // s.
        if (endTimeUs > originalDurationUs) {
            endUs = originalDurationUs;
        }
        if (endUs > startTimeUs && startTimeUs >= 0) {
            if (schedule != null) {
                super.setCutDurationUs(startTimeUs, endUs);
                schedule.setRange(startTimeUs, endUs);

                // The gap between display and thumbnail durations survives the cut: display 10 s
                // and thumbnail 8 s, cut to 6 s, give thumbnail 4 s. ensureColorFilter uses the
                // same gap to offset the thumbnail start.
                long totalTime = displayDurationUs - thumbnailDurationUs;
                displayDurationUs = schedule.getEndUs() - schedule.getStartUs();
                thumbnailDurationUs = displayDurationUs - totalTime;

                // Cached thumbnails are dropped and flagged for resampling.
                thumbnails.clear();
                needsUpdateFlag.set(true);
                notifyDurationChanged();
            }
        } else {
            LSOLog.e("setCutDurationUs  error  start us: " + startTimeUs + " end us:" + endTimeUs);
        }
    }

    @Override
    protected final boolean onTimeChanged(long timeUs) {
        boolean changed = super.onTimeChanged(timeUs);
        if (schedule != null) {
            if (playing) { schedule.resume(); } else { schedule.suspend(); }
        }

        return changed;
    }

    @Override
    protected final String getSourcePathInternal() {
        if (schedule != null) {
            // Null once releaseResources has cleared the clip.
            return schedule.getAudioPath();
        }

        return null;
    }

    @Override
    protected final void onPrepare(EglCore sharedContext) {

        // Works only when a request is pending; the state goes back to 0 at the end.
        if (reverseState.get() == 1) {

            // If the frames are already decoded, the clip direction is simply switched and success
            // is posted at once.
            if (source.isDataReady()) {
                postCompletedWithResult(true);
                if (schedule != null) {
                    schedule.setReverse(reverse);
                }

                // Clearing lastValid makes the next applyTransform seek again even at the same
                // time.
                lastValid = false;
                notifyDurationChanged();
            } else {

                // Without decoded frames only a reverse request does any work; a forward request
                // just resets the state.
                if (reverse) {
                    // State 2 keeps ReverseListener returning true, so decoding runs until the
                    // state changes.
                    reverseState.set(2);

                    final EglCore context = sharedContext;

                    // Slice tasks are paused during the blocking decode and resumed after it,
                    // whether or not decode throws.
                    SliceTaskScheduler.getInstance().pauseAll();

                    final FrameDecoder decoder = new FrameDecoder(source.source);

                    decoder.setProgressListener(new ReverseListener(ThumbnailVideoLayer.this));

                    try {
                        decoder.compressSlice(context);

                        // Success is posted only if the state is still 2 after decoding; the
                        // decoded bitmaps then become the source's frames, each with time 0, and
                        // the clip switches to reverse.
                        postCompletedWithResult(reverseState.get() == 2);
                        if (reverseState.get() == 2) {

                            List<FrameData2> list = new ArrayList<FrameData2>();
                            for (Bitmap bitmap : decoder.getBitmaps()) {
                                list.add(new FrameData2(bitmap, 0));
                            }
                            source.setFrames(list);
                            source.setDecoder(decoder);

                            if (schedule != null) {
                                schedule.setReverse(true);
                            }
                            notifyDurationChanged();
                            lastValid = false;
                        }
                    } catch (Exception e) {
                        LSOLog.e(" reverse event is error." + e);
                        postCompletedWithResult(false);
                    } finally {
                        SliceTaskScheduler.getInstance().resumeAll();
                    }
                }
            }
            reverseState.set(0);
        }
    }

    /**
     * 视频图层: 重写执行滤镜的函数.
     */
    @Override
    protected final void drawFilters() {
        super.drawFilters();
        if (schedule != null) {
            schedule.onStop();
        }
    }

    @Override
    public final void setVideoReverseAsync(boolean reverse, OnVideoReverseListener listener) {

        // A reverse request is ignored when the clip is already reversed; the listener is replaced
        // only for reverse requests.
        if (reverse && schedule != null && schedule.reverse.get()) {
            return;
        }

        if (reverse)
            setReverseListener(listener);

        this.reverse = reverse;
        // Only records the request; onPrepare performs it.
        reverseState.set(1);
    }

    /**
     * 判断当前是否是倒放.
     * @return 是否倒放状态, true表示是, false表示非倒放状态.
     */
    @Override
    public final boolean isVideoReverse() {
        // Reads the clip's flag, so it turns true only after onPrepare switches direction, not
        // when reversing is requested.
        if (schedule != null && schedule.reverse.get()) {
            return true;
        }

        return false;
    }

    @Override
    public final void setVideoSpeed(float speed) {
        // Speeds outside 0.1 to 10.0 are rejected, and so is NaN because it fails both
        // comparisons.
        if (!(speed >= 0.1f && speed <= 10.0f)) {
            LSOLog.e("VideoLayer  set play speed error. range is 0.1---100.0f");
            return;
        }
        super.setVideoSpeed(speed);
        if (schedule != null) {
            schedule.setSpeed(speed);
        }

        // Display duration is the cut length divided by speed, e.g. a 6 s cut at speed 2 shows 3
        // s.
        displayDurationUs = (long) ((cutEndTimeUs - cutStartTimeUs) / speed);
        needsUpdateFlag.set(true);
        notifyDurationChanged();
    }

    /**
     * 获取视频的播放速度, 速度的范围是从 0.1---10.0f;
     *
     * @return 此图层内视频的播放速度.
     */
    @Override
    public final float getVideoSpeed() {
        if (schedule != null) {
            return schedule.speed;
        } else {
            return super.getVideoSpeed();
        }

    }

    @Override
    public final void rewind() {
        if (schedule != null) {
            schedule.flushDecoder();
        }
    }

    @Override
    public final void setAudioVolume(float volume) {
        // A volume above 5.0 is logged but is still passed to the clip.
        if (volume > 5.0f)
            LSOLog.e("setAudioVolume error. audio volume max value is 5.0f");

        if (schedule != null) {
            schedule.setAudioVolume(volume);
        }
    }

    @Override
    public final float getAudioVolume() {
        if (schedule != null) {
            return schedule.getAudioVolume();
        } else {
            // After release the clip is gone, so 1.0 is returned.
            LSOLog.e(" get audio volume error. return 1.0f; schedule is null");
            return 1.0f;
        }
    }

    @Override
    protected final void setForceRender(boolean force) {
        super.setForceRender(force);
        if (schedule != null) {
            schedule.prepareDecoderIfNeeded(force);
        }
    }

    @Override
    protected final void onAttach() {
        playing = true;
        if (schedule != null) {
            schedule.suspend();
        }
    }

    @Override
    protected final void onDetach() {
        playing = false;
        if (schedule != null) {
            schedule.resume();
        }
    }

    /**
     * 获取显示用的缩略图列表, 时长变化时重新取样.
     *
     * @return
     */
    private List<Bitmap> ensureColorFilter() {
        // A concatenated layer samples over the thumbnail duration, others over the full display
        // duration.
        long durationUs = isConcatLayer() ? thumbnailDurationUs : displayDurationUs;
        // Resamples only when flagged or when that duration differs from the last sample's;
        // otherwise the cached list is returned.
        if (needsUpdateFlag.get() || lastThumbTimeUs != durationUs) {
            thumbnails.clear();
            try {
                if (schedule != null) {
                    thumbnails.clear();
                    long startTimeUs = schedule.getStartUs();
                    long endTimeUs = schedule.getEndUs();
                    // The start moves forward by the display-minus-thumbnail gap, so the
                    // thumbnails cover the end of the clip range.
                    startTimeUs += displayDurationUs - thumbnailDurationUs;

                    float videoTime = durationUs / 1000000f;

                    // One thumbnail per whole second plus one for a remainder over 0.05 s, e.g.
                    // 10.5 s gives 11 with fraction 0.5; 10.03 s gives 10 and the fraction goes
                    // unused.
                    int thumbnailNumber = (int) videoTime;
                    int hoursPart = (int) (videoTime * 100) % 100;
                    float fraction = hoursPart / 100f;

                    if (fraction > 0.05f)
                        thumbnailNumber++;

                    List<Bitmap> sampled = null;
                    // A reversed clip samples the same range in reverse order.
                    if (isVideoReverse()) {
                        sampled = TimeUtil.sampleFramesReversed(source.getFrames(), startTimeUs, endTimeUs,
                                thumbnailNumber);
                    } else {
                        sampled = TimeUtil.sampleFramesInRange(source.getFrames(), startTimeUs, endTimeUs,
                                thumbnailNumber);
                    }

                    if (sampled != null) {

                        // A single sample is itself cropped when there is a fraction, e.g. 0.5 s
                        // gives one thumbnail at half width.
                        if (sampled.size() == 1) {
                            Bitmap currentBitmap = sampled.get(0);
                            if (fraction > 0.05f) {
                                Bitmap crop = TimeUtil.cropBitmap(currentBitmap,
                                        (int) (currentBitmap.getWidth() * fraction), currentBitmap.getHeight());
                                thumbnails.add(crop);
                            } else {
                                thumbnails.add(currentBitmap);
                            }
                        } else {
                            // With a fraction, every sample but the last is kept whole and the
                            // last is cut to that fraction of its width, so the strip width
                            // follows the duration.
                            if (fraction > 0.05f) {
                                for (int i = 0; i < sampled.size() - 1; i++) {
                                    thumbnails.add(sampled.get(i));
                                }
                                // crop last.
                                Bitmap lastBitmap = sampled.get(sampled.size() - 1);

                                int cropWidth = (int) (lastBitmap.getWidth() * fraction);
                                Bitmap crop = TimeUtil.cropBitmap(lastBitmap, cropWidth, lastBitmap.getHeight());
                                thumbnails.add(crop);

                            } else {
                                for (int i = 0; i < sampled.size(); i++) {
                                    thumbnails.add(sampled.get(i));
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                LSOLog.e(" get display thumbnail list error.", e);
            }
            // The flag and duration are recorded even after a failure, so a failed sample is not
            // retried until the duration changes or the flag is set again.
            needsUpdateFlag.set(false);
            lastThumbTimeUs = durationUs;
        }
        return thumbnails;
    }

    /**
     * 异步获取显示时的缩略图.<br>
     * 获取的缩略图,组合宽度是:显示时长的秒数*192; <br>
     * 用于时间轴编辑效果界面, 如显示秒数10.4秒, 则显示10张完整的,加上0.4*192的,总的宽度是1996<br>
     *
     * @param listener 回调.
     */
    @Override
    public final void getThumbnailAsync(final OnLanSongSDKThumbnailBitmapListener listener) {

        // With no source, the listener is never called.
        if (source != null) {

            LSOLog.d("video layer call  get thumbnailAsync ....");
            // With decoded frames, the listener receives every cached thumbnail and the completion
            // on this thread; an empty result reports failure.
            if (source.isDataReady()) {
                List<Bitmap> list;
                if ((list = ensureColorFilter()) != null && list.size() > 0) {
                    for (Bitmap bitmap : list) {
                        listener.onThumbnailBitmap(bitmap);
                    }
                    listener.onCompleted(true);
                    TimeUtil.isThumbnailWidthWrong(list, thumbnailDurationUs);

                } else {
                    listener.onCompleted(false);
                }
            } else {
                // Otherwise the count and last-frame fraction are stored for ThumbnailListener,
                // based on the thumbnail duration; a fraction of 0.05 or less is zeroed so no
                // frame gets cropped.
                float videoTime = thumbnailDurationUs / 1000000f;
                thumbCount = (int) videoTime;
                int hoursPart = (int) (videoTime * 100) % 100;
                thumbFraction = hoursPart / 100f;

                if (thumbFraction > 0.05f) {
                    thumbCount++;
                } else {
                    thumbFraction = 0f;
                }
                setThumbnailListener(listener);

                if (thumbListener == null) {
                    LSOLog.d("thumbnailAsync .. send listener..");
                    thumbListener = new ThumbnailListener(this);
                }
                // The source delivers frames to the listener as it decodes them.
                source.addListener(thumbListener);
            }
        }
    }

    /**
     * 以指定个数,获取缩略图.<br>
     *
     * @param number 需要的张数
     * @return 获取到的Bitmap列表. 注意: 如果内部尚未缓存缩略图,则返回null.
     */
    @Override
    public final List<Bitmap> getThumbnailListWithCount(int number) {

        // Returns null until the source's frames are decoded, without waiting.
        if (source.isDataReady()) {
            return TimeUtil.sampleFramesUniform(source.getFrames(), number);
        } else {
            return null;
        }
    }

    /**
     * 视频图层: 重写设置图层裁剪的函数. 设置视频的裁剪区域. <br>
     * 输入参数的坐标, 是用来指示原始视频上的裁剪<br>
     *
     * @param rect 被裁剪的rect, 坐标系是原始视频.
     */
    @Override
    public final void setCropRect(LSORect rect) {

        int width = (int) rect.width;
        int height = (int) rect.height;
        int x = (int) rect.x;
        int y = (int) rect.y;

        // The size is clipped at the source edge, e.g. x 1500 and width 800 on a 1920-wide video
        // give width 420; a rectangle left with no width or height is logged and ignored.
        width = x + width < source.getWidth() ? width : source.getWidth() - x;
        height = y + height < source.getHeight() ? height : source.getHeight() - y;

        if (width > 0 && height > 0) {
            cropX = x;
            cropY = y;
            cropWidth = width;
            cropHeight = height;

            // The base layer receives the clipped rectangle, not the one passed in.
            super.setCropRect(new LSORect(cropX, cropY, cropWidth, cropHeight));

        } else {
            LSOLog.e(" set crop rect error. input is :" + rect.x + " x " + rect.y + " size:" + rect.width + " x "
                    + rect.height);
        }
    }

    /**
     * 视频图层: 重写设置图层裁剪函数.<br>
     * 设置视频的裁剪区域.<br>
     * 属性值, 均是百分比.<br>
     * 例如: 要从原始视频中, 从10%的位置开始. 裁剪出长和宽各为50%的视频.<br>
     * 则:  x=0.1; y=0.1; width=0.5; height 0.5f即可.
     *
     * @param offsetX  裁剪框左上角x坐标.
     * @param offsetY  裁剪框左上角y坐标.
     * @param rectW    裁剪框的宽度
     * @param rectH    裁剪框的高度.
     */
    @Override
    public final void setCropRectPercent(float offsetX, float offsetY, float rectW, float rectH) {
        // The fractions must keep the rectangle inside the frame and are then scaled to pixels:
        // 0.1, 0.1, 0.5, 0.5 on 1920x1080 give x 192, y 108 and 960x540.
        if (offsetX < 1 && offsetY < 1 && offsetX + rectW <= 1 && offsetY + rectH <= 1) {
            int videoWidth = source.getWidth();
            int videoHeight = source.getHeight();

            LSORect rect = new LSORect(videoWidth * offsetX, videoHeight * offsetY, videoWidth * rectW, videoHeight
                    * rectH);

            setCropRect(rect);
            super.setCropRect(rect);

            LSOLog.d("setCropRectPercent input value is :" + offsetX + " x " + offsetY + " size:" + rectW + " : "
                    + rectH);
        } else {
            LSOLog.e("setCropRectPercent error. input value is :" + offsetX + " x " + offsetY + " size:" + rectW
                    + " : " + rectH);
        }
    }

    @Override
    public final LSORect getCropRect() {
        return new LSORect(cropX, cropY, cropWidth, cropHeight);
    }

    @Override
    public final void setCropRectToOriginal() {
        // Resets the fields only; applyTransform rebuilds the crop renderer once this size differs
        // from the current asset size.
        cropX = 0;
        cropY = 0;
        cropWidth = source.getWidth();
        cropHeight = source.getHeight();
    }

    @Override
    protected final void applyTransform() {
        if (schedule != null) {
            // Seeks only when the composition time has moved or no frame was found last time; the
            // time is made relative to the layer's start in the composition.
            if (lastTimeUs != currentTimeUs || !lastValid) {
                long currentTime = currentTimeUs - getStartTimeOfComp();
                int index = schedule.seekFrame(currentTime);
                // A seek returning -1 keeps the previous frame.
                if (index != -1) {
                    frameIndex = index;
                }
            }
            lastTimeUs = currentTimeUs;
            // The renderer is rebuilt only when the crop size differs from the asset size, so
            // moving a crop without resizing it keeps the existing renderer.
            if (assetWidth != cropWidth || assetHeight != cropHeight) {

                if (cropFilter != null) {
                    cropFilter.release();
                    cropFilter = null;
                }

                // A renderer is made only for a real crop; a full-frame crop passes frames through
                // directly.
                if ((cropX != 0 || cropY != 0 || cropWidth != source.getWidth() || cropHeight != source.getHeight())) {
                    int sourceWidth = source.getWidth();
                    int sourceHeight = source.getHeight();

                    cropFilter = new TransformRenderer(cropWidth, cropHeight, cropWidth, cropHeight);
                    cropFilter.setPosition(sourceWidth, sourceHeight);
                    // The centre is half the source size minus the crop origin, e.g. a 1920x1080
                    // source cropped at 100, 50 gives 860, 490.
                    cropFilter.setCenter(sourceWidth / 2.0f - cropX, sourceHeight / 2.0f - cropY);
                }
                setAssetSize(cropWidth, cropHeight);
            }

            if (cropFilter != null) {
                displayFrame = cropFilter.drawFrame(frameIndex);
            } else {
                displayFrame = frameIndex;
            }

            updateRenderState(displayFrame);
            super.applyTransform();
            // Stays false until a frame has been found, forcing a seek on the next call even at
            // the same time.
            lastValid = (frameIndex != -1);
        }
    }

    @Override
    protected final void releaseResources() {
        super.releaseResources();

        if (cropFilter != null) {
            cropFilter.release();
            cropFilter = null;
        }
        // The source is released but the field is kept, unlike the renderer and the clip, which
        // are cleared.
        if (source != null) {
            source.release();
        }
        if (schedule != null) {
            schedule.release();
            schedule = null;
        }
    }

}
