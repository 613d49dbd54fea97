/*
 * Decodes the first video track of a file on its own thread and collects a set number of evenly
 * spaced thumbnails, passing each one to a listener through Android Handler messages. The
 * constructor probes the file with MediaSource to fix the thumbnail size and the spacing between
 * thumbnails. start() runs run() on a new thread, which builds the extractor, a
 * ThumbnailSurfaceRenderer and a decoder that draws onto the renderer's surface, then drives
 * decodeLoop. The running flag is shared across threads: stop() clears it to end the loop, then
 * waits on stopLock until run() signals. run() always posts a completion message near its end.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.Message;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 缩略图提取类;
 */
public class LSOThumbnailExtract implements Runnable{
    /**
     * Monitor for the handshake between stop() and signalFinished(). stop() waits on it; run()
     * notifies it once decoding has begun and again after cleanup.
     */
    private final Object stopLock = new Object();
    /**
     * Message "what" codes posted to handler. The frame message carries the bitmap in obj and the
     * timestamp split over arg1 and arg2. The error message carries its code in arg1.
     */
    private final int frameMessageWhat=2;       //每一帧提取完成后发送消息;
    private final int completedMessageWhat=3;   //全部完成后发送消息
    private final int errorMessageWhat=4;       //出错后发送消息;
    
    private String filePath;
	private ThumbnailEventHandler handler;
    private MediaSource mediaInfo;
    
	/**
	 * True only while the decoder is set up and decodeLoop may go on. Clearing it from any thread
	 * makes the loop exit at its next check.
	 */
	AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean threadActive = new AtomicBoolean(false);
    private volatile boolean signaled = false;
    
    OnLanSongSDKThumbnailBitmapListener thumbnailListener=null; 
    private OnLanSongSDKErrorListener errorListener=null;
    /**
     * Compared with framesSent in run()'s cleanup to pad the number of delivered frames.
     */
    private long thumbCount;  //总个数. 
    private int thumbWidth=-1;  //每个缩略图的尺寸, 这个尺寸是: 默认初始尺寸. 可以通过接口调整产生的大小. 
    private int thumbHeight=-1; //每个缩略图的尺寸.
    private MediaCodec decoder = null;
    private boolean codecStarted;        // are we running (i.e., started/configured) the codec?
    private ThumbnailSurfaceRenderer renderer=null;
    private MediaExtractor extractor = null;
    private boolean inputEnded=false;
    /**
     * Zero means output is not yet being awaited; it is set on the first INFO_TRY_AGAIN_LATER
     * after input has ended.
     */
    private long eosStartTimeMs=0;  //输入结束后, 开始等待输出的时间

    private long durationUs =0;    //视频时长
    private int timeoutUs = 10000;  //!< time to wait for input buffers
    /**
     * Reset at the start of each run and compared with thumbCount during cleanup.
     */
    int framesSent=0; //当前发过去的帧数.

 private long seekTimeUs=0;  //当前提取的位置时间, 单位微秒.
 /**
  * Replaced in the constructor by durationUs / count.
  */
 private long intervalUs=1000*1000;//提取缩率图的间隔,
 /**
  * Package-visible. When set, run()'s cleanup sends it again to make up any frames short of
  * thumbCount.
  */
 Bitmap lastBitmap=null;
 /**
  * Seek target last applied in decodeLoop. It starts at -1 so that any non-zero seekTimeUs
  * triggers a seek.
  */
 private long lastSeekUs=-1;

