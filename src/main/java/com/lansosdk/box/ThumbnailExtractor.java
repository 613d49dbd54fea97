/*
 * Extracts roughly one frame per second from a video file. The constructor opens the file with
 * MediaExtractor and records the first video track's format, size, duration and rotation. start
 * runs run on a new thread, which decodes through MediaCodec into an EglFrameSource surface. After
 * each output buffer, run moves the target time one interval forward so that the next input pass
 * seeks there. running is shared between the caller and that thread: stop clears it to end the
 * loop, and onEnd reaches the listener only when decoding finishes without a stop.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  按固定间隔从视频中抽取帧.
 */
public final class ThumbnailExtractor implements Runnable, FrameSourceHost {
	
	private MediaCodec decoder = null;

	private boolean decoderStarted;

	private EglFrameSource outputSurface = null;

	private MediaExtractor extractor = null;
	private int videoWidth;
	private int videoHeight;
	protected int displayWidth;
	protected int displayHeight;
   
	private int rotation;
	
	private MediaFormat trackFormat;
	
	private long durationUs = 0;
	private int targetWidth = -1;
	private int targetHeight = -1;

	private String filePath;
	
	AtomicBoolean running = new AtomicBoolean(false);
	private boolean inputEos = false;
	private long eosTimeMs = 0;
	
	FrameListener4 frameListener = null;
	
	private final Object lock = new Object();
	private volatile boolean frameReady = false;
	private int timeoutUs=10*1000;
	
	private long currentTimeUs = 0;
	private long frameIntervalUs=1*1000*1000;
    private long lastSeekUs = -1;
	
	public ThumbnailExtractor(String path)
	{
		// Targets are fixed at 192 by 192 here, so run falls back to the video size only when they
		// are still -1.
		this.targetWidth =192;
		this.targetHeight = 192;
		
		this.filePath = path;
		
		openSource();
	}
	
