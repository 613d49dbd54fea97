/*
 * Serves frames of a video as textures by time, looping over the video's duration. getFrameAtTime
 * folds the time into the loop and asks VideoFrameRenderer to draw that frame. When the time is
 * within one frame interval of the last drawn time, it returns the current texture without
 * drawing. After deleteFiles, -1 is returned.
 */
package com.lansosdk.box;

/**
 * 视频转帧动画类.
 * 使用getFrameAtTime方法, 参数是需要读取帧的时间.  超过时长后是循环的.
 */
public final class VideoFrameSource extends LSOObject {

    private VideoFrameRenderer decoder = null;
    private long startTimeUs = 0;
    private long loopLengthUs = Long.MAX_VALUE;
    private final long durationUs;
    private final long frameIntervalUs;
    private long lastPtsUs = -1;


    /**
     * 创建一个video to Frame对象
     *
     * @param videoSource 转帧的视频
     */
    public VideoFrameSource(MediaSource videoSource) {
        // The result is discarded; the call still counts toward DecodeModeChecker's static limit
        // when this source qualifies.
        DecodeModeChecker.shouldUseSoftDecode(videoSource);

        this.decoder = new VideoFrameRenderer(videoSource);
        this.durationUs = videoSource.getDurationUs();

        this.startTimeUs = 0;
        this.loopLengthUs = this.durationUs;

        frameIntervalUs = videoSource.getFrameIntervalUs();

        long startTimeUs = 0;
        long endTimeUs = Long.MAX_VALUE;
        // With these fixed locals the loop length is the duration, and the start stays 0.
        long length = (endTimeUs < durationUs) ? endTimeUs : durationUs;

        if (length > 0 && startTimeUs >= 0) {
            loopLengthUs = length;
            this.startTimeUs = startTimeUs;
        }
    }

    /**
     * 根据给定的时间us,获取此时间的帧数据.
     *
     * @param us 时间
     * @return 返回纹理ID
     */
    public final int getFrameAtTime(long us) {

        if (lastPtsUs != -1) {
            // e.g. with interval 40000, last 1000000 and request 1030000, the delta of 30000
            // returns the current texture. lastPtsUs stays 1000000, so later requests are compared
            // with the last drawn time.
            long deltaPtsUs = TimeUtil.absLong(us - lastPtsUs);
            if ((decoder != null) && (deltaPtsUs < frameIntervalUs)) {
                if (decoder != null) {
                    return decoder.getTextureId();
                } else {
                    return ((LazyYuvRenderTarget) null).getTextureId();
                }
            }
        }
        lastPtsUs = us;

        long temp = us;
        long stop = loopLengthUs;
        // Wraps past the end: with a 5000000 duration, 12000000 maps to 2000000. Exactly 5000000
        // is not wrapped, and a zero length skips the loop.
        if (temp > stop) {//在循环控制内
            while (temp > stop && stop > 0) {
                temp -= stop;
            }
        }

        if (decoder != null) {
            decoder.drawFrame(temp);
            return decoder.getTextureId();
        } else {
            return -1;
        }
    }


    /**
     * 释放解码器.
     */
    public final void deleteFiles() {
        // Once the renderer is released, getFrameAtTime returns -1.
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
    }
}
