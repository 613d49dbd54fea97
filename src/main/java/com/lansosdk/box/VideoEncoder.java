/*
 * Encodes frames drawn into a MediaCodec input surface as H.264 and writes them to an MP4 through
 * MediaMuxer. The order is configure (or setup, which also adds the EGL surface), then start,
 * which opens the muxer and the codec, then repeated drains. The muxer itself starts only when the
 * codec reports its output format. signalEndOfStream drains to the end, stop finalises the file,
 * and release also frees the EGL objects. All drains share one result code: a pts when a sample
 * came out, -1 for nothing yet, and -2 for end of stream or an error.
 */
package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLContext;
import android.os.Build;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * 以Surface为输入的H264视频编码器, 编码后的数据写入MP4文件.
 * configure() leaves drawing into getInputSurface() to the caller; setup() also makes an EGL
 * window surface on it, and encodeFrame() then swaps the drawn frame into the encoder.
 */
public final class VideoEncoder {
    /**
     * Fast mode asks for a key frame every second instead of every frame.
     */
    public static boolean fastMode = false;

	/**
	 * True between a successful start() and stop(); while it is false, every drain returns -1
	 * without touching the codec.
	 */
	private boolean mStarted = false;

	private MediaCodec videoEncoder = null;//视频编码器
	private MediaMuxer muxer = null; //混合器

    private int videoTrackIndex = -1; // video在muxer中的第几路
    private int spareTrackIndex = -1;

    private MediaFormat outputFormat = null;  //编码器编码后输出的format.
    private MediaFormat configFormat = null; //用于配置编码器时的format

    private int pendingFrames = 0;

    private int videoWidth = -1;
    private int videoHeight = -1;
    private int bitRate = -1;

    private String savePath=null;


    private boolean muxerStarted = false;
    private boolean wroteSample = false;

    /**
     * muxerLock guards only writeSampleData, while adding the track and starting the muxer use the
     * encoder's own monitor.
     */
    private Object muxerLock = new Object();

    private boolean configured = false;//是否配置完成.

    private boolean released = false;

    private boolean spareFlag = false;
    private boolean needsTrack = false;  //是否需要添加track. 默认是false. 在configure后, 才设置为true.
    private boolean trackAdded = false;  //是否已经添加过track.

    private boolean spareFlagTwo = false;
    private boolean spareFlagThree = false;

    private int audioSampleRate = 44100;
    private int audioChannels = 2; //audio 的通道设置
    private int audioBufferSize = 4096; //audio数据的buffersize设置.

    private int rotation = 0;
    private Surface inputSurface = null;
    private EglCore eglCore = null;
    private boolean ownCore = false;
    private EglWindowSurface windowSurface = null;
    /**
     * Lets signalEndOfStream act only once per run; init() clears it together with the two results
     * below.
     */
    private boolean eosSignaled = false;
    /**
     * lastResult holds the last drain result of encodeFrame, and lastPtsUs holds the last
     * non-negative pts drained. Both stay -1 until something is encoded.
     */
    private long lastResult = -1;
    private long lastPtsUs = -1;


    /**
     * Encoder starts idle and unconfigured; configure() and then start() must run before any drain
     * returns data.
     */
    public VideoEncoder() {
        mStarted = false;// 标定是否编码开始,true 编码进行中,  false 停止
        configured=false;
    }

    /**
     * Resets only the end-of-stream flag and the reported results; the codec, muxer and surfaces
     * are left as they are.
     */
    public void init() {
        eosSignaled = false;
        lastResult = -1;
        lastPtsUs = -1;
    }

    /**
     * 配置编码器的宽高, 码率, 帧率和保存路径. A bitrate of 0 or less is computed from the size, a
     * frame rate of 0 or less is 25.
     */
    public boolean configure(int width,int height,int bitrate,int frameRate,String savePath) {
        if (frameRate <= 0) {
            frameRate = 25;
        }
        // Fields are stored before the started check, so a call made while running still
        // overwrites size, bitrate and path even though the codec is not reconfigured.
        this.videoWidth=width;
        this.videoHeight=height;
        // The frame rate passed to calcEncodeBitrate is the adjusted one, so 1280x720 with bitrate
        // 0 and fps 0 gets a bitrate computed for 25 fps.
        this.bitRate= bitrate > 0 ? bitrate : TimeUtil.calcEncodeBitrate(width, height,frameRate);
        this.savePath=savePath;

        if (mStarted) {
            LSOLog.w(" configure error isStarted!");
            return false;
        }

        // COLOR_FormatSurface tells the codec that its input comes from a Surface, the one
        // getInputSurface creates.
        configFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
        configFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        configFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        LSOLog.d("v log convert bit "+bitRate);
        configFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // An interval of 0 asks for every frame to be a key frame.
        configFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, fastMode ? 1 : 0);

