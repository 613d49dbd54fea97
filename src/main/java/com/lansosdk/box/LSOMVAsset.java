/*
 * Pairs a color video with a mask video: MediaSource probes the color file for size, duration,
 * frame rate and audio, and a FrameDecodeCache built from both paths and started in the
 * constructor decodes frames in the background. Layers read frames by time with readFrame or by
 * index with decodeFrame and checkFrame, and may call waitForDecoder first to give the cache time
 * to become ready. When the color file has audio, its track is extracted to a separate file for
 * the layer to play. release stops the cache once, after which reads return false or null.
 */
package com.lansosdk.box;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 蒙板视频素材(MV素材), 由彩色视频和黑白蒙板视频两个文件组成.
 */
public class LSOMVAsset extends LSOAsset {

    private FrameDecodeCache mattingDecoder;
    private long durationUs;
    private long frameDurationUs = 0;
    /**
     * Serializes decodeFrame and checkFrame; readFrame locks on the asset itself instead.
     */
    private LSOObject decodeLock = new LSOObject();
    private AtomicBoolean released = new AtomicBoolean(false);
    protected String colorPath;
    protected String maskPath;

    public int width,height;
    private String audioPath;
    private MediaSource probe;

    /**
     * 构造函数
     *
     * @param colorVideoPath 彩色部分
     * @param maskVideoPath  黑白部分
     * @throws Exception error
     */
    public LSOMVAsset(String colorVideoPath, String maskVideoPath) throws Exception {
        super();
        this.colorPath = colorVideoPath;
        this.maskPath = maskVideoPath;
        probe = new MediaSource(this.colorPath);
        // Only the existence of the mask file is checked here; the color file must also be
        // preparable.
        if (!probe.prepare() || !FileUtils.fileExist(maskVideoPath)) {
            throw new Exception("LSOMVAsset  file error." + "colorPath is : " + colorPath + " maskPath: " + maskPath);
        }
        width = probe.getWidth();
        height = probe.getHeight();
        durationUs = probe.getDurationUs();
        // Frame duration in microseconds, e.g. 25 fps gives 40,000.
        frameDurationUs = (long) (1000000.0f / probe.vFrameRate);

        if (probe.hasAudio()) {
            // The audio track is extracted to its own file, whose path getAudioPath returns; it
            // stays null without audio.
            audioPath = new BoxVideoEditor().executeGetAudioTrack(colorPath);
        }

        mattingDecoder = new FrameDecodeCache(colorPath, maskPath, width, height, durationUs);
        mattingDecoder.start();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    protected final boolean hasAudio() {
        return probe.hasAudio();
    }

    protected final String getColorPath() {
        return colorPath;
    }

    public final long getDurationUs() {
        // Reads the probe on each call, the same source that filled durationUs.
        return probe.getDurationUs();
    }

    protected  final long getFrameDurationUs() {
        return frameDurationUs;
    }

    protected final String getAudioPath() {
        return audioPath;
    }

    protected final void waitForDecoder() {
        int tryTime = 0;
        // Polls at most 100 times at 10 ms, about one second, and stops early once released,
        // without a cache, or prepared; running out of tries is not reported.
        while (!isReleased() && tryTime < 100 && mattingDecoder != null && mattingDecoder.isPrepared() == false) {
            TimeUtil.sleepMillis(10);
            tryTime++;
        }
    }

    //下面几个的函数,因为需要用到解码器,必须是不能销毁的函数; 为此一般函数外用一个isReleased来包括.
    protected final synchronized boolean readFrame(long pts, byte[] outBuf) {
        // Times at or past the duration return false, so callers must wrap looping time first.
        if (pts >= durationUs || released.get()) {
            return false;
        }
        if (mattingDecoder == null) {
            return false;
        }
        return mattingDecoder.getFrame(pts, outBuf);
    }

    protected final FrameResult decodeFrame(int frameIndex, byte[] flipBuffer) {
        if (released.get() || released.get()) {
            return null;
        }
        synchronized (decodeLock) {
            // A result is returned even when decoding fails, with success false; null is returned
            // only after release.
            FrameResult result = new FrameResult();
            if (mattingDecoder != null) {
                result.success = mattingDecoder.getFrameByIndex(frameIndex, flipBuffer);
                if (result.success) {
                    result.timestamp = mattingDecoder.getLastTime();
                    result.index = frameIndex;
                }
            }
            return result;
        }
    }

    protected final boolean checkFrame(int frameIndex) {
        if (released.get()) {
            return false;
        }
        synchronized (decodeLock) {
            if (mattingDecoder != null) {
                // Reports the cache's isExhausted answer; without a cache the frame counts as
                // exhausted.
                return mattingDecoder.isExhausted(frameIndex);
            } else {
                return true;
            }
        }
    }

    @Override
    public void release() {
        // The released flag makes a repeated call return early.
        if (released.get()) {
            return;
        }
        super.release();
        if (mattingDecoder != null) {
            mattingDecoder.stop();
            mattingDecoder = null;
        }
        released.set(true);
        LSOLog.d("LSOMVAsset release...");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Releases the asset when it is collected without an explicit release call.
        release();
    }
}
