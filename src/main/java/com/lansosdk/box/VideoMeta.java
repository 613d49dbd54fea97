/*
 * Per-file state shared by every layer that previews the same video. It is created through
 * ExportHolder and kept alive by retain() and release() counting. prepare() picks one of two
 * producers: a MetaConverter that gets this meta as its callback, or a ThumbnailExtractor whose
 * bitmaps reach the frames list and the listeners through MetaFrameForwarder. Separately,
 * startDecoder() runs a VideoDecoder4 whose FrameData2 frames fill recentFrames, which
 * findFrameAt() and findNearestFrame() search by time. When the count falls to zero, release()
 * stops the producers, frees frame memory and unregisters from ExportHolder, and the released flag
 * then turns later frame callbacks into no-ops.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 预览时用的meta, 一个视频一个meta, 所有VideoLayer共享这个meta, 每个VideoLayer去其中读取自己需要的帧.
 * <p>
 * meta中保存着视频的时长, 帧间隔等信息.
 * <p>
 * meta中保持着一个列表，可以通过时间来获取对应的帧bitmamp
 * <p>
 * 本类中可以获取音频文件的路径.
 */
final class VideoMeta implements FrameListener4, FrameCallback2 {
    private String filePath;
    private long durationUs;
    private int videoWidth;

    private int videoHeight;
    private int rotation;
    private AtomicBoolean stopped = new AtomicBoolean(false);


    protected MediaSource source;

    //所有监听meta的VideoLayer,在流程上保持一致。
    List<FrameListener4> frameListeners = new ArrayList<FrameListener4>();

    /**
     * Null before extraction starts and again after MetaFrameForwarder.onEnd clears it.
     * addListener uses null to decide whether to send onEnd.
     */
    ThumbnailExtractor thumbnailExtractor = null;


    private MetaConverter metaConverter = null;

    /**
     * Set once listeners have been told the frames ended, or when setFrames installs a finished
     * list.
     */
    private AtomicBoolean dataReady = new AtomicBoolean(false);
    /**
     * 帧列表
     */
    List<FrameData2> frames = new ArrayList<FrameData2>();

    private VideoDecoder4 decoder;
    /**
     * 最新的帧列表
     */
    private List<FrameData2> recentFrames = new ArrayList<FrameData2>();

    /**
     * 最新帧的时间. 每次取帧时判断, 如果大于此值就返回null. 如果不大于这个值就去recentFrames中遍历获取对应的帧.
     */
    private long latestFrameTimeUs = 0;


    /**
     * Counts retain() calls minus release() calls. prepare() reads it, so the number of retain()
     * calls made before prepare() affects whether frames are extracted or converted.
     */
    private AtomicInteger refCount = new AtomicInteger(0);

    AtomicBoolean released = new AtomicBoolean(false);

    public VideoMeta(MediaSource src) {
        filePath = src.filePath;
        stopped.set(false);
        this.source = src;
        durationUs = src.getDurationUs();
        videoWidth = src.vWidth;
        videoHeight = src.vHeight;
        // The rotation comes from the MediaSource here, but isFrameIntervalOk() later overwrites
        // it, along with the size and duration, from the track format.
        rotation = (int) source.vRotateAngle;
    }

    /**
     * 如果是视频的话, 可以获取视频的音频文件路径
     *
     * @return 音频文件的路径.
     */
    public final String getAudioPath() {
        // The audio is read from the video's own file, so the same path is returned whenever the
        // source has an audio track.
        if (source.hasAudio()) {
            return this.source.filePath;
        } else {
            return null;
        }
    }

    /**
     * 获取宽度
     *
     * @return 考虑了旋转角度到的宽度
     */
    public final int getWidth() {
        // Swaps for portrait rotations; a 1920 x 1080 stream with rotation 90 reports width 1080
        // and height 1920.
        if ((rotation == 90) || (rotation == 270)) {
            return videoHeight;
        } else {
            return videoWidth;
        }
    }

    /**
     * 获取高度
     *
     * @return 考虑了旋转角度到的高度
     */
    public final int getHeight() {
        if ((rotation == 90) || (rotation == 270)) {
            return videoWidth;
        } else {
            return videoHeight;
        }
    }