        // KEY_BITRATE_MODE exists only from API 21, so older devices keep the codec's default rate
        // control.
        if(Build.VERSION.SDK_INT>=21){
        	configFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        }
        try {
            videoEncoder =  MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            videoEncoder.configure(configFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            configured=true;
            // needsTrack gates addTrack in drainOutput, so no track can be added before a
            // successful configure.
            needsTrack=true;
            return true;
        } catch (Exception e) {
            // On failure the codec reference is dropped, so getInputSurface and start see an
            // unconfigured encoder and return without acting.
            videoEncoder=null;
            LSOLog.e(" en configure error...."+"width:"+width+" height:"+height+" fps:"+frameRate );
            return false;
        }
    }

    /**
     * Configures the encoder and makes an EGL window surface on its input, sharing a context
     * with its own recordable EglCore.
     */
    public boolean setup(int width, int height, int bitrate, int frameRate, String savePath) {
        return setup(null, width, height, bitrate, frameRate, savePath);
    }

    /**
     * Configures the encoder and makes an EGL window surface on its input in the given core; a
     * null core makes a recordable EglCore owned by the encoder.
     */
    public boolean setup(EglCore core, int width, int height, int bitrate, int frameRate, String savePath) {
        if (!configure(width, height, bitrate, frameRate, savePath)) {
            return false;
        }
        // The input surface can only be made between configure and start, so setup has to run
        // before encodeFrame starts the codec.
        Surface surface = getInputSurface();
        if (surface == null) {
            return false;
        }
        if (core == null) {
            core = new EglCore(null, EglCore.FLAG_RECORDABLE);
            // ownCore records that release() must free this core; a core passed in by the caller
            // stays the caller's to release.
            ownCore = true;
        }
        eglCore = core;
        // Frames are drawn into this EGL window surface, and encodeFrame swaps it to hand each
        // frame to the codec.
        windowSurface = new EglWindowSurface(core, surface, true);
        return true;
    }

    public void makeCurrent() {
        if (windowSurface != null) {
            windowSurface.makeCurrent();
        }
    }

    public EGLContext getEGLContext() {
        return eglCore != null ? eglCore.getEGLContext() : null;
    }

    /**
     * Sets the rotation written into the MP4; it takes effect when start() is called.
     */
    public void setRotation(int degrees) {
        this.rotation = degrees;
    }

    public boolean isStarted() {
        return mStarted;
    }

    /**
     * Sends the frame drawn on the window surface to the encoder at ptsUs, starting the encoder
     * first if needed, then drains once. Returns ptsUs, or -1 when the frame was not sent.
     */
    public long encodeFrame(long ptsUs) {
        if (windowSurface == null) {
            return -1;
        }
        // Lazy start: the first encodeFrame starts the codec and the muxer, and if that fails,
        // nothing is swapped.
        if (!mStarted) {
            start();
            if (!mStarted) {
                return -1;
            }
        }
        // The window surface takes nanoseconds, so ptsUs is multiplied by 1000; for example, 40000
        // us becomes 40000000 ns.
        windowSurface.setPresentationTime(ptsUs * 1000);
        windowSurface.swapBuffers();
        // The drain result goes into lastResult rather than being returned, so ptsUs is returned
        // even when no sample has come out yet.
        lastResult = drainEncoder();
        return ptsUs;
    }

    /**
     * The drain result of the last encodeFrame(): the written pts, -1 for none, -2 when the
     * encoder has ended or failed.
     */
    public long getEncodeState() {
        return lastResult;
    }

    /**
     * The pts of the last frame written into the file, or -1.
     */
    public long getEndTimeUs() {
        return lastPtsUs;
    }

    /**
     * Signals the end of input once and drains until the encoder ends. Returns the last pts
     * written.
     */
    public long signalEndOfStream() {
        if (mStarted && !eosSignaled && videoEncoder != null) {
            try {
                videoEncoder.signalEndOfInputStream();
            } catch (Exception e) {
                LSOLog.e("signalEndOfInputStream error", e);
            }
            // The flag is set even if the signal call threw, so a later call does not retry.
            // drainUntil(0) has no early exit, so it runs until end of stream or until the tries
            // run out.
            eosSignaled = true;
            drainUntil(0);
        }
        return lastPtsUs;
    }

