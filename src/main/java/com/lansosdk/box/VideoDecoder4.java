/*
 * Pulls sampled frames out of a video file. prepare opens the path with MediaExtractor, selects
 * the first video track and reads its size, duration and rotation. start launches run on a new
 * thread, which builds a YuvFrameSource on that thread, points a MediaCodec decoder at its
 * Surface, and loops feeding samples in and taking frames out. The frame source waits for each
 * rendered frame, draws it and reads it back for listener. After each decoded buffer the target
 * time moves ahead by frameIntervalUs and the next input pass seeks there, so frames come from
 * roughly one-second steps until the end of the file or until stop clears running.
 */
package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoDecoder4 implements Runnable
{

   private  MediaCodec decoder = null;
    private boolean decoderStarted;

    // video properties
    private int videoWidth;
    private int videoHeight;
    private int rotation;

    private YuvFrameSource frameSource = null;

    // decoder
    private MediaExtractor extractor = null;
    private MediaFormat format;



    private long durationUs = 0;
    private int outWidth = -1;
    private int outHeight = -1;

    private String path;

    /**
     * Shared with YuvFrameSource.awaitFrame, which stops waiting once this is false.
     */
    AtomicBoolean running=new AtomicBoolean(false);
    private boolean inputEnded = false;
    /**
     * Time of the first empty output poll after input ended; 0 means it has not been recorded yet.
     */
    private long stallStartMs = 0;

    FrameCallback2 listener = null;

    // sync
    private final Object lock = new Object();
    private volatile boolean frameReady = false;


    private int readTimeoutUs = 10000;

   /**
    * The next target position. While it is 0 no seek happens, so the first buffer is decoded from
    * the start of the track.
    */
   private long seekTimeUs = 0;
    private long frameIntervalUs=(1000*1000);
     /**
      * The last target actually sought to, so each new target triggers exactly one seek and flush.
      */
     private long lastSeekUs=-1;

    public VideoDecoder4(String _path)
    {

        this.outWidth = -1;
        this.outHeight = -1;

        this.path=_path;
    }

    /**
     * Must run before start, because run reads format, the dimensions and the rotation set here.
     * It returns false when there is no video track, when the source cannot be opened, or when
     * width, height or duration is not positive; the last case also releases the extractor.
     */
    public final boolean prepare()
    {

        this.extractor = new MediaExtractor();
        try {
            this.extractor.setDataSource(this.path);


            int trackIndex ;
            if ((trackIndex = VideoDecoder4.findVideoTrack(this.extractor)) < 0) {
                LSOLog.e("file is not video file!"+this.path);
                return false;
            }
            this.extractor.selectTrack(trackIndex);
            this.format = this.extractor.getTrackFormat(trackIndex);

            this.durationUs = this.format.getLong("durationUs");
            this.videoWidth = this.format.getInteger("width");
            this.videoHeight = this.format.getInteger("height");
            this.rotation = 0;
            // Rotation is optional in the track format; when reading it throws, rotation stays 0.
            try {
                this.rotation = this.format.getInteger("rotation-degrees");
            } catch (Exception e) {
                LSOLog.w(" get duration error.");
                this.rotation = 0;
            }
            if ((this.videoWidth <= 0) || (this.videoHeight <= 0) || (this.durationUs <= 0)) {
                this.extractor.release();
                return false;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public final void setListener(FrameCallback2 callback){
        this.listener=callback;
    }

    /**
     * A thread is launched only when running is false and TimeUtil reports not authorized. The
     * flag is set before the thread starts, so a second start call made before run clears it
     * launches nothing more.
     */
    public final void start() {


        if(!running.get()){
           if(!TimeUtil.isAuthorized()){
               TimeUtil.setAuthorized(true);
               new Thread(this).start();
           }
        }

    }

    /**
     * Only clears the flag. The worker thread sees the change at its next check, and run does the
     * releasing.
     */
    public final void stop()
    {
        running.set(false);

    }

    private void signalFrameReady()
    {
        synchronized (this.lock) {
            frameReady= true;
            lock.notify();
        }
    }




    @Override
    public final void run()
    {

        try{
            // The output size defaults to the video size, swapped for a rotation of 90 or 270. A
            // 1920x1080 track with rotation 90 gives 1080x1920 before TimeUtil.computeEncodeSize
            // adjusts it.
            if(!running.get()){
                if ((this.outWidth == -1) || (this.outHeight == -1)) {
                    this.outWidth = this.videoWidth;
                    this.outHeight = this.videoHeight;
                    if ((this.rotation == 90) || (this.rotation == 270)) {
                        this.outWidth = this.videoHeight;
                        this.outHeight = this.videoWidth;
                    }
                }

                Vector2 size=TimeUtil.computeEncodeSize(this.outWidth, this.outHeight) ;
                this.outWidth = (int)size.x;
                this.outHeight = (int)size.y;

                // The frame source makes its EGL context current on this worker thread, which is
                // why awaitFrame, render and readFrame below are all called from here.
                this.frameSource = new YuvFrameSource(this, this.outWidth, this.outHeight, this.rotation);
                this.decoder = MediaCodec.createDecoderByType(this.format.getString("mime"));

                this.decoder.configure(this.format, this.frameSource.surface, null, 0);
                this.decoder.start();
                this.decoderStarted = true;
                running.set(true);

                // video decoder loop
                MediaExtractor extractor = this.extractor;
                MediaCodec codec = this.decoder;
                YuvFrameSource frameSource = this.frameSource;
                ByteBuffer[] inputBuffers = codec.getInputBuffers();
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                while (this.running.get()) {
                    if ((!this.inputEnded) && (this.running.get())) {

                        // Seeks to the sync frame at or before the target, then flushes. The flush
                        // drops all queued input and pending output, so the next output starts
                        // from that sync frame.
                        if((this.seekTimeUs !=0) && (this.lastSeekUs !=this.seekTimeUs)){
                            extractor.seekTo(this.seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                            codec.flush();
                            this.lastSeekUs=this.seekTimeUs;
                        }

                        // read/queue input data
                        int inputBufferId = this.decoder.dequeueInputBuffer(10000);
                        if (inputBufferId >= 0) {
                            ByteBuffer inputBuffer = inputBuffers[inputBufferId];
                            int inputSize = this.extractor.readSampleData(inputBuffer, 0);
                            // A negative size means the extractor has no more samples. An empty
                            // buffer carrying the end-of-stream flag is queued once, and
                            // inputEnded stops further reads.
                            if (inputSize < 0) {
                                this.decoder.queueInputBuffer(inputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                this.inputEnded = true;
                            } else {
                                long sampleTime = this.extractor.getSampleTime();
                                int sampleFlags = this.extractor.getSampleFlags();
                                this.decoder.queueInputBuffer(inputBufferId, 0, inputSize, sampleTime, this.extractor.getSampleFlags());
                                this.extractor.advance();
                            }
                        }
                    }

                    if (this.running.get()) {
                        int decoderStatus = codec.dequeueOutputBuffer(bufferInfo, 10000);
                        if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // After input has ended, the first timeout records the time, and any
                            // later timeout more than 20 ms after it stops the loop.
                            if (this.inputEnded)
                            {
                                if (this.stallStartMs == 0)
                                    this.stallStartMs = System.currentTimeMillis();
                                else if (System.currentTimeMillis() - this.stallStartMs > 20)
                                    running.set(false);
                            }
                        }
                        else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                            LSOLog.e("framePool output buffers changed");
                        else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                            codec.getOutputFormat();
                        else if (decoderStatus < 0)
                            LSOLog.e("framePool.dequeueOutputBuffer: " + decoderStatus);
                        else {
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                                running.set(false);
                            else if (this.running.get()) {
                                // Buffers of size 0 are released without rendering. Releasing with
                                // render true sends the frame to the Surface, and awaitFrame then
                                // waits for that Surface's callback, so the release has to come
                                // first.
                                boolean doRender = bufferInfo.size != 0;

                                codec.releaseOutputBuffer(decoderStatus, doRender);
                                if (doRender && this.running.get()) {
                                    if(frameSource.awaitFrame()){
                                        frameSource.render();
                                        frameSource.readFrame(bufferInfo.presentationTimeUs);
                                    }
                                }
                            }

                            // step to the next sampling position after each decoded buffer
                            this.seekTimeUs =this.seekTimeUs+this.frameIntervalUs;
                            // With durationUs 5,000,000 the target goes 1 s, 2 s, 3 s and 4 s;
                            // then 5,000,000 exceeds 4,000,000 and the loop ends. The
                            // end-of-stream buffer advances the target too.
                            if (this.seekTimeUs > this.durationUs - 1000*1000){
                                break;
                            }
                        }
                    }
                }




                // The seek-limit break is the one loop exit that can leave running true. In that
                // case this reads the framebuffer once more, using the last presentation time.
                if(running.get()){
                    frameSource.readFrame(bufferInfo.presentationTimeUs);
                }
                // release resources
                if (this.frameSource != null)
                {
                    // Each resource is nulled after release, so if a later step throws,
                    // releaseAfterError skips what is already gone.
                    this.frameSource.dispose();
                    this.frameSource = null;
                }

                if (this.decoder != null)
                {
                    if (this.decoderStarted) {
                        this.decoder.stop();
                        this.decoderStarted = false;
                    }
                    this.decoder.release();
                    this.decoder = null;
                }


                if (this.extractor != null)
                {
                    this.extractor.release();
                    this.extractor = null;
                }
                if(this.listener !=null){
                    running.get();
                }
                running.set(false);
                // Sets frameReady and wakes one waiter on lock once running is cleared.
                signalFrameReady();
            }
            // Cleared on both exits so a later start can launch a new thread.
            TimeUtil.setAuthorized(false);
        }catch(Exception e){
            // Any failure ends here, including one in building the frame source or configuring the
            // codec; running is cleared first and then whatever exists is released.
            running.set(false);
            releaseAfterError();
            TimeUtil.setAuthorized(false);
            e.printStackTrace();
             LSOLog.e("get video frame error. ");
            return;
        }

    }

    /**
     * Each release sits in its own try, so one failing step does not skip the rest; the fields are
     * nulled either way.
     */
    private void releaseAfterError()
    {
        try {
            if (this.frameSource != null) this.frameSource.dispose();
        } catch (Exception ignored) { }
        this.frameSource = null;
        try {
            if (this.decoder != null && this.decoderStarted) this.decoder.stop();
        } catch (Exception ignored) { }
        this.decoderStarted = false;
        try {
            if (this.decoder != null) this.decoder.release();
        } catch (Exception ignored) { }
        this.decoder = null;
        try {
            if (this.extractor != null) this.extractor.release();
        } catch (Exception ignored) { }
        this.extractor = null;
    }

    /**
     * Returns the index of the first track whose MIME type starts with "video/", or -1 when there
     * is none.
     */
    private static int findVideoTrack(MediaExtractor mediaExtractor)
    {
        int trackCount = mediaExtractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            MediaFormat trackFormat = mediaExtractor.getTrackFormat(i);
            String mime = trackFormat.getString("mime");

            if (mime.startsWith("video/")) {
                return i;
            }
        }

        return -1;
    }
}