    public final void addListener(FrameListener4 listener) {
        synchronized (frames) {
            // Frames already gathered are replayed to the new listener with a timestamp of 0
            // rather than their own, all while the frames lock is held.
            if (frames.size() > 0) {
                for (FrameData2 data : frames) {
                    listener.onFrame(data.bitmap, 0);
                }

                // onEnd is sent only when some frames exist and the extractor reference is null.
                if (thumbnailExtractor == null) { //如果是额外的读取线程,读取完成了,就通知对方停止.
                    listener.onEnd();
                }
            }
            //后加入到列表里,避免前面frames.size()>0时被触发.
            if (!frameListeners.contains(listener)) {
                frameListeners.add(listener);
            }
        }
    }

    public final void prepare() {

        // Runs only while no frames have been collected, so a meta that already holds frames is
        // not prepared again.
        if ((frames != null) && frames.isEmpty()) {
            metaConverter = new MetaConverter(source);

            boolean needForceConvert = false;
            boolean needConvert;
            /**
             * 取出视频每个关键帧的位置
             */
            if (!isFrameIntervalOk(filePath)) {
                // Reached when the check returned false, meaning the keyframes looked regular or
                // the file could not be read. Conversion is forced for large non-hevc frames that
                // fail TimeUtil.isStandardRatio; for example, 2560 x 1440 = 3686400 pixels
                // qualifies when those two tests hold.
                if (videoWidth * videoHeight > 2088960 &&
                        (null == source.vCodecName || !source.vCodecName.equals("hevc")) &&
                        !TimeUtil.isStandardRatio(videoWidth, videoHeight) &&
                        videoWidth * videoHeight != 8294400) {
                    // 1920*1088 = 2088960, 3840*2160 = 8294400
                    LSOLog.d(" video meta  isForceConvert= true");
                    needForceConvert = true;   //如果宽度*高度大于某个范围
                }

                if(refCount.get()<=2 && !needForceConvert){  //引用数不超过2, 且输出宽*高大于921600时抽帧, 其他情况都进行编码
                    // Uses the rotated size: 1920 x 1080 = 2073600 exceeds 921600 and is
                    // extracted, while 1280 x 720 equals 921600 exactly, does not exceed it, and
                    // is converted.
                    if(getWidth()*getHeight() > 921600){
                        needConvert=false;
                    }else{
                        needConvert=true;
                    }
                }else{
                    needConvert=true;
                }
            } else {
                // Clips shorter than 7 s and clips with irregular keyframes always take the
                // conversion path.
                needConvert = true;
            }

            // Conversion also needs metaConverter.deleteFiles() to return true. Otherwise the code
            // drops the converter it created above and extracts frames, and an extractor that is
            // already set is not replaced.
            if ((needConvert) && metaConverter.deleteFiles()) {
                metaConverter.setCallback(this);
                metaConverter.start();
            } else { //如果没有强制转码,可以抽帧,就抽帧.
                metaConverter = null;
                if (thumbnailExtractor == null) {
                    thumbnailExtractor = new ThumbnailExtractor(filePath);
                    thumbnailExtractor.setFrameListener(new MetaFrameForwarder(this));
                    thumbnailExtractor.start();
                }
            }
        }
    }

    public final void notifyListenersEnd() {
				if(released.get()){	
						return;
				}
        synchronized (frames) {
            for (FrameListener4 listener : frameListeners) {
                listener.onEnd();
            }
            dataReady.set(true);
        }
    }

    public final MetaConverter getMetaConverter() {
        return metaConverter;
    }

    public final void setDecoder(FrameDecoder dec) {
        if (metaConverter == null) {
            metaConverter = new MetaConverter(source);
        }
        // Creates the converter on demand, so a decoder can be attached even when prepare() chose
        // extraction or was never called.
        metaConverter.setDecoder(dec);
    }

    public final boolean isConverting() {
        return metaConverter != null && metaConverter.isReady();
    }

    public final void flushConverter() {
        if (metaConverter != null) {
            metaConverter.flush();
        }
    }

    public final boolean isDataReady() {
        return dataReady.get();
    }

    public final void setFrames(List<FrameData2> frds) {
        // The new list replaces the one that addListener, onFrame and getFrames lock on, so later
        // synchronized (frames) blocks use it.
        frames = frds;
        dataReady.set(true);
    }

    /**
     * @return 帧列表中所有的bitmap
     */
    public final List<Bitmap> getFrames() {
        List<Bitmap> bitmapList;
        synchronized (frames) {
            bitmapList = new ArrayList<Bitmap>();
            for (FrameData2 frame : frames) {
                bitmapList.add(frame.bitmap);
            }
        }
        return bitmapList;
    }

