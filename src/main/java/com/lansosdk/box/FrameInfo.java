/*
 * Offers two kinds of media checks. A static one reads the first video sample with MediaExtractor
 * and compares its flags with the sync flag. A shared instance holds one native handle from
 * LanSongFast for the path last prepared, and prepare replaces any earlier handle. The getters and
 * reset calls forward to the decoder only while a handle is open and return 0 otherwise, and
 * release or finalize closes the handle. isLanSongVideo2 prepares the shared instance and compares
 * two values read through its handle.
 */
package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class FrameInfo{
    private long nativeHandle;
    private static Object lock = new Object();
    private static FrameInfo instance;

    private  LanSongFast decoder;

    private String videoPath;

    /**
     * 第一帧是否是关键帧
     *
     * @param vpath 视频路径
     * @return 第一帧为关键帧时返回true,否则返回false
     */
    public static boolean checkFirstFrameIsKey(String vpath) {
        int mInputBufSize = 0;
        int trackID = -1;
        boolean isKeyFrame = false;
        MediaExtractor videoExtractor = new MediaExtractor();
        try {
            videoExtractor.setDataSource(vpath);
        }catch (Exception e1){
            LSOLog.e("error videoPath"+e1);
        }
        // When a file has more than one video track, the last one found is used. A track whose
        // format lacks the max input size still sets trackID but leaves the buffer size at 0.
        for (int i = 0; i < videoExtractor.getTrackCount(); i++) {
            try {
                MediaFormat format = videoExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    trackID = i;
                    mInputBufSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                }
            }catch (Exception e1){
                LSOLog.e(" read error "+e1);
            }
        }

        if (trackID != -1) {
            ByteBuffer inputBuf = ByteBuffer.allocate(mInputBufSize);

            videoExtractor.selectTrack(trackID);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.presentationTimeUs = 0;

            // With a size of 0 no sample is read, yet the flags of the selected track's current
            // sample are still taken below.
            if (mInputBufSize > 0) {
                videoExtractor.readSampleData(inputBuf, 0);
            }
            int flag = videoExtractor.getSampleFlags();
            isKeyFrame = flag == MediaExtractor.SAMPLE_FLAG_SYNC;
            videoExtractor.release();
            return isKeyFrame;
        } else {
            LSOLog.e("not found video track. get frist frame key  error");
            return false;
        }

    }

    public static FrameInfo getInstance() {
        // Lazily builds one instance shared by all callers, and the static lock keeps two threads
        // from each building one.
        synchronized (lock) {
            if (instance == null) {
               instance = new FrameInfo();
            }
            return instance;
        }
    }

    /**
     * 是否是我们自己生成的视频;
     */
    public static boolean isLanSongVideo2(String videoPath){
    	FrameInfo	mgr= FrameInfo.getInstance();
    	// The shared instance stays prepared on this path afterwards, so the next prepare through
    	// getInstance replaces its handle.
    	if(mgr.prepare(videoPath)){
    		
    		int value0 = mgr.nativeHandle != 0 ? mgr.decoder.V0(mgr.nativeHandle) : 0;
    		int value1 = mgr.nativeHandle != 0 ? mgr.decoder.V1(mgr.nativeHandle) : 0;
    		return value0==value1;
    	}
    	return false;	
    }

    /**
     * 准备, 用完后需要调用release(); 重新prepare时, 不需要再初始化各种类;
     */
    public boolean prepare(String videoPath) {
        this.videoPath = videoPath;
        if (decoder == null) {
            decoder = LanSongFast.getInstance();
        }

        // Returns false for a null path or a missing file, and keeps any open handle in those
        // cases. It also returns false when the native prepare gives 0.
        synchronized (this) {
            boolean result = false;
            if (videoPath != null) {
                if (FileUtils.fileExist(videoPath)) {
                    // Any earlier handle is released before the new one replaces it.
                    if (nativeHandle != 0) {
                        decoder.release(nativeHandle);
                        nativeHandle = 0;
                    }
                    nativeHandle = decoder.prepare(videoPath);
                    if (nativeHandle != 0) {
                        return true;
                    }
                    result = false;
                }
            }
            return result;
        }
    }

    public long getNextVideoKey() {
        // A handle of 0 means nothing is prepared, so each getter returns 0 rather than calling
        // the decoder.
        if (nativeHandle != 0)
            return decoder.getNextVideoKey(nativeHandle);
        return 0;
    }

    public long getNextVideoPts() {
        if (nativeHandle != 0)
            return decoder.getNextVideoPts(nativeHandle);
        return 0;
    }

    public long getNextAudioPts() {
        if (nativeHandle != 0)
            return decoder.getNextAudioPts(nativeHandle);
        return 0;
    }

    public void resetAudioIndex() {
        if (nativeHandle != 0) {
            decoder.resetAudioIndex(nativeHandle);
        }
    }

    public void resetVideoKeyIndex() {
        if (nativeHandle != 0) {
            decoder.resetVideoKeyIndex(nativeHandle);
        }
    }

    public void release() {
        // Setting the handle to 0 makes a second release, or a later finalize, skip the native
        // call.
        if (nativeHandle != 0) {
            decoder.release(nativeHandle);
            nativeHandle = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (nativeHandle != 0) {
            decoder.release(nativeHandle);
            nativeHandle = 0;
        }
    }
}