    /**
     * 创建缩略图提取;
     *
     * @param f  - 原始视频文件;
     * @param count - 总共提取多所帧; 会根据时长自动来计算
     */
    public LSOThumbnailExtract( String f, int count )throws Exception {

        thumbWidth=-1;
        thumbHeight=-1;
        this.filePath=f;
        Looper looper;
        // Messages go to the calling thread's Looper if it has one, otherwise to the main Looper,
        // so they are handled on that thread rather than on the decode thread.
        if ((looper = Looper.myLooper()) != null) {
            this.handler = new ThumbnailEventHandler(this,this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            this.handler = new ThumbnailEventHandler(this,this, looper);
        } else {
            this.handler = null;
            LSOLog.e("Unable to obtain the thread Looper, may not be able to send listener;");
        }

        mediaInfo=new MediaSource(this.filePath);
        // Throws unless the file prepares, has a video track and count is positive. The thumbnail
        // is fitted into a 192x192 box, then alignTo32 is applied to each side.
        if(mediaInfo.prepare() && mediaInfo.hasVideo() && count>0 ){

            Vector2 moveTo = TimeUtil.fitInside(mediaInfo.getWidth(),mediaInfo.getHeight(), 192, 192);

            thumbWidth=(int)moveTo.x;
            thumbHeight=(int) moveTo.y;

            thumbWidth=TimeUtil.alignTo32(thumbWidth);
            thumbHeight=TimeUtil.alignTo32(thumbHeight);
            LSOLog.d("comp size  width x height is :"+thumbWidth+ " x "+thumbHeight);

            this.durationUs=mediaInfo.getDurationUs();
            this.thumbCount=count;
            framesSent=0 ;
            // Spacing between thumbnails. For example, a 10,000,000 us video with count 10 gives
            // 1,000,000 us. Integer division truncates, so 10,000,000 / 3 gives 3,333,333.
            intervalUs=durationUs/count;
        }else{
            throw new Exception("LSOThumbnailExtract error. file error :"+f);
        }
    }

    public int getWidth() {  //得到原始视频的真实宽度;
        return  mediaInfo.getWidth();
    }
    public int getHeight() {//得到原始视频的真实高度;
        return  mediaInfo.getHeight();
    }
    /**
     * 获得视频的播放时长; 单位是us微秒
     *
     * @return
     */
    public long getDurationUs() {
        return durationUs;
    }

    public int getThumbnailWidth() {
        return thumbWidth;
    }

    public int getThumbnailHeight() {
        return thumbHeight;
    }

    public boolean hasAudio() {
        return mediaInfo.hasAudio();
    }
    /**
     * 设置输出到ImageView的宽度 和高度; 本函数将影响 设置进去的ImageView 最后得到的 bitmap 宽高。
     * 本接口参数的说明:
     * 参数调整: 直接调整显示的宽度 高度;
     */
    public  void setScaleSize( int width, int height ){

        // Ignored once decoding runs, because the renderer is built with the size in effect when
        // run() starts. Non-positive values are also ignored.
        if( width>0 && height>0 && !running.get()){
            thumbWidth=width;
            thumbHeight=height;
        }
    }

    public void start(){
        // threadActive is claimed here and cleared by run() once resources are released, so two
        // quick calls start only one thread.
        if(!running.get() && threadActive.compareAndSet(false,true)){
            new Thread(this).start();
        }
    }

    public void stop() {
        // Clearing running makes decodeLoop exit. The wait then blocks the caller for up to 3000
        // ms until run() calls signalFinished, which it does at the end of its cleanup. If nothing
        // is running, the method returns at once.
        if (running.get()) {
            running.set(false);
            signaled = false;
            synchronized(stopLock) {
                try {
                    stopLock.wait(3000);
                }
                catch (InterruptedException ie) {}
            }
        }
        running.set(false);
    }
    public void release(){
        stop();
    }

    private void signalFinished() {
        // notify wakes a single thread waiting in stop().
        synchronized (stopLock) {
            signaled = true;
            stopLock.notify();
        }
    }

    @Override
    public void run() {
       try {
            // State is reset on every run, so the same instance can be started again after an
            // earlier run has ended.
            if (!running.get()) {
                inputEnded=false;
                eosStartTimeMs=0;
                seekTimeUs=0;
                lastSeekUs=-1;
                framesSent=0;

                extractor = new MediaExtractor( );
                extractor.setDataSource( filePath );

                // With no video track, error 1209 is posted, and the finally block still releases
                // resources and posts completion.
                int trackIndex = findVideoTrack( extractor);
                if(trackIndex<0){
                    LSOLog.e("file is not video file!"+filePath);
                    this.sendError(1209);
                }else{
                    extractor.selectTrack( trackIndex );
                    MediaFormat mediaFormat = extractor.getTrackFormat( trackIndex );
                    // The track's own duration replaces the value from MediaSource, and the seek
                    // stop test in decodeLoop uses this one. intervalUs was already computed from
                    // the earlier value and is not recomputed.
                    durationUs=mediaFormat.getLong(MediaFormat.KEY_DURATION);

                    // The renderer's surface is built at the thumbnail size and the source
                    // rotation. It becomes the decoder's output, so decoded frames go to it
                    // instead of to byte buffers.
                    renderer = new ThumbnailSurfaceRenderer(this,thumbWidth,thumbHeight, (int)mediaInfo.vRotateAngle);

                    String avcType=mediaFormat.getString(MediaFormat.KEY_MIME);

                    decoder = MediaCodec.createDecoderByType( avcType );
                    decoder.configure(mediaFormat,renderer.surface,null,0);
                    decoder.start();
                    codecStarted=true;
                    // running is set before signalFinished, so a stop() call made from this point
                    // on takes the waiting path.
                    running.set(true);
                    signalFinished();
                  this.decodeLoop( extractor,decoder,renderer);
                }
            }
        } catch (Exception e) {
            // Any failure during setup or decoding is reported as error 1200, and the cleanup
            // below still runs.
            e.printStackTrace();
            sendError(1200);
        }finally{

            // Pads the listener's total up to thumbCount by sending the last bitmap again with
            // timestamp 0. For example, count 10 with 7 sent queues 3 copies. Skipped when no
            // bitmap was stored or no listener is set.
            if( framesSent<this.thumbCount && lastBitmap!=null && thumbnailListener!=null ){ //补上后面的图片;
                for(int i=0;i<(thumbCount-framesSent);i++){
                    sendFrame(lastBitmap,0);
                }
            }

            running.set(false);

            // Release order is renderer, then codec (stopped only if it was started), then
            // extractor. Each reference is set to null so a later run starts fresh.
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }
            if (decoder != null) {
                if (codecStarted) {
                    decoder.stop();
                    codecStarted = false;
                }
                decoder.release();
                decoder = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            // Cleared before the completion message, so start() can launch a new thread as soon as
            // completion is delivered.
            threadActive.set(false);
           
            this.sendCompleted();

            this.signalFinished();

        }
    }
    /**
     * Sets a listener to invoke when the frame is available at some timestamp::
     * @param l
     */
    public void setOnLanSongSDKThumbnailBitmapListener(OnLanSongSDKThumbnailBitmapListener l){
		this.thumbnailListener=l;
	}
    /**
     * Sets a listener to invoke when an error occurs.
     * @param l
     */
    public void setOnLanSongSDKErrorListener(OnLanSongSDKErrorListener l){
        this.errorListener=l;
    }

    /**
     * 用户自己调用的函数;
     * @param err
     */
    public void doOnErrorListener(int err ){
        if(errorListener !=null){
            errorListener.onLanSongSDKError(err);
        }
    }

    /**
     * 估计出错了.
     * @param err
     */
    private  void sendError(int  err ){
        if (this.handler != null){
            Message msg = handler.obtainMessage(errorMessageWhat);
            msg.arg1=err;
            this.handler.sendMessage(msg);
        }
    }

    /**
     * 7) 每一帧提取完成后,调用本函数;用handler返回.
     *
     * @param bitmap bitmap对象.
     */
    final void sendFrame(Bitmap bitmap, long timeUs) {
        if (this.handler != null) {
            Message msg = handler.obtainMessage(frameMessageWhat);
            msg.obj = bitmap;
            // The 64-bit time is split into two ints: arg1 holds the high 32 bits and arg2 the low
            // 32. For example, 5,000,000 us gives arg1 0 and arg2 5,000,000. A receiver rebuilds
            // it as ((long) arg1 << 32) | (arg2 & 0xFFFFFFFFL).
            msg.arg1 = (int) (timeUs >> 32);
            msg.arg2 = (int) timeUs;
            this.handler.sendMessage(msg);
        }
    }

    /**
     *   8) 完成后调用本函数, 发送消息出去
     */
    public  void  sendCompleted(){
        if (this.handler != null){
            Message msg = handler.obtainMessage(completedMessageWhat);
            this.handler.sendMessage(msg);
        }
    }

	/**
	 * Returns the index of the first track whose MIME type starts with "video/", or -1 when there
	 * is none.
	 */
	private static int findVideoTrack( MediaExtractor ex) {
        int trackCount = ex.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = ex.getTrackFormat(i);
            String mime=format.getString(MediaFormat.KEY_MIME);
            if( mime.startsWith("video/") ){
                return i;

            }
        }
        return -1;
    }