    public final String getPath() {
        return filePath;
    }

    public final long getDurationUs() {
        return durationUs;
    }

    public final long getFrameIntervalUs() {
        // 30 fps gives 1000000 / 30 = 33333 us. An unknown or zero rate falls back to 40000 us,
        // the interval for 25 fps.
        if (source != null && source.vFrameRate > 0) {
            return (long) (1000000f / source.vFrameRate);
        } else {
            return 40000;
        }
    }

    public final void startDecoder() {
        // Starts only when no decoder exists, TimeUtil.isAuthorized() is false and no converter is
        // set. The decoder field stays assigned even when prepare() fails, so later calls do not
        // retry.
        if (decoder == null && !TimeUtil.isAuthorized() && metaConverter == null) {
            decoder = new VideoDecoder4(filePath);
            if (decoder.prepare()) {
                decoder.setListener(this);
                decoder.start();
            }
        }
    }

    public final synchronized FrameData2 findFrameAt(long timeUs) {
        synchronized (recentFrames) {
            // A time beyond the newest decoded frame, or an empty list, returns null rather than
            // an older frame.
            if ((timeUs > latestFrameTimeUs) || (recentFrames.isEmpty())) {
                return null;
            } else {
                // Returns the first frame within 40000 us, not the closest one. With frames at 0
                // and 33333, a request for 20000 returns the frame at 0 even though 33333 is
                // nearer.
                for (FrameData2 frame : recentFrames) {
                    if (Math.abs(timeUs - frame.timeUs) < 40000) {
                        return frame;
                    }
                }
            }
        }
        return null;
    }

    public final synchronized FrameData2 findNearestFrame(long timeUs) {
        synchronized (recentFrames) {
            if ((timeUs > latestFrameTimeUs) || (recentFrames.isEmpty())) {
                return null;
            } else {
                FrameData2 nearestFrame = recentFrames.get(0);
                for (int i = 1; i < recentFrames.size(); i++) {
                    FrameData2 frame = recentFrames.get(i);
                    // The strict comparison keeps the earlier frame on a tie; frames at 0 and
                    // 40000 with a request at 20000 return the frame at 0.
                    if (Math.abs(timeUs - nearestFrame.timeUs) > Math.abs(timeUs - frame.timeUs)) {
                        nearestFrame = frame;
                    }
                }
                return nearestFrame;
            }
        }
    }

    /**
     * 读取视频信息, 并检查关键帧的间隔
     *
     * @param video 视频文件路径
     * @return 时长小于7秒或关键帧间隔不正常时返回true, 读取失败时返回false
     */
    private boolean isFrameIntervalOk(String video) {
        // Besides giving its answer, this overwrites durationUs, videoWidth, videoHeight and
        // rotation with values from the video track.
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(video);
            int trackIndex = findVideoTrack(extractor);
            if (trackIndex < 0) {
                LSOLog.e("file is not video file!" + video);
                extractor.release();
                return false;
            }
            extractor.selectTrack(trackIndex);
            MediaFormat mediaFormat = extractor.getTrackFormat(trackIndex);
            durationUs = mediaFormat.getLong(MediaFormat.KEY_DURATION);
            videoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            videoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
            rotation = 0;
            try {
                // KEY_ROTATION exists only from API 23, and getInteger throws when the key is
                // absent, so the rotation stays 0 in both cases.
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    rotation = mediaFormat.getInteger(MediaFormat.KEY_ROTATION);
                }

            } catch (Exception e) {
                LSOLog.d("cannot get video rotation:");
            }

            // An invalid size or duration gives false, and clips shorter than 7000000 us give true
            // without any sample scan.
            if (videoHeight <= 0 || videoWidth <= 0 || durationUs <= 0) {
                extractor.release();
                extractor = null;
                return false;
            } else if (durationUs < 7000000) {
                extractor.release();
                extractor = null;
                return true;
            }