    /**
     * Drains once, or to the end after signalling it when endOfStream is true.
     */
    public long drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            return signalEndOfStream();
        }
        return drainEncoder();
    }


    /**
     * 获取编码器的输入Surface.
     */
    public Surface getInputSurface(){
        // createInputSurface must be called after configure and before start; calling it while the
        // encoder is running is rejected by MediaCodec.
        if(inputSurface==null && videoEncoder!=null && configured){
            inputSurface = videoEncoder.createInputSurface();
        }
        return inputSurface;
    }


    public void start() {
        if (mStarted) {
            LSOLog.w("video yuvEncoder has started, invailable call!");
            return;
        }
        // Without a configured codec or a save path, start returns quietly and mStarted stays
        // false, so every drain then returns -1.
        if(!configured || videoEncoder==null || savePath==null){
            LSOLog.e("ve not configure."+configured+" videoEncoder:"+videoEncoder+"mSavePath"+savePath );
            return ;
        }
        try {
            muxerStarted = false;
            trackAdded = false;
            wroteSample = false;
            // The muxer is created here but only started once the encoder reports its output
            // format, because addTrack needs that format.
            muxer = new MediaMuxer(savePath,MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // MediaMuxer accepts the orientation hint only before its own start, which happens
            // later in drainOutput, so setting it here is in time.
            muxer.setOrientationHint(rotation);
            videoEncoder.start();

            mStarted = true;

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }catch (Exception e) {
            // A failure after the muxer was created leaves mStarted false but keeps the muxer
            // object, which stop() later releases.
            mStarted = false;
            e.printStackTrace();
            LSOLog.e(" start after error. "+e);
        }
    }

    /**
     * 停止编码器并保存生成的MP4, 释放资源.
     */
    public synchronized void stop() {
        // Signalling and draining first lets the remaining frames reach the file before the codec
        // stops; this does nothing if the encoder never started.
        signalEndOfStream();
        // released is set first so the flag is already true even if a codec or muxer call below
        // throws.
        released = true;


        if (videoEncoder != null) {
            // MediaCodec.stop is only legal after start, so a configured but never-started codec
            // is only released.
            if (mStarted) {
                videoEncoder.stop();
            }
            videoEncoder.release();
            videoEncoder = null;
            // When a window surface exists, the Surface is freed later through it in release();
            // only a bare input surface is released here.
            if (windowSurface == null && inputSurface != null) {
                inputSurface.release();
            }
            inputSurface = null;
        }

        if (muxer != null) {
            if (muxerStarted) {
                // MediaMuxer.stop throws when no sample was written, so an empty recording is just
                // released.
                if (wroteSample) {
                    muxer.stop();
                }
            }
            muxerStarted = false;
            muxer.release();
            muxer = null;
        }
        mStarted = false;//标定是否编码开始,true 编码进行中,  false 停止
        // After stop, configure must run again before the encoder can be started.
        configured = false;
    }

    /**
     * Stops the encoder if needed and releases the window surface, its Surface and an own EglCore.
     */
    public synchronized void release() {
        try {
            // A failure in stop is only logged, so the surfaces and the EGL core are still freed.
            stop();
        } catch (Exception e) {
            LSOLog.e("VideoEncoder stop error", e);
        }
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        } else if (inputSurface != null) {
            inputSurface.release();
        }
        inputSurface = null;
        // A core passed to setup belongs to the caller and is not released here.
        if (eglCore != null && ownCore) {
            eglCore.release();
        }
        eglCore = null;
        ownCore = false;
    }

    /**
     * muxer已开启, 或者还没有添加过track时, 可以取编码数据.
     */
    private boolean isDrainBlocked(){
        // Despite the name, true means draining may proceed: the muxer is running, or no track has
        // been added yet so the format-change event can still add it.
        synchronized(this) {
            if (muxerStarted) {
                return true;
            }

            if (!trackAdded) { // 还没添加track.
                return true;
            }
            return false;
        }
    }
    /**
     * Any exception is mapped to -2, the same value as end of stream, so callers stop draining.
     */
    public long drainEncoder() {
        try {
            long result = drainOutput();
            if (result >= 0) {
                // lastPtsUs advances only on real timestamps, so -1 and -2 leave the last written
                // pts in place.
                lastPtsUs = result;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2;
    }


    /**
     * 循环取出编码数据, 直到写入的时间戳达到threshWriteUs, 编码结束, 或者多次取不到数据.
     * 返回最后写入的时间戳.
     */
    protected  long drainUntil(long threshWriteUs) {
        if(!mStarted){
            return -1;
        }
        // With 50 tries, a 10 ms dequeue timeout and a 1 ms sleep, one call waits at most about 50
        // x 11 = 550 ms for output that never comes.
        int maxTry=50;
        int drainTryTimes=0;
        boolean isOut=false;
        long nowWritePostTime=-1;
        long videoEncodeTimeMs=0;
        try{
            // Only -1 results count as tries, so a steady flow of samples can keep the loop going
            // well past 50 drains.
            while (drainTryTimes<maxTry && !isOut) {
                videoEncodeTimeMs=drainOutput();
                if (videoEncodeTimeMs >= 0) {
                    lastPtsUs = videoEncodeTimeMs;
                }
            	if(videoEncodeTimeMs==-2){ //结束了.
            		break;
            	}else if(videoEncodeTimeMs==-1){
            		drainTryTimes++;
            		TimeUtil.sleepMillis(1);   //等待编码器输出. 睡眠1MS
            	}else {
            		// Only positive timestamps are recorded, so a frame at 0 us leaves the result
            		// at -1.
            		if (videoEncodeTimeMs > 0){
            			nowWritePostTime=videoEncodeTimeMs;
            			// A threshold of 1000 us or less disables the early exit, so draining
            			// continues until end of stream or until the tries run out.
            			if(threshWriteUs >1000 && videoEncodeTimeMs >=threshWriteUs){
                            isOut=true; //已经完成给的时间.
                        }
                    }
			    }
            }
          
            if(drainTryTimes>20){
                LSOLog.w("after slice end of drain out:"+drainTryTimes+"/"+maxTry);
            }
            return nowWritePostTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 取出一帧编码数据写入muxer, 并返回写入的时间戳.
     * 返回-1表示暂无数据, -2表示编码结束.
     */
    private long drainOutput() throws Exception {
        if(!mStarted){
            return -1;
        }
        if(isDrainBlocked() && videoEncoder!=null){
            // The output buffer array is fetched up front and refreshed on
            // INFO_OUTPUT_BUFFERS_CHANGED, because the indexes from dequeueOutputBuffer point into
            // it.
            ByteBuffer[] encodedBuffers =  videoEncoder.getOutputBuffers();
            long videoEncodeOutTime=-1;//编码的时间
            BufferInfo info = new BufferInfo();
            int outputBufferIndex;

            // Each call writes at most one media sample: the loop only keeps going for
            // buffer-changed, format-changed and invalid indexes.
            while ((outputBufferIndex = videoEncoder.dequeueOutputBuffer(info,  10000)) != MediaCodec.INFO_TRY_AGAIN_LATER){
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encodedBuffers = videoEncoder.getOutputBuffers();   //在改变了.
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outputFormat = videoEncoder.getOutputFormat();  //格式发生改变. 获取格式.
                    synchronized (this) {
                        // The track is added and the muxer started exactly once; trackAdded stays
                        // true afterwards, so a later format change cannot add a second track.
                        if (!muxerStarted && needsTrack && !trackAdded && outputFormat != null) {
                            // addTrack has to come before muxer.start, and both use the format the
                            // codec reports, which carries the codec config.
                            videoTrackIndex = muxer.addTrack(outputFormat);
                            trackAdded = true;
                            muxer.start();//开启muxer
                            muxerStarted = true;
                        }
                    }
                } else {
                    if (outputBufferIndex < 0) {
                        LSOLog.e(" yuvEncoder.dequeueOutputBuffer: "+outputBufferIndex);
                        // Other negative codes are logged and skipped, and dequeuing goes on.
                        continue;
                    }

                    ByteBuffer outData = encodedBuffers[outputBufferIndex];
                    // Codec-config data is dropped here because the muxer gets SPS/PPS from the
                    // output format given to addTrack.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        videoEncoder.releaseOutputBuffer(outputBufferIndex, false);
                        // This break leaves videoEncodeOutTime at -1, so a config buffer counts as
                        // no output for the caller.
                        break;
                    }else if((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) !=0 ){

                        // The end-of-stream buffer is not released, and the -2 result tells
                        // callers to stop draining.
                        videoEncodeOutTime=-2;
                        break;
                    }else{
                        // Samples that arrive before the muxer starts, or that are empty, are
                        // released without being written, but their timestamp is still returned.
                        if (info.size != 0 && outData!=null && muxer!=null && muxerStarted) {
                            // position and limit restrict the write to the valid region [offset,
                            // offset+size) of the shared buffer.
                            outData.position(info.offset);
                            outData.limit(info.offset+ info.size);

                            synchronized (muxerLock) {
                                muxer.writeSampleData(videoTrackIndex, outData, info);
                                wroteSample = true;
                            }
                        }
                        videoEncoder.releaseOutputBuffer(outputBufferIndex, false);
                        videoEncodeOutTime=info.presentationTimeUs;  //编码完成.
                        break;
                    }
                }
            }
            // If the codec has nothing within 10 ms, the loop ends on INFO_TRY_AGAIN_LATER and -1
            // is returned.
            return videoEncodeOutTime;
        }else{
        	return -1;
        }
    }


}