	/**
	 * Feeds samples in and drains output on one thread until running is cleared. That happens at
	 * end of stream, after a stall once input has ended, or when the target comes within one
	 * second of the end. Each output buffer moves seekTimeUs on by intervalUs, and the next input
	 * step seeks there, so about one frame per interval is decoded.
	 */
	private void decodeLoop(MediaExtractor extractor,MediaCodec decoder,ThumbnailSurfaceRenderer  renderer) throws Exception {

        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        while( running.get() ){
            // Feed more data to the decoder.
            if( !inputEnded && running.get() ){

                // Seeks only when the target has changed; the first target, 0, decodes from the
                // start without seeking. The seek lands on the preceding sync frame, and flush
                // drops samples already queued for the old position.
                if(seekTimeUs !=0 && lastSeekUs !=seekTimeUs ){
                    extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    decoder.flush();
                    lastSeekUs=seekTimeUs;
                }
                int inputBufIndex = decoder.dequeueInputBuffer(10000);
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                    int  sampleSize=extractor.readSampleData(inputBuf, 0);
                    // A negative size means the extractor has no more samples. An empty buffer
                    // flagged END_OF_STREAM is queued, and no more input is fed after it.
                    if( sampleSize < 0){
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEnded=true;
                    }else {
                        long presentationTimeUs=extractor.getSampleTime();
                        int sampleFlags = extractor.getSampleFlags();
                        decoder.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, extractor.getSampleFlags() );
                        extractor.advance();
                    }
                }
            }

