/*
 * Prepares one clip of a source and serves its frames as GL textures. compress extracts the
 * range's audio as PCM on a worker thread while the compressor encodes the video on the calling GL
 * thread, waits up to 5 s for the worker, then wraps the audio in an AudioSamplePlayer.
 * decodeFrame then seeks the encoded video to a time, renders it through a LazyYuvRenderTarget and
 * returns the texture id, while starting, seeking or pausing the audio to follow the requested
 * times.
 */
package com.lansosdk.box;

public final class VideoSlicer{
	private CompressorSliceWrapper compressor;
	private int lastOutputId = -1;
	private int rotationAngle;
	String compressedPath;
	long startUs, endUs;
	MediaSource source;
	Thread worker;
	private AudioSamplePlayer sliceWriter;

	private LazyYuvRenderTarget encoder = null;
	private byte[] frameBuffer = null;
	/**
	 * Stays -1 until the first decodeFrame call.
	 */
	private long lastPtsUs = -1;
	private boolean paused = false;
	private boolean suspended;
	
	private Object lock=new Object();
	private volatile boolean released=false;
	
	public VideoSlicer(MediaSource src, long start, long stop) {
		source = src;
		startUs = start;
		endUs = stop;
		compressor = new CompressorSliceWrapper(source, start, stop);
	}

	public final void compress(EglCore glCore, float volume) {
		
		try {
			
			worker = new Thread(new SlicePathFetcher(this));
			worker.start();
			
			
			compressor.compressFrames(glCore);
			
			// The worker clears this field itself when done, so a finished extraction skips the
			// join.
			if (worker != null) {
 				try {
					worker.join(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				worker = null;
			}
			// If extraction is still running after the 5 s wait, compressedPath may still be null
			// here.
			sliceWriter = new AudioSamplePlayer(compressedPath, (endUs - startUs));
			sliceWriter.setVolume(volume);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public final String getCompressedPath() {
		return compressedPath;
	}

	public final void setFrameListener(ProgressCallback listener) {
		if (compressor != null) {
			compressor.setFrameListener(listener);
		}
	}

    /**
     * 解码指定位置的帧数据，并输出到FBO中。
     */
    public final int decodeFrame(long pos) {
    	if(!paused) {
    		// Audio restarts at pos only after a first frame, when pos moved, nothing is playing
    		// and playback is not suspended.
    		if(this.lastPtsUs >= 0 && pos != this.lastPtsUs && sliceWriter != null && sliceWriter.isPlaying() == false && !suspended)
			{
    			sliceWriter.seekTo(pos);
    			sliceWriter.play();
			}

    		//如果暂停时候解码, 表示刷新显示当前帧画面.
    		if(pos == this.lastPtsUs && this.lastPtsUs >= 0){
				if(sliceWriter != null){
					sliceWriter.pause();
				}
    		}
    	}
    	this.lastPtsUs = pos;

		// Built on the first call from the compressor's output size; 1280x720 gives a 1,382,400
		// byte buffer (w*h*3/2).
		if (encoder == null)
		{
			int w = compressor.getOutputWidth();
			int h = compressor.getOutputHeight();
			encoder = new LazyYuvRenderTarget(w, h, w, h);
			frameBuffer = TimeUtil.allocBytes(w * h * 3 / 2);
			TimeUtil.fillChromaGray(frameBuffer, w, h);
			rotationAngle = compressor.getOutputRotation();
		}

		// The buffer is rendered whether or not the seek succeeded.
		compressor.seekFrame(frameBuffer, pos);
		// Rotation is 0 while the hardware compressor exists, so 360 is passed then.
		encoder.feedFrame(frameBuffer, 360 - rotationAngle, false,true);
		encoder.render();
		lastOutputId = encoder.getTextureId();
		return lastOutputId;
	}

	public final void setVolume(float volume)
	{
		if (sliceWriter != null)
		{
			sliceWriter.setVolume(volume);
		}
	}

	public final void setPaused(boolean pause)
	{
		// Audio is paused either way; after unpausing, the next decodeFrame with a new time
		// restarts it.
		paused = pause;
		if (sliceWriter != null)
		{
			sliceWriter.pause();
		}
	}

	public final void resume()
	{
		if (sliceWriter != null)
		{
			sliceWriter.pause();
		}
	}

	public final void setSuspended(boolean suspend)
	{
		suspended = suspend;
		// Clearing suspension does not resume audio here; the next decodeFrame with a new time
		// does.
		if (sliceWriter != null && suspended)
		{
			sliceWriter.pause();
		}
	}

	public final void release()
	{
		if(compressor!=null){
	    	compressor.release();
	    	compressor=null;
	    }
		if (sliceWriter != null)
		{
			sliceWriter.release();
			sliceWriter = null;
		}
	    // The extracted audio path is handed to logAsync and dropped.
	    if(compressedPath!=null){
	    	TaskExecutor.getInstance().logAsync(compressedPath);
	    	compressedPath=null;
	    }
	}

}