            ByteBuffer buffer = ByteBuffer.allocate(videoWidth * videoHeight << 2);
            List<Long> keyTimeList = new ArrayList<Long>();
            long sampleTime;
            while (extractor.readSampleData(buffer, 0) > 0) {
                sampleTime = extractor.getSampleTime();
                // Only samples whose flags equal SAMPLE_FLAG_SYNC exactly count as keyframes.
                boolean isKeyFrame = (extractor.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC);
                if (isKeyFrame) {
                    keyTimeList.add(sampleTime);
                }
                extractor.advance();
                // The scan stops after the first sample past 10 s, after 31 keyframes, or when
                // readSampleData returns 0 or less.
                if (sampleTime > 10000000 /* > 10 secs */
                        || keyTimeList.size() > 30 /* > 30 key frames */) {
                    break;
                }
            }
            float totalTimeDiff;
            boolean hasVfrVideo;

            if (keyTimeList.size() > 2) {
                // The last keyframe's time in seconds is used as the span, counted from 0.
                // Keyframes at 0, 4 and 8 s give 8 / 3 = 2.67 > 2, so true; keyframes at 0, 2, 4,
                // 6 and 8 s give 8 / 5 = 1.6, so false. Two keyframes or fewer, or a span of 7 s
                // or less, also give true.
                totalTimeDiff = keyTimeList.get(keyTimeList.size() - 1) / 1000000f;
				if (totalTimeDiff > 7 ){
               		hasVfrVideo = totalTimeDiff / keyTimeList.size() > 2;
			   	}else{
					hasVfrVideo=true;
			   	}
            } else {
                hasVfrVideo = true;
            }
            if (hasVfrVideo) {
                LSOLog.d("video frame interval is not ok.");
            }else{
                LSOLog.d("video frame interval is near ok.");
            }
            extractor.release();
            extractor = null;
            return hasVfrVideo;
        } catch (IOException e) {
            e.printStackTrace();
            LSOLog.e(" get video info error.", e);
        }
        return false;
    }

    private static int findVideoTrack(MediaExtractor extractor) {
        int trackCount = extractor.getTrackCount();
        int videoIndex;
        MediaFormat format;
        String mime;

        // Returns the index of the first track whose MIME type starts with video/, or -1 when none
        // does.
        for (videoIndex = 0; videoIndex < trackCount; ++videoIndex) {
            format = extractor.getTrackFormat(videoIndex);
            mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                return videoIndex;
            }
        }
        return -1;
    }

    public final void retain() {
        refCount.set(refCount.intValue() + 1);
    }

    public final void release() {
        refCount.set(refCount.intValue() - 1);

        // Teardown runs once. released is set first, so further release() calls that push the
        // count below zero do nothing more.
        if ((refCount.get() <= 0) && !released.get()) {
            released.set(true);
            ExportHolder.getInstance().remove(VideoMeta.this);

            if (thumbnailExtractor != null) {
                thumbnailExtractor.stop();
                thumbnailExtractor = null;
            }

            frames.clear();

            if (decoder != null) {
                decoder.stop();
            }

            // Each decoded frame has its bitmap recycled and any file at its path deleted, then
            // the list is cleared and set to null.
            if (recentFrames != null) {
								FrameData2 frame;
                for (FrameData2 data : recentFrames) {
                    frame = data;
                    if ((frame.bitmap != null) && (!frame.bitmap.isRecycled())) {
                        frame.bitmap.recycle();
                        frame.bitmap = null;
                    }
                    if (frame.path != null) {
                        FileUtils.deleteFile(frame.path);
                        frame.path = null;
                    }
                }
                recentFrames.clear();
                recentFrames = null;
            }
            if (metaConverter != null) {
                metaConverter.release();
                metaConverter = null;
            }

            LSOLog.d("video meta  is released.");
        }
    }

    @Override
    public final void onFrame(Bitmap bitmap, long presentationTimeUs) {
				
				// Takes the same path as MetaFrameForwarder.onFrame: the frame is appended and
				// fanned out under the frames lock, and ignored once the meta is released.
				if(released.get()){
						return;
				}
        synchronized (frames) {
            frames.add(new FrameData2(bitmap, presentationTimeUs));
            for (FrameListener4 listener : frameListeners) {
                listener.onFrame(bitmap, presentationTimeUs);
            }
        }
    }

    @Override
    public final void onEnd() {
        notifyListenersEnd();
    }

    @Override
    public final void onFrame(FrameData2 data) {
				if(released.get()){
						return;
				}

        synchronized (recentFrames) {
            // findFrameAt and findNearestFrame treat this time as the upper bound of what has been
            // decoded.
            recentFrames.add(data);
            latestFrameTimeUs = data.timeUs;
        }
    }
}