            if( !running.get() ){
                break;
            }

            int res = decoder.dequeueOutputBuffer(info, 10000);
            if (res >= 0) {

                if( (info.flags &MediaCodec. BUFFER_FLAG_END_OF_STREAM)!=0 ){
                    this.running.set(false);
                }else{
                    if( this.running.get() ){
                        // Empty buffers are released without rendering. Otherwise the buffer is
                        // released to the surface and, once the renderer reports the image has
                        // arrived, it is drawn and saved with its presentation time.
                        boolean doRender = (info.size != 0);
                        decoder.releaseOutputBuffer(res, doRender);
                        if (doRender && running.get()) {
                        	if(renderer.awaitNewImage()){
                        		 renderer.drawImage();
                                 renderer.saveFrame(info.presentationTimeUs );
                        	}
                           
                        }
                    }
                }
                // Advances once per output buffer, the end-of-stream one included. For example, a
                // 10,000,000 us file with 1,000,000 us spacing stops after the output for target
                // 9,000,000: the new target 10,000,000 exceeds 9,000,000.
                seekTimeUs+=intervalUs;  //递增.
                if(seekTimeUs>(durationUs-1000*1000)){ //距末尾不足1秒时结束.
                    running.set(false);
                }
            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                LSOLog.e("framePool output buffers changed");
            } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = decoder.getOutputFormat();
            }else if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // After input has ended, the loop gives up once more than 20 ms have passed since
                // the first empty poll.
                if( inputEnded ){
                    if(eosStartTimeMs==0){
                        eosStartTimeMs=System.currentTimeMillis();
                    }else{
                        long gap=System.currentTimeMillis()-eosStartTimeMs;
                        if(gap>20 ){
                            this.running.set(false);
                        }
                    }
                }
            }else {
                LSOLog.e("framePool.dequeueOutputBuffer: " + res);
            }
        }
        if( running.get()){
            renderer.saveFrame(info.presentationTimeUs );
        }
        this.running.set(false);
    }

    /**
     * 由handler调用, 返回每一帧缩略图;
     */
    static void notifyThumbnailBitmap(LSOThumbnailExtract extract, Bitmap bitmap) {
        if (extract.thumbnailListener != null) {
            extract.thumbnailListener.onThumbnailBitmap(bitmap);
        }
    }

    /**
     * 由handler调用, 通知提取完成;
     */
    static void notifyCompleted(LSOThumbnailExtract extract) {
        if (extract.thumbnailListener != null) {
            // Always reports success with true.
            extract.thumbnailListener.onCompleted(true);
        }
    }

}
