/*
 * Renders a decoded video file as a drawing-pad layer, with optional freeze, repeat, speed and
 * pause handling. prepare() runs on the GL side. It creates a texture wrapped by a SurfaceTexture,
 * hands a Surface on it to a VideoDecoder3, fits the layer inside the pad by aspect ratio and then
 * releases isReady(). For each pad frame, isSizeUnset() feeds the decoder and ensureIoSize()
 * returns the frame time, which includes the speed change and the accumulated pause offset.
 * onFrameAvailable() signals shouldDrawFrame() and updateTextureIfSignaled(). applyAnimations()
 * then renders the texture through a frame buffer, the filter and the sub layers, and
 * drawContent() composites the result.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.lansosdk.videoplayer.VideoPlayer;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;

/**
 * VideoLayer：对视频进行叠加时时用到的层.<br>
 */
public class VideoLayer extends Layer implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Handshake between prepare() and isReady(). prepare() sets frameReady and notifies. isReady()
     * blocks until prepare() has set it, also when prepare() ran first on the GL thread.
     */
    private Object readyLock = new Object();
    /**
     * Vertex data shared by the LayerRenderer that every constructor creates around it.
     */
    private final VertexBuffer vertexBufferHolder = new VertexBuffer(GlConstants.MATRIX_BOX);
    /**
     * True while the user has paused or the decode time is inside a freeze range. While it is set,
     * isSizeUnset stops feeding the decoder and ensureIoSize advances a synthetic time.
     */
    public boolean isDecodePause = false;
    private SurfaceTexture surfaceTexture;
    private int[] textureId = new int[1];
    private float[] positionMatrix = new float[16];
    /**
     * Allocated in prepare and filled from the SurfaceTexture each time a new image is latched.
     */
    private float[] transformMatrix;
    private volatile boolean frameReady = false;

    private String videoPath = null;
    private VideoDecoder3 videoDecoder=null;

    private int videoWidth;
    private int videoHeight;
    /**
     * When above zero, prepare starts the decoder with startPreview at this time instead of
     * start().
     */
    private long seekStartUs = 0;
    /**
     * Stays true until the first onFrameAvailable, so applyAnimations and drawContent draw nothing
     * before a decoded image exists.
     */
    private boolean skipDraw = true;
    /**
     * Set by onFrameAvailable and cleared by onAttached, both under the lock on this. canDraw
     * reads it in update modes other than AUTO_FLUSH.
     */
    private boolean frameUpdated = false;
    private SpeedController speedController=new SpeedController();

    private FrameBuffer3 frameBuffer = null;
    private GlRenderState textureFilter = null;
    private SubLayerManager subLayerManager;
    private FrameListener frameListener;
    MediaSource mediaInfo  = null;
    private AudioPlayer audioPlayer = null;
    private boolean playsItself = false;// started, paused and resumed by startPlay and the like; no one reads its frame times
    /**
     * Cached by updateDecodeState and reset in prepare. Once true, isSizeUnset returns false,
     * ensureIoSize returns -1 and both draw methods return early.
     */
    private boolean decodeEnded=false;
    private Object pauseLock = new Object();
    private boolean userPaused = false; // set by pauseForExecute, cleared by resumeForExecute

    private ArrayList<LSOTimeRange> freezeRanges=new ArrayList<LSOTimeRange>();  //定帧的集合.
    /**
     * Repeat ranges reach the decoder only inside prepare, so addTimeRepeatForExecute has effect
     * only if it is called before prepare.
     */
    private ArrayList<LSOTimeRange> repeatRanges=new ArrayList<LSOTimeRange>(); //循环时间段的集合
    
    
    /**
     * Last time returned by ensureIoSize. While paused it grows by frameIntervalUs on each call.
     */
    private long presentTimeUs=0;
    private  long decodeTimeUs=0;   //显示时间.
    private long pauseOffsetUs=0;  //暂停时间内的累计.
    private long pausedElapsedUs=0; //下一次调用ensureIoSize之前，暂停的累计时间.
    /**
     * 40 ms matches 25 fps. prepare replaces it with 1e6 / vFrameRate, so 30 fps gives 33333 us.
     */
    private long frameIntervalUs=40*1000; //帧间间隔
    
    private boolean layerInitialized = false;
    /**
     * Lock and flag of the frame handshake. onFrameAvailable sets the flag and notifies,
     * shouldDrawFrame waits on it, and updateTextureIfSignaled clears it.
     */
    private Object frameSignal = new Object();
    private boolean frameSignaled = false;

    /**
     * Set by enableTimestamp. When true, onFrameAvailable passes the SurfaceTexture timestamp to
     * the frame listener instead of -1.
     */
    private boolean useTimestamp = false;

    public VideoLayer(Context context, FrameListener listener, String path, int pic_width,
                      int pic_height, int padWidth, int padHeight, LanSongFilter filter,
                      DrawPadUpdateMode mode) {
        super(padWidth, padHeight, filter, mode);
        this.frameListener = listener;
        this.videoPath = path;
        this.videoWidth = pic_width;
        this.videoHeight = pic_height;

        // The io size starts at the video size. The on-pad layer size is computed later in
        // prepare.
        this.ioWidth = pic_width;
        this.ioHeight = pic_height;

        this.transform = new LayerRenderer(this.vertexBufferHolder);
    }

    
    /**
     * @param path
     * @param pic_width
     * @param pic_height
     * @param padWidth
     * @param padHeight
     * @param filter
     * @param mode
     */
    public VideoLayer(String path, int pic_width,
            int pic_height, int padWidth, int padHeight, LanSongFilter filter,
            DrawPadUpdateMode mode) {
        super(padWidth, padHeight, filter, mode);
        this.frameListener = null;
        this.videoPath = path;
        this.videoWidth = pic_width;
        this.videoHeight = pic_height;
        this.ioWidth = pic_width;
        this.ioHeight = pic_height;
        this.transform = new LayerRenderer(this.vertexBufferHolder);
    }

    
    /**
     * @param context
     * @param path
     * @param seekStartUs
     * @param pic_width
     * @param pic_height
     * @param padWidth
     * @param padHeight
     * @param filter
     * @param mode
     */
    public VideoLayer(Context context, String path, long seekStartUs, int pic_width,
                      int pic_height, int padWidth, int padHeight, LanSongFilter filter,
                      DrawPadUpdateMode mode) {
        super(padWidth, padHeight, filter, mode);
        this.frameListener = null;
        this.videoPath = path;
        this.videoWidth = pic_width;
        this.videoHeight = pic_height;
        this.ioWidth = pic_width;
        this.ioHeight = pic_height;
        this.seekStartUs = seekStartUs;
        this.transform = new LayerRenderer(this.vertexBufferHolder);
    }

    public VideoLayer(Context context, LSOVideoBody body, int padWidth,
                      int padHeight, DrawPadUpdateMode mode) {
        // No filter is passed for this body-based layer; size and path come from the body.
        super(padWidth, padHeight, null, mode);
        this.frameListener = null;
        this.videoPath = body.videoPath;
        this.videoWidth = body.width;
        this.videoHeight = body.height;
        this.seekStartUs = 0;
        this.ioWidth = body.width;
        this.ioHeight = body.height;
        
        this.transform = new LayerRenderer(this.vertexBufferHolder);
    }

    /**
     * Background video of a module camera (LSOModuleCameraRunnable, LSOSegYTCameraRunnable): the
     * pad size comes later through onPadSizeChanged, and the sound plays through an AudioPlayer
     * once startPlay is called.
     */
    public VideoLayer(Context context, MediaSource source) {
        // No pad size is given here, so the superclass no-argument constructor runs and the pad
        // size arrives later.
        this.frameListener = null;
        this.videoPath = source.filePath;
        this.mediaInfo = source;
        // Makes prepare skip setPaced, so the decoder is not paced by the pad's reads of frame
        // times.
        this.playsItself = true;
        this.videoWidth = source.getWidth();
        this.videoHeight = source.getHeight();
        this.ioWidth = videoWidth;
        this.ioHeight = videoHeight;
        if (source.hasAudio()) {
            audioPlayer = new AudioPlayer(source);
        }
        this.transform = new LayerRenderer(this.vertexBufferHolder);
    }

    @Override
    protected final int prepare() {
        super.prepare();
        subLayerManager = new SubLayerManager(this.padWidth,
                this.padHeight, 1);
        textureFilter = new GlRenderState();
        transformMatrix = new float[16];

        // The SurfaceTexture wraps this texture and reports to this layer, so each image the
        // decoder renders into the Surface triggers onFrameAvailable.
        textureId[0] = FBOProgram.createTextureObject();
        surfaceTexture = new SurfaceTexture(textureId[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
        if (this.videoPath!=null) {
        	
        	mediaInfo=new MediaSource(videoPath);
        	
        	// If the media info fails to prepare, videoDecoder stays unset: isSizeUnset then
        	// returns false and ensureIoSize returns -1.
        	if(mediaInfo.prepare()){
           
        		videoDecoder=new VideoDecoder3(new Surface(surfaceTexture), videoPath);
        		
        		if(videoDecoder.configure()){
        			// The pads read each frame's time (ensureIoSize) before drawing it.
        			if (!playsItself) {
        				videoDecoder.setPaced();
        			}
     
        			if(repeatRanges.size()>0){
        				for(LSOTimeRange timeRange:repeatRanges){
        					videoDecoder.addTimeRange(timeRange.startUs, timeRange.endUs, timeRange.loopCnt);
        				}
        			}
        			if(seekStartUs>0){
        				videoDecoder.startPreview(seekStartUs);
        			}else{
        				videoDecoder.start();
        			}
        			
        			if(mediaInfo!=null){
        				// Example: a vFrameRate of 25 gives 1000000 / 25 = 40000 us between
        				// synthetic paused frames.
        				frameIntervalUs=(long) (1000000.0f/mediaInfo.vFrameRate);
        			}
        		}else{
        			LSOLog.e("Video error,may be not support this format!");
        		}
        	}
        }

        // The layout is computed only on the first prepare, so a later prepare keeps the size
        // already set on transform.
        if (!layerInitialized) {
            layerInitialized = true;
            transform.setScale(1, 1);
            transform.setPosition(padWidth / 2f, padHeight / 2f);

            // Orthographic projection over pad pixels. drawContent uses it to place the filtered
            // texture on the pad.
            MatrixUtils.setOrthographic(positionMatrix, 0, padWidth, 0, padHeight);
            
            // layer的视频宽高,需要按压输入的宽高比,缩小到能绘制下的宽高比.
            float scaleio = (float) videoWidth / videoHeight;    
            // Fit example: pad 720x1280 with a 1920x1080 video (ratio 1.78) keeps width 720, and
            // height becomes 720*1080/1920 = 405. A 1080x1920 video keeps height 1280, and width
            // becomes 1280*1080/1920 = 720.
            int layerw=padWidth;
            int layerh=padHeight;
            if (scaleio < 1) {   // scaleio<1时,是竖屏
            	layerw=(int)(layerh *videoWidth /(float)videoHeight);
            } else if (scaleio == 1) {
            	if(layerw>layerh)
            		layerw=layerh;
            	else
            		layerh=layerw;
            } else { // >1时是横屏.
            	layerh=(int)(layerw*videoHeight/(float)videoWidth);
            }
            layerWidth=layerw;
            layerHeight=layerh;

            transform.setSize(layerWidth, layerHeight);
        }
    
        frameBuffer = new FrameBuffer3(padWidth, padHeight);

        // Pending settings are applied only after transform and the sub-layer manager exist, then
        // the sub layers get the fitted layer size.
        applyPendingSettings();
        subLayerManager.setSize(layerWidth, layerHeight);
        
        setIoSize(videoWidth, videoHeight);
        
        decodeEnded=false;
        // Wakes any thread blocked in isReady. Setting the flag first also covers a caller that
        // arrives after prepare has finished.
        synchronized (readyLock) {
            frameReady = true;
            readyLock.notify();
        }
        return 0;
    }

    @Override
    protected final boolean isReady() {
        synchronized (readyLock) {
            // The loop re-checks the flag after each wakeup and ignores interrupts, so the caller
            // blocks until prepare has run.
            while (!frameReady) {
                try {
                    readyLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
        return frameReady;
    }

    /**
     * 当视频解码完毕后,返回true.
     */
    protected final boolean updateDecodeState()
    {  
        // Copies the decoder's end state into decodeEnded, which the feed, timing and draw methods
        // read instead of asking the decoder.
        if (videoDecoder != null) {
        	decodeEnded=videoDecoder.isEnded();
           return decodeEnded;
            
        } else {
           return false;
        }
    }
  
    /**
     * 在回放线程中执行.
     * @param positionUs
     */
    public void seekForExecute(final long positionUs){
    	// Does nothing before prepare has created the decoder.
    	if(videoDecoder!=null){
        	videoDecoder.seekTo(positionUs);
        }
    }
    /**
     * 在录制线程中执行.
     */
    public void pauseForExecute(){
    	 // Has effect only once the decoder exists. userPaused keeps isDecodePause true when
    	 // ensureIoSize recomputes it.
    	 synchronized (pauseLock) {
    		  if (videoDecoder != null) {
    	            userPaused = true;
    	            isDecodePause = true; 
    	     }
        }
    }
    public void resumeForExecute(){
    	
    	 // Clears both flags, so the next ensureIoSize reads the decoder again. pauseOffsetUs
    	 // keeps the paused time, so later times continue after the frozen ones instead of going
    	 // back.
    	 synchronized (pauseLock) {     
    	        userPaused = false;
    	        isDecodePause = false;
    	}
     
    }
    /**
     * Plays the video and its sound from the start.
     */
    public void startPlay(){
        // Seeks video and sound to 0 but leaves isDecodePause as it was, so after pausePlay the
        // video stays frozen until resumePlay.
        seekForExecute(0);
        if(audioPlayer!=null){
            audioPlayer.seekTo(0);
            audioPlayer.play();
        }
    }

    public void pausePlay(){
        pauseForExecute();
        if(audioPlayer!=null){
            audioPlayer.pause();
        }
    }

    public void resumePlay(){
        resumeForExecute();
        if(audioPlayer!=null){
            audioPlayer.play();
        }
    }

    /**
     * Volume of the sound played by startPlay, 0.0 to 1.0.
     */
    public void setVolume(float volume){
        if(audioPlayer!=null){
            audioPlayer.setVolume(volume);
        }
    }

    /**
     * 在录制线程中执行.
     */
    public void setSpeedForExecute(final float speed){
    	if(speedController!=null){
    		speedController.setSpeed(speed);
    	}
    }
    /**
     * 在录制线程中执行.
     */
    public void addTimeRepeatForExecute(final long startUs,final long endUs,int cnt){
    	repeatRanges.add(new LSOTimeRange(startUs, endUs, cnt));
    }
    /**
     * 在录制线程中执行.
     */
    public void addTimeFreezeForExecute(final long startUs,final long endUs){
    	// Each freeze range fires at most once: isInFreezeRange deactivates it as soon as a time
    	// past its end is checked.
    	freezeRanges.add(new LSOTimeRange(startUs, endUs));
    }
    /**
     * 在录制线程中执行.
     */
    public void addTimeStretchForExecute(final float speed,final long startUs,final long endUs){
    	// These speed ranges take effect through speedController.adjustTimestamp inside
    	// ensureIoSize.
    	if(speedController!=null){
			speedController.addSpeedRange(speed, startUs, endUs);
		}
    }
    /**
     * 是否在定帧的范围内.
     * @return
     */
    private boolean isInFreezeRange(long currentUs){

  	  // Example with one range of 1 s to 2 s: 1.5 s returns true, and 2.5 s marks the range
  	  // inactive. A later check at 1.5 s, for instance after a seek back, then returns false.
  	  if(freezeRanges.size()==0){ //若为0,就直接返回false.
  		  return false;
  	  }
  	  for(LSOTimeRange line:freezeRanges){
  		  
  		  if(line.active && currentUs >=line.startUs && currentUs <= line.endUs ){
  			 return true;
  		  }else if(currentUs > line.endUs){
  			  line.active=false;
  		  }
  	  }
  	  return false;
    }

    /**
     *  有解码数据才返回true
     */
    protected final boolean isSizeUnset()
    {
    	// The end state is checked before the pause, so an ended video reports no data even while
    	// paused. While paused, no input is fed and the decoder holds its position.
    	if(decodeEnded){
    		  return false;
    	  }
    	if(isDecodePause){   //如果是定帧暂停,则直接返回false.
    		 return false;
    		
    	}else{
	    	if(videoDecoder!=null){
		  	     return videoDecoder.feedInput();
	    	}else{
	  		  return false;
	    	}
    	 }
        
    }

    /**
     * 若未解码完,返回当前帧的显示时间;若解码完成,则返回-1.
     */
    protected final long ensureIoSize()
    {    
      // Pause example with a 40000 us interval and presentTimeUs at 1000000: the next calls return
      // 1040000, 1080000 and so on. pauseOffsetUs grows by the same amount, so the first time
      // after resuming is shifted past the frozen frames.
      if(decodeEnded){
		  return -1;
	  }else if(isDecodePause){    //	当有暂停时间(或有原有的定帧时间)时。
	      pauseOffsetUs += frameIntervalUs;
	      pausedElapsedUs +=frameIntervalUs;
		  // Freeze example: entering a 1 s to 2 s range at decodeTimeUs 1000000 with 40 ms steps
		  // keeps the pause until the projected time 1000000 + k*40000 exceeds 2000000. That
		  // happens at k = 26, after about 1.04 s of repeated frames.
		  isDecodePause=userPaused || isInFreezeRange(decodeTimeUs+pausedElapsedUs);
		  
		  presentTimeUs+=frameIntervalUs;     //按照接近帧的稳定间隔发送的帧.
		  return presentTimeUs;
		  
	  }else{
	    
	        if(videoDecoder!=null){
	        	long videoTimeUs=videoDecoder.getTime();
	        	if(videoTimeUs==-1){  //解码结束.
	        		return -1;
	        	}
	        	decodeTimeUs=videoDecoder.getLastTime();
		        if(handler!=null && progressListener!=null){
		        	// The 64-bit decode time travels in the message as arg1 (high 32 bits) and
		        	// arg2 (low 32 bits), so the receiver must recombine both halves.
		        	handler.sendMessage(handler.obtainMessage(7804,(int)(decodeTimeUs >>32),(int)decodeTimeUs));
		        }
		        //确认是否在定帧时间内.
		        isDecodePause=isInFreezeRange(decodeTimeUs);
		        // Restarts the projected pause time from this frame's decode time, for the freeze
		        // check in the pause branch.
		        pausedElapsedUs=0;
		        // adjustTimestamp() is given nanoseconds (us*1000) and its result is scaled back to
		        // microseconds. The accumulated pause offset is then added on top.
		        presentTimeUs=pauseOffsetUs+(speedController.adjustTimestamp(videoTimeUs*1000L)/1000L);
		        
		        return presentTimeUs;
	        }else{
	        	return -1;
	        }
	  }
    }
    /**
     * 我们会在预先在后台解码出一帧放在GPU中的话，可以先解码出第一帧,然后调用这个函数设定视频的显示尺寸.
     * @param w
     * @param h
     */
    public void updateVideoSize(int w,int h){
    	// Uses the same fit rule as prepare but with the given size. It changes only the drawn
    	// layer size, not videoWidth, videoHeight or the io size.
    	int layerw=padWidth;
        int layerh=padHeight;
        
        float scaleio = (float) w / h;    
        
        if (scaleio < 1) {   // scaleio<1时,是竖屏
        	layerw=(int)(layerh *w /(float)h);
        } else if (scaleio == 1) {
        	if(layerw>layerh)
        		layerw=layerh;
        	else
        		layerh=layerw;
        } else { // >1时是横屏.
        	layerh=(int)(layerw*h/(float)w);
        }
        layerWidth=layerw;
        layerHeight=layerh;
        transform.setSize(layerWidth, layerHeight);
    }
    
    /**
     * videoLayer定义的setScale方法.
     * 
     * <br>
     * 单独的setScale(float)可以设置, 但获取画布绘制区域的LanSongFilter不能设置scaleFilter.
     * <p>
     * 
     * 若要设置(实际是获取视频的第一帧,或者setScale之后),然后调用
     * mDrawPad.getFilter(),通过这个filter做setScaleFilter的设置即可.
     */
    @Override
    public void setScale(float scale){
    	if(transform!=null){
    		 // The size is relative to the fitted layer size, so calls do not compound: a 720x405
    		 // layer with scale 0.5 becomes 360x202.5 however often it is called.
    		 float scaleWidth=(layerWidth * 1.0f)*scale;
    		 float scaleHeight=(layerHeight*1.0f)*scale;
    		
    		 transform.setSize(scaleWidth, scaleHeight);
    	}
    }
    /**
     * videlLayer定义的setScale方法,可以给x,y设置大小,也就是宽高设置(什么都可以,比如你把它的宽高变已小,高度变大);
     * 
     * <br>
     * 单独的setScale(float x,float y)可以设置,但获取画布绘制区域的LanSongFilter不能设置scaleFilter.
     * <p>
     * 
     * 若要设置(实际是获取视频的第一帧,或者setScale之后),然后调用
     * mDrawPad.getFilter(),通过这个filter做setScaleFilter的设置即可.
     */
    @Override
    public void setScale(float scaleX,float scaleY){
    	if(transform!=null){
    		 float scaleWidth=(layerWidth * 1.0f)*scaleX;
    		 float scaleHeight=(layerHeight*1.0f)*scaleY;
    		 transform.setSize(scaleWidth, scaleHeight);
    	}
    }
    /**
     * videlLayer独有的setScale方法,
     * <br>
     * 因为这是视频层, <br>
     * 直接给width, height设置大小. <br>
     * 比如你把它的宽高变已小,高度变大.<br>
     * 
     * 这个设置后, 可以获取画布绘制区域的LanSongFilter;可以将getFilter().setScaleFilter的设置; <br>
     * 但单独的setScale(float) 无法生效.<br>
     */
    @Override
    public void setScaledValue(float width,float height){
    	// Sets an absolute size in pad pixels, replacing any earlier scale.
    	if(transform!=null){
    		 transform.setSize(width, height);
    	}
    }
    
    @Override
    protected final boolean isReleased()
    {
        // Synchronizes on this, the same monitor that onFrameAvailable and canDraw use.
        synchronized (this) {
            return released;
        }
    }

    @Override
    protected final void release()
    {
        super.release();
        
        // The decoder and audio player stop before the texture the decoder renders into is
        // deleted. Fields are set to null or 0, so a second release skips them.
        if(videoDecoder!=null){
        	videoDecoder.release();
        	videoDecoder=null;
        }
        if(audioPlayer!=null){
            audioPlayer.release();
            audioPlayer=null;
        }
        if (textureId[0] > 0) {
            GlUtils.deleteTextures(1, textureId);
            textureId[0] = 0;
        }
        
        if (frameBuffer != null) {
            frameBuffer.release();
            frameBuffer = null;
        }
        
        if (subLayerManager != null) {
            subLayerManager.release();
            subLayerManager = null;
        }
      
    }

    @Override
    protected final boolean canDraw()
    {   
        // A hidden layer never holds the pad back, and AUTO_FLUSH does not wait for frames. Other
        // modes draw only after a new frame has arrived since the last onAttached.
        if (!isShownNow()) {
            return true;
        }
       
        if(updateMode == DrawPadUpdateMode.AUTO_FLUSH){
        	return true;
        }else{
	        synchronized (this) {
	            return frameUpdated;
	        }
         
        }
    }
    
    /**
     * MVlayer用来返回内部使用的Player.现在暂时不用了.
     *
     * @return 始终为null.
     */
    public VideoPlayer getVideoPlayer() {
        return null;
    }

    @Override
    protected final void onAttached()
    {
        // Latches the newest image and clears frameUpdated, so canDraw waits again until the next
        // onFrameAvailable. The null check covers calls before prepare.
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);
            frameUpdated = false;
        }
    }

    /**
     * The flag is read without the lock and then cleared under it. updateTexImage must run on the
     * thread whose GL context owns the texture.
     */
    protected final void updateTextureIfSignaled()
    {
        if (frameSignaled) {
            synchronized (frameSignal) {
                frameSignaled = false;
            }
            
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);
        }
    }

    /**
     * Returns null before prepare has created it.
     */
    public SurfaceTexture getVideoTexture()
    {
        return surfaceTexture;
    }

    @Override
    protected final void applyAnimations()
    {
        // Skipped only when both the layer is hidden and it has no sub layers.
        if (!isShownNow() && subLayerManager.getSubLayerSize() == 0) {
            return;
        }
        
        // Nothing is drawn until a first frame has arrived, and nothing after decoding has ended.
        if (skipDraw) {
            return;
        }
        
        if(decodeEnded){   //解码结束时,不进行绘制工作.
        	return;
        }

        // Apply transformation, draw to frame buffer.
        frameBuffer.bind();
        transform.draw(textureFilter, textureId[0], transformMatrix);
        GlUtils.activeTexture(0);

        int texture = frameBuffer.getTextureId();

        // Apply filter, draw to texture.
        drawFrame(texture);

        // Draw sub layers.
        subLayerManager.updateTexture(texture, getTextureId());

        // The superclass step runs after the layer texture has been filled for this frame.
        super.applyAnimations();
    }

    @Override
    protected final void drawContent()
    {  
    	if(skipDraw){
    		return;
    	}
    	if(decodeEnded){
    		return;
    	}
       
        // The main image is drawn only while shown, but the sub layers are drawn either way. This
        // matches applyAnimations, which still runs for a hidden layer that has sub layers.
        if(isShownNow()){
            transform.draw(colorAdjuster, getTextureId(), positionMatrix,GlHelper.IDENTITY_MATRIX);
        }
        subLayerManager.drawSubLayers();
    }
   
    public SubLayer addSubLayer(){
    	// Returns null before prepare and after release, since the manager exists only between
    	// them.
    	if(subLayerManager!=null){
    		return subLayerManager.addSubLayer();
    	}else{
    		return null;
    	}
    }
    
    
    public SubLayer addSubLayerUseMainFilter(boolean isUsed){
    	if(subLayerManager!=null){
    		return subLayerManager.addSubLayerUseMainFilter(isUsed);
    	}else{
    		return null;
    	}
    }
    
    public void removeSubLayer(SubLayer sublayer){
    	if(sublayer!=null && subLayerManager!=null){
    		subLayerManager.removeSubLayer(sublayer);
    	}
    }
    
    public int getSubLayerSize(){
    	if(subLayerManager!=null){
    		return subLayerManager.getSubLayerSize();
    	}else{
    		return 0;
    	}
    }
    public void removeAllSubLayer(){
    	if(subLayerManager!=null){
    		subLayerManager.removeAllSubLayer();
    	}
    }
    
    @Override
    protected final void enableTransform()
    {
        // The enable and disable state is passed on to the sub layers so they follow the main
        // layer.
        if (transform != null) {
            transform.enable();
        }
        if (subLayerManager != null) {
            subLayerManager.enableTransform();
        }
    }

    @Override
    protected final void disableTransform()
    {
        if (transform != null) {
            transform.disable();
        }
        if (subLayerManager != null) {
            subLayerManager.disableTransform();
        }
    }

    @Override
    protected final boolean shouldDrawFrame()
    {
        // Checks run in order: hidden, frame already signaled, paused (no new frame will come),
        // then decoding ended. Only then does it wait for a frame.
        if (!isShownNow()) {
            return true;
        }

        // Current texture is not out of date when frame signal received.
        if (frameSignaled) {
            return true;
        }

        if(isDecodePause) {  	
        	return true;
        }
        // Video frame will be omitted if it can not receive signal in 20 ms.
        //因为VideoLayer的surfaceTexture只要收到数据就会回调,且充满了gpu,所以如果在20ms内没有接到回调,就忽略这个VideoLayer.
        
        if(videoDecoder!=null && videoDecoder.isEnded()){    //各种原因,判断解码是结束.
        	  return true;
        }
       
        // A single wait of up to 20 ms. Any wakeup without the flag counts as a timeout and
        // returns false, so the pad skips this layer's frame.
        synchronized (frameSignal) {
            while (!frameSignaled) {
                try {
                    frameSignal.wait(20);
                    if (!frameSignaled) {
                        LSOLog.w("wait timed out,return false "+(tag!=null?tag:""));  //如果没有接到frame的回调信号,就返回false,后面不处理这帧.
                        return false;
                    }
                } catch (InterruptedException e) {
                    LSOLog.w("wait timed InterruptedException "+(tag!=null?tag:""));
                    return false;
                }
            }

            return true;
        }
    }

    protected final void enableTimestamp()
    {  
        useTimestamp=true;
    }

    public void onFrameAvailable(SurfaceTexture st)
    {   
        synchronized (this) {
            // Uses the same lock as canDraw. The frame listener is told only in ALL_VIDEO_READY
            // mode.
            if (st == surfaceTexture) {   //每产生一帧画面,就触发这里.
               long timestamp = st.getTimestamp();
                skipDraw=false;
                frameUpdated = true;    
                if (frameListener != null && updateMode == DrawPadUpdateMode.ALL_VIDEO_READY) {
                	if(useTimestamp){
                		frameListener.onLayerUpdate(this, timestamp);
                	}else{
                		frameListener.onLayerUpdate(this, -1);
                	}
                }
            }
        }

        skipDraw=false;
        // notifyAll wakes shouldDrawFrame. The flag stays set until updateTextureIfSignaled
        // consumes it.
        synchronized (frameSignal) {
            frameSignaled = true;
            frameSignal.notifyAll();
        }
    }

    @Override
    protected final void updateFilters()
    {
        super.updateFilters();
        if (subLayerManager != null) {     //电影层 的子层.
            subLayerManager.updateFilters();
        }
    }
   
    /**
     * Also gates the progress message that ensureIoSize sends.
     */
    private onVideoLayerProgressListener progressListener=null;
    
    /**
     * 设置当前视频播放时间时的监听.
     * @param videoLayerProgressListener
     */
    public void setVideoLayerProgressListener(onVideoLayerProgressListener videoLayerProgressListener){
    	progressListener=videoLayerProgressListener;
    }
    /**
     *
     * @param layer
     * @param decodeTimeUs    当前视频在后台解码的时间戳.
     */
    @Override
    protected  final void onLayerUpdate(Layer layer,long decodeTimeUs){
    	// Passes the decode time on to the progress listener set by setVideoLayerProgressListener,
    	// if there is one.
    	if(progressListener!=null){
    		progressListener.onProgress(layer,decodeTimeUs);
    	}
    } 

}