	private boolean openSource() {
		
		extractor = new MediaExtractor();
		
		try {
			extractor.setDataSource(filePath);
			
			// A file without a video track logs and returns false with trackFormat left unset.
			int videoTrackIndex = findVideoTrack(extractor);
			if(videoTrackIndex < 0)
			{
				LSOLog.e("file is not video file!"+filePath);
				return false;
			}

			// select the first video track we find, ignore the rest
			extractor.selectTrack(videoTrackIndex);
			
			trackFormat = extractor.getTrackFormat(videoTrackIndex);
			
			// A missing duration, width or height key throws, which the outer catch turns into a
			// false return.
			durationUs = trackFormat.getLong(MediaFormat.KEY_DURATION);
			this.videoWidth = trackFormat.getInteger(MediaFormat.KEY_WIDTH);
			this.videoHeight = trackFormat.getInteger(MediaFormat.KEY_HEIGHT);
			
			this.rotation = 0;

			// Rotation is optional: a missing key throws, and the angle falls back to 0.
			try {
				this.rotation = trackFormat.getInteger(MediaFormat.KEY_ROTATION);
			} catch (Exception e) {
				LSOLog.d(" get duration error." + e.getLocalizedMessage());
				this.rotation = 0;
			}
			
			// For 90 or 270 degrees the display size swaps the axes: a 1920x1080 track rotated 90
			// reports 1080x1920.
			if(this.rotation==90 || this.rotation==270)
			{
				this.displayWidth = videoHeight;
				this.displayHeight = videoWidth;
			}
			else
			{
				this.displayWidth = videoWidth;
				this.displayHeight = videoHeight;
			}
			
			
			// A non-positive size or duration releases the extractor and reports failure.
			if(this.videoWidth<=0 ||this.videoHeight<=0||this.durationUs<=0 )
			{
				 extractor.release();
				 return false;
			}
			

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public final void setFrameListener(FrameListener4 listener){
		this.frameListener = listener;
	}
	/**
	 * Begins the conversion process
	 */
	public final void start() {
		if (!running.get()) {
			new Thread(this).start();
		}
	}
	
	private void signalFrameReady() {
		synchronized (lock) {
			frameReady = true;
			lock.notify();
		}
	}

	@Override
	public final void run() {

		try {

			// Returns at once if another run is already active.
			if (running.get()){
				return;
			}
			
            if(targetWidth == -1 || targetHeight == -1){
            	this.targetWidth = this.videoWidth;
                this.targetHeight = this.videoHeight;
                if(this.rotation == 90 || this.rotation == 270)
            	{
                	this.targetWidth = this.videoHeight;
                    this.targetHeight = this.videoWidth;
            	}
            }
            
			// The decoder is configured with this surface, so decoded frames land on it at the
			// target size with the track's rotation.
			outputSurface = new EglFrameSource(this, this.targetWidth, this.targetHeight, this.rotation);

			decoder = MediaCodec.createDecoderByType(this.trackFormat.getString(MediaFormat.KEY_MIME));
			decoder.configure(trackFormat, outputSurface.surface, null, 0);
			decoder.start();
			decoderStarted = true;
			
			
			running.set(true);
			 
			boolean outputDone = false;
			MediaExtractor ext = extractor;
			
			MediaExtractor decExtractor  = ext;
            MediaCodec videoDecoder = decoder;

            ByteBuffer[] decoderInputBuffers = videoDecoder.getInputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            
            EglFrameSource stillDecoderSurface = outputSurface;
            
            while (running.get()  && !outputDone) {
                // Feed more data to the decoder.
                if (!inputEos && running.get()) {
                	
                    // On the first pass currentTimeUs is 0, so reading starts at the beginning.
                    // Each later target causes one seek to the previous sync frame and a flush,
                    // which discards input and output still held by the codec.
                    if( this.currentTimeUs!=0)
                    {
                    	if(this.lastSeekUs != this.currentTimeUs)
                        {
                    		decExtractor.seekTo(currentTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                            videoDecoder.flush();
                        	
                        	this.lastSeekUs = this.currentTimeUs;
                        }
                        
                    }
                    
                    int inputBufIndex = videoDecoder.dequeueInputBuffer(10000);
                    if (inputBufIndex >= 0) {
                        ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                        int chunkSize = decExtractor.readSampleData(inputBuf, 0);
                        // A negative size means the extractor has no more samples, so an empty
                        // buffer with the end-of-stream flag is queued and no further input is
                        // fed.
                        if (chunkSize < 0) {
                            // End of stream -- send empty frame with EOS flag set.
                            videoDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEos = true;
                        }
                        else {
                            long presentationTimeUs = decExtractor.getSampleTime();

                            videoDecoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
                                    presentationTimeUs, decExtractor.getSampleFlags());
                            decExtractor.advance();

                           
                        }
                    }
                }


                if(!running.get()){
                    continue;
                }

                int decoderStatus = videoDecoder.dequeueOutputBuffer(info, 10000);
                if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                    if(inputEos){
                    	// The clock starts at the first empty poll after input ends, not when the
                    	// end-of-stream flag was queued.
                    	if(eosTimeMs==0){
                    		eosTimeMs = System.currentTimeMillis();
                    	}else{
                    		if(System.currentTimeMillis() - eosTimeMs>20){	 //输入结束后超过20ms没有输出, 直接退出
                    			outputDone = true;
                    		}
                    	}
                    }
                    
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not important for us, since we're using Surface
                	LSOLog.e("framePool output buffers changed");
                }else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    videoDecoder.getOutputFormat();
                    
                } else if (decoderStatus < 0) {
                	LSOLog.e("framePool.dequeueOutputBuffer: " + decoderStatus);
                    
                } else { // decoderStatus >= 0
                    boolean doRender = false;
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    } else if(running.get()) {
                        // Only non-empty buffers are rendered to the surface; awaitFrame must
                        // confirm the frame arrived before it is drawn and read with its
                        // presentation time.
                        doRender = info.size != 0;

                        videoDecoder.releaseOutputBuffer(decoderStatus, doRender);

                        if (doRender && running.get() && stillDecoderSurface.awaitFrame()){
                        	stillDecoderSurface.render();
                        	stillDecoderSurface.readFrame(info.presentationTimeUs);
                        }
                    }
                   
                    // Every output buffer moves the target one interval on. With a 3,500,000 µs
                    // duration the targets are 1, 2 and 3 s, and reaching 4,000,000 µs breaks out
                    // of the loop.
                    currentTimeUs += frameIntervalUs;
                    if(currentTimeUs>this.durationUs){
        				break;
        			}
                    
                }
            }

           // After the loop, unless stop was called, the surface reads a frame once more with the
           // last buffer's presentation time.
           if(running.get()){
        	   stillDecoderSurface.readFrame(info.presentationTimeUs);
           }
           
      
			releaseDecoding();

			if(this.frameListener!=null && running.get()){
				this.frameListener.onEnd();
            }
			
			running.set(false);
			// Wakes any thread waiting on lock for frameReady.
			signalFrameReady();

		} catch (Exception ex) {
			// On an exception, onEnd is not called; resources are released.
			ex.printStackTrace();
			LSOLog.e("get video frame error. " + ex.toString() );
			releaseDecoding();
			running.set(false);
		}
	}

	/**
	 * Releases the surface, then stops the codec if it was started and releases it, then releases
	 * the extractor. Each is nulled, so a second call does nothing.
	 */
	private void releaseDecoding() {
		if (outputSurface != null) {
			outputSurface.release();
			outputSurface = null;
		}
		if (decoder != null) {
			try {
				if (decoderStarted) {
					decoder.stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			decoderStarted = false;
			decoder.release();
			decoder = null;
		}
		if (extractor != null) {
			extractor.release();
			extractor = null;
		}
	}

	// Selects the video track, if any.
	private static int findVideoTrack(MediaExtractor extractor) {
		int numTracks = extractor.getTrackCount();
		for (int i = 0; i < numTracks; i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith("video/")) {
				return i;
			}
		}

		// -1 tells openSource the file has no video track.
		return -1;
	}

	public boolean isRunning() {
		return running.get();
	}

	public void onFrame(Bitmap bitmap, long pts) {
		// Forwards straight to the listener, so setFrameListener must be called before frames
		// arrive.
		frameListener.onFrame(bitmap, pts);
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public final void stop(){
		// Only clears the flag; the decode thread notices at its next check and releases its
		// resources on the way out.
		running.set(false);
	}
}
