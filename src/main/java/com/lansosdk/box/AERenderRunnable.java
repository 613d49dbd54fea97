/*
 * Renders a composition of AE animation, background video, MV, bitmap and logo layers into an
 * encoded video file on a background thread, then adds an audio track. Callers add layers and
 * audio, then call start(), which fixes the output size, launches run() and blocks on the
 * lock/frameReady handshake until setup finishes; stop() and cancel() clear running and block
 * again until the render thread signals after teardown. Each loop pass updates and draws every
 * layer into an offscreen EGL surface, reads the pixels back, converts them to YUV and queues them
 * with a timestamp advanced by frameIntervalUS. Completion, progress and errors go to
 * handleInterface when set, otherwise to handler messages.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Looper;
import android.os.Message;

import com.lansosdk.LanSongAe.LSOAeDrawable;
import com.lansosdk.LanSongAe.loader.AexJsonLoader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 *
 *  合成的渲染类,实现AE格式的视频输出.
 *
 */
public class AERenderRunnable implements Runnable{
	/**
	 * Guards the handshake between the calling thread and the render thread; frameReady is the
	 * condition waited on, and it is set true only inside signalFrame.
	 */
	final Object lock = new Object();
	volatile boolean frameReady = false; 
	
	/**
	 * Offscreen EGL context backed by a pbuffer of the output size, created and made current on
	 * the render thread and released in closeEncoders.
	 */
	private EglCore encoder;
	/**
	 * Set true in run() once the EGL context is current; start() returns this value after the
	 * handshake.
	 */
	private boolean ready=false;
	/**
	 * Written by both threads: run() sets it true during setup and false when it ends, while
	 * stop() and cancel() clear it to end the render loop.
	 */
	boolean running = false;
	

	private PixelReader frameReader=null;
	private int outputWidth = 0;
	private int outputHeight = 0;
	private IntBuffer pixelBuffer;
	private AEVideoLayer videoLayer;
	/**
	 * Total render length in microseconds, used for progress percentages and the silent main
	 * track; a background video overwrites it, while AE and MV layers set it only when it is still
	 * zero.
	 */
	long durationUS ;
	
	/**
	 * Layers in draw order: each frame they are updated and then drawn in the order they were
	 * added.
	 */
	private ArrayList<Layer> layers = new ArrayList<Layer>();
	
	private Context context = null;
	
	private ProgressHandler handler;
	
	//-----logo
	private BitmapLayer logoLayer ;
	/**
	 * Placement for the logo, applied in run() after the logo is prepared.
	 */
	private LSOLayerPosition logoPosition=LSOLayerPosition.LEFT_TOP; 
	
    private int encodeBitrate=0;
    /**
     * Timestamp of the last queued frame; it is advanced by frameIntervalUS before each frame is
     * queued, so the first frame is stamped one interval after zero.
     */
    long currentTimeUS=0; 
	/**
	 * The default of 25 fps gives 40000 us per frame; a 30 fps source sets 1000000/30 = 33333.
	 */
	private long frameIntervalUS = 1000000 / 25L;
	/**
	 * Path of the first added background or MV source that has audio; becomes the main audio track
	 * when no PCM layers are mixed.
	 */
	private String mainAudioPath=null;
	
	//-----------------
	
	private AudioEncodePad audioManager=null;
    private AudioLayer mainAudioLayer=null;
    /**
     * True once any PCM layer was added; without it run() drops the audio pad and only the main
     * track is used.
     */
    private boolean hasAudioLayer;
    String outputPath;
    private String tempPath;
    /**
     * Set by cancel(); makes run() delete the temporary video and skip both muxing and the
     * completion notice.
     */
    boolean cancelled=false;// is cancel();

	/**
	 * rgbaBytes holds one RGBA frame at the reader's stride, yBytes width*height luma, uvBytes
	 * half that for chroma, and yuvBytes both joined; for 1280x720 that is 921600 + 460800 =
	 * 1382400 bytes.
	 */
	private byte[] rgbaBytes=null;// for read rgba ; stride
	private byte[] uvBytes =null;// for RGBA to YYYY ...UV..
	private byte[] yBytes =null;
	private byte[] yuvBytes=null;
	 
	private VideoEncoder2 videoWriter ;
	/**
	 * Length returned by the encoder's finish(); when it exceeds one second, addAudioTrack limits
	 * the muxed output to it with -t.
	 */
	private long trimDurationUS=0;
	
	private ILSOHandleInterface  handleInterface =null;
	
	private float backgroundRed=0.0f,backgroundGreen=0.0f,backgroundBlue=0.0f;
	
	OnAERenderProgressListener progressListener=null;
	
	public OnAERenderCompletedListener mCompletedListener=null;
	public OnAERenderErrorListener  mErrorListener=null;
	OnDrawPadCancelAsyncListener cancelAsyncListener;
	/**
	 * Messages are delivered through a handler on the calling thread's looper, falling back to the
	 * main looper; with neither, only handleInterface can report.
	 */
	public AERenderRunnable(Context ctx)
	{
		running=false;
		this.context=ctx;


        Looper loop = Looper.myLooper();
        if (loop != null) {
            handler = new ProgressHandler(this,this,loop);
        }else{
           Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                handler = new ProgressHandler(this,this,mainLooper);
            }else{
                LSOLog.e("Unable to obtain the thread Looper, may not be able to send listener;");
                handler=null;
            }
        }
	}
	
	public void setILSOHandleInterface( ILSOHandleInterface value){
		this.handleInterface=value;
	}
	/**
	 *
	 *  在本合成器中添加一个视频背景图
	 *   
	 *  @param vFile 视频文件的路径.
	 *  @return 返回 AEVideoLayer 添加失败时,返回null.
	 */
	public AEVideoLayer addBgVideoLayer(String vFile)
	{
		MediaSource source=new MediaSource(vFile);
		// A source that fails prepare() leaves every setting unchanged and the method returns
		// null.
		if(source.prepare()){
			// The background video sets the output size and timing unconditionally, overriding
			// anything an AE or MV layer set earlier; vDuration is in seconds, so 8.5 becomes
			// 8500000 us.
			this.outputWidth=source.getWidth();
			this.outputHeight=source.getHeight();
					
			durationUS =(long) (source.vDuration * 1000000);//s转换us
	        frameIntervalUS = (long)(1000000 / source.vFrameRate);
	        
	        videoLayer=new AEVideoLayer(source,this.outputWidth,this.outputHeight,null,DrawPadUpdateMode.AUTO_FLUSH);
			layers.add(videoLayer);
			// Only the first source with audio becomes the main track; later ones do not replace
			// it.
			if(source.hasAudio() && (mainAudioPath==null)){
				mainAudioPath=vFile;
			}
			return videoLayer;
		}else{
			return null;
		}

	}

	/**
	 *
	 *  设置输出视频的编码码率(bps).
	 *
	 *  不设置时,按照输出分辨率自动计算.
	 *   
	 *  @param bitrate 码率
	 */
	public void setEncodeBitrate(int bitrate)
	{
		this.encodeBitrate=bitrate;
	}
	/**
	 *
	 *  合成器中添加一个AE素材,
	 *   
	 *  @param ae , 见LSOAeDrawable
	 *  @return 返回 添加成功的Layer图层 ,可以对这一层设置参数
	 */
	public AEJsonLayer addAeLayer(LSOAeDrawable ae){
		// Refused while rendering or when the drawable has no composition. The first timing source
		// wins: durationUS and frameIntervalUS are set here only while durationUS is still zero.
		if(!running && ae!=null && ae.getAeDrawable().getComposition()!=null){
			if(durationUS==0){
				durationUS = ae.getAeDrawable().getCutDuration()*1000;// us
		        frameIntervalUS = (long)(1000000 / ae.getJsonFrameRate());
			}
			// The layer takes the composition's own width and height; start() may use them as the
			// output size.
			AEJsonLayer jsonVideo= new AEJsonLayer(ae.getAeDrawable(),ae.getAeDrawable().getCompositionWidth(),ae.getAeDrawable().getCompositionHeight());
			layers.add(jsonVideo);
			return jsonVideo;
		}else{
			return null;
		}
	}
	
	/**
	 *  
	 *  增加2个视频的MV图层来做为播放的视频.
	 *  
	 *  @param video1 在合成器中添加一个MV视频
	 *  @param video2 在合成器中添加一个MV视频
	 *  @return 添加失败时返回null
	 */
	public AEMVLayer addMVLayer(String video1,String video2){
		if(video1==null || video2==null){
			return null;
		}else{
			MediaSource vinfo1 = new MediaSource(video1);
			MediaSource vinfo2 = new MediaSource(video2);
			// Both files must prepare; the first file's duration, frame rate and audio are used.
			// While running, control falls through to the final return null and nothing is added.
			if (vinfo1.prepare() && vinfo2.prepare()) {
				if(!running){
					AEMVLayer MVVideo= new AEMVLayer(vinfo1,vinfo2);
					
					if(durationUS==0){
						durationUS = (long) (vinfo1.vDuration * 1000000);//s转换us
						frameIntervalUS = (long)(1000000 / vinfo1.vFrameRate);
					}
					layers.add(MVVideo);
					
					if(vinfo1.hasAudio() && (mainAudioPath==null)){
						mainAudioPath=video1;
					}
					return MVVideo;
				}
			}else
				return null;
		}
		return null;
	}
	
	/**
	 *
	 *  在合成器中添加一个图片图层
	 *   
	 *  @param bitmap ,图片
	 *  @return 返回 添加成功的Layer图层 ,
	 *  如果bitmap对象 为null,或者宽高无效,返回null;
	 */
	public BitmapLayer addBitmapLayer(Bitmap bitmap){
		if(bitmap==null || bitmap.getWidth()<=0 || bitmap.getHeight()<=0){
			return null;
		}
		BitmapLayer bitmapLayer= new BitmapLayer(bitmap);
		// Every bitmap layer created by this class, the logo included, is marked mirrored.
		bitmapLayer.mirrored=true;
		layers.add(bitmapLayer);
		return bitmapLayer;

	}

	/**
	 *
	 *  在最终合成时,添加一个序列帧动画,是bitmap的序列.
	 *
	 *
	 *  @param list, 输入的bitmap序列图片.
	 *  @param duration , 每一帧持续的时间.
	 *  @param isloop,   播放动画完成后,是否循环播放.
	 *
	 *  @return 返回 BitmapLayer
	 *  如果bitmap列表为null或者为空,返回null;
	 */
	public BitmapLayer addBitmapLayer(ArrayList<Bitmap> list,long duration ,boolean isloop){
		if(list!=null && list.size()>0){
			BitmapLayer  bitmapLayer= new BitmapLayer(list,duration,isloop);
			bitmapLayer.mirrored=true;
			this.layers.add(bitmapLayer);
			return bitmapLayer;
		}
		return null;
	}

	/**
	 * The logo is kept out of layers: start() sizes it, run() prepares it and draws it after all
	 * other layers. A second call replaces the previous logo; calls while running are refused.
	 */
	public BitmapLayer addLogo(Bitmap logo, LSOLayerPosition position ){
		if(logo==null || logo.getWidth()<=0 || logo.getHeight()<=0 || running){
			return null;
		}
		this.logoLayer= new BitmapLayer(logo);
		this.logoPosition=position ;
		logoLayer.mirrored=true;
		return logoLayer;
	}
    
	/**
	 * Creates the audio pad once, on the first addAudioLayer call, and seeds it with the main
	 * track: the chosen main audio file, or silence lasting getDurationUS(). Both values are read
	 * only here, so video, MV or AE layers must be added before any audio layer for them to count.
	 */
	private void  initAudioManager(){
		if(this.audioManager==null){
			audioManager=new AudioEncodePad();
			if(mainAudioPath!=null){
		    	mainAudioLayer=audioManager.addFileLayer(mainAudioPath);
			}else{
				mainAudioLayer= audioManager.addSilenceLayer(getDurationUS());
			}
		}
	}

	/**
	 *
	 *  合成器中,系统自动创建的一个主音轨的图层.
	 * @return 返回 AudioLayer图层,如果为null ,表示无法设置;
	 */
	public AudioLayer getMainAudioLayer(){
		return mainAudioLayer;
	}
    /**
     *
     *  在合成器中,添加一个音轨图层.
     *
     *  @param pcmfile 音频文件
     *
     *  @return  如果参数错误,返回null
     */
    public AudioLayer addAudioLayer(String pcmfile){
        initAudioManager();
        if(this.audioManager!=null){
            PcmInputAudioLayer layer=audioManager.addPcmLayer(pcmfile);
            // A null result leaves hasAudioLayer unchanged, so a failed add does not force mixing.
            if(layer!=null){
                hasAudioLayer=true;
            }
          return layer;
        }
        return null;
    }

    /**
     *
     *  在合成器中,添加一个裁剪后的音轨图层.
     *
     *  @param pcmfile 音频文件
     *  @param audioTrimStartUs  裁剪的起始时间
     *  @param audioTrimEndUs  裁剪的结束时间
     *
     *  @return  如果参数错误,返回null
     */
    public AudioLayer addAudioLayer(String pcmfile, long audioTrimStartUs,long audioTrimEndUs){
        initAudioManager();
        if(this.audioManager!=null){
            PcmInputAudioLayer layer=audioManager.addTrimmedPcmLayer(pcmfile,audioTrimStartUs,0,audioTrimEndUs);
            if(layer!=null){
                hasAudioLayer=true;
            }
            return layer;
        }
        return null;
    }

    /**
     *
     *  在合成器中,添加一个裁剪后的音轨图层.
     *
     *  @param pcmfile 音频文件
     *  @param audioTrimStartUs  裁剪的起始时间
     *  @param audioTrimMiddle  从中间裁剪到哪里结束.
     *  @param audioTrimEndUs  裁剪的结束时间
     *
     *  @return  如果参数错误,返回null
     */
    public AudioLayer addAudioLayer(String pcmfile, long audioTrimStartUs,long audioTrimMiddle,long audioTrimEndUs){
        initAudioManager();
        if(this.audioManager!=null){
            PcmInputAudioLayer layer=audioManager.addTrimmedPcmLayer(pcmfile,audioTrimStartUs,audioTrimMiddle,audioTrimEndUs);
            if(layer!=null){
                hasAudioLayer=true;
            }
            return layer;
        }
        return null;
    }

    
	public long getDurationUS(){
		return durationUS;
	}
	
	/**
	 * 获取最终合成的宽度和高度 
	 * @return
	 */
	public int getWidth(){
		return this.outputWidth;
	}
	public int getHeight(){
		return this.outputHeight;
	}	
	
	/**
	 *
	 *  设置合成时,背景的颜色,默认是黑色.
	 *
	 *  @param red 颜色的分量 0.0-1.0之间
	 *  @param green 颜色的分量 0.0-1.0之间
	 *  @param blue 颜色的分量 0.0-1.0之间
	 */
	public  void setbackgroundColor(float red,float green,float blue){
		this.backgroundRed=red;
		this.backgroundGreen=green;
		this.backgroundBlue=blue;
	}
	/**
	 *
	 *  启动执行合成器,只有添加了图层.可以成功.
	 *   
	 *  会创建合成线程,并阻塞等待其准备完成.
	 *   
	 *  @return 是否启动成功
	 */
	public boolean start(){
		// Fails when no layer was added. The output size comes from the background video if one
		// set it, otherwise from the last AEJsonLayer in the list, otherwise from the last
		// AEMVLayer; neither loop breaks, so later layers win.
		boolean hasError = false;
		if (layers.size() == 0)
		{
			hasError = true;
			ready = false;
		} 
		else
		{			
			if (outputWidth == 0 || outputHeight == 0)
			{
				for (Layer layer : layers)
				{
					if (layer instanceof AEJsonLayer){
						AEJsonLayer BL = (AEJsonLayer)layer;// 
						outputWidth = BL.videoWidth;
						outputHeight = BL.videoHeight;
					}
				}
			}
			
			if (outputWidth == 0 || outputHeight == 0)
			{
				for (Layer layer : layers)
				{
					if (layer instanceof AEMVLayer){
						AEMVLayer BL = (AEMVLayer)layer;// 
						outputWidth = BL.mediaInfo.getWidth();
						outputHeight = BL.mediaInfo.getHeight();
					}
				}
			}
			
			// Align the size, except for this exact pixel count on chips without the issue.
			if((outputWidth*outputHeight)!=518400 || HardwareInfo.isHi6210 || HardwareInfo.isHi6620){
				outputWidth = TimeUtil.alignTo16(outputWidth);
				outputHeight = TimeUtil.alignTo16(outputHeight);
			}
	
			// Every layer and the logo learn the final pad size here, before the render thread
			// prepares them.
			if (outputWidth > 0 && outputHeight > 0)
			{
				for (Layer layer : layers)
				{
					layer.onPadSizeChanged(outputWidth,outputHeight);
				}
				if(logoLayer!=null){
					logoLayer.onPadSizeChanged(outputWidth,outputHeight);
				}
			} else	{
				hasError = true;
				ready = false;
				LSOLog.e("AE add error. width or height is zero");
			}
		}
		if(hasError){
			return false;
		}
		// frameReady is cleared before the thread starts, so the wait ends only on run()'s signal,
		// sent after setup or from the error path.
		if(!running){ 
			frameReady=false;
			new Thread(this).start();
			waitForFrame();
		}
		return ready;
	}
	/**
	 *   设置合成进度的监听
	 * @param listener
	 */
	public  void setOnAERenderProgressListener(OnAERenderProgressListener  listener){
		progressListener=listener;
	}		
	/**
	 *
	 *  设置合成完成的监听回调
	 *   
	 *  @param listener
	 */
	public  void  setOnAERenderCompletedListener(OnAERenderCompletedListener  listener)
	{
		this.mCompletedListener=listener;
	}
	/**
	 * 当合成过程中出现错误时的通知回调
	 * @param listener
	 */
	public void setOnAERenderErrorListener(OnAERenderErrorListener listener){
		this.mErrorListener = listener;
	}
	
	//=====================
	/**
	 * 停止执行
	 */
	public  void stop()
	{
		// Clearing running ends the render loop; the caller then blocks until run() has finished
		// muxing and signalled. If rendering already ended, nothing is waited for.
		if(running)
		{
			frameReady=false;
			running=false;
			waitForFrame();
		}
		running=false;
	}
    /**
     * 取消执行,取消后不保留输出文件.
     */
	public void cancel()
	{
		// Same handshake as stop(), but cancelled makes run() discard the output instead of muxing
		// it.
		if(running){
			frameReady=false;
			running = false;
			cancelled=true;//取消

			waitForFrame();
		}
		running = false;
	}
	
	/**
	 *  异步取消合成.
	 *  
	 *  @param listener
	 */
	public  void  cancelWithAsync(final OnDrawPadCancelAsyncListener listener)
	{
		  this.cancelAsyncListener = listener;
		// cancel() runs on a fresh thread so the caller does not block; the listener is called
		// only when rendering was running at this point.
		if(running){
			frameReady=false;
			new Thread(new CancelRunnable2(this)).start();
		}
	}
   
	/**
	 * 释放资源
	 */
	public void release()
	{
		// Release is the same as stop(); layers and encoders are freed at the end of run().
		this.stop();
	}
	/**
	 * 是否正常在合成
	 * @return
	 */
	public boolean isRunning(){
		return running;
	}
	//=====================
	@Override
	public void run()
	{	
		// Everything from EGL setup to muxing runs inside one try; any exception closes the
		// encoder and EGL, reports MSG_ERROR and signals, so a blocked start(), stop() or cancel()
		// returns.
		try{
		encoder = new EglCore();
		encoder.createPbuffer(outputWidth, outputHeight);
		encoder.makeCurrent();
		
		ready = true;
		running = true;
	
		GlViewport.set(this.outputWidth, this.outputHeight);
		GlViewport.apply();
		
		frameReader = new PixelReader(this.outputWidth, this.outputHeight);
		// pixelBuffer is used only by the glReadPixels fallback path.
		pixelBuffer= IntBuffer.allocate(this.outputWidth * this.outputHeight);
		rgbaBytes = new byte[ frameReader.getStride()* this.outputHeight];
		yBytes= new byte[ this.outputWidth * this.outputHeight ];
		uvBytes =new byte[ this.outputWidth * this.outputHeight /2];	
		yuvBytes=new byte[ this.outputWidth * this.outputHeight*3/2];
		
		// Layers are prepared here, on the thread that owns the EGL context, after start() gave
		// them the pad size.
		for (Layer layer : layers)
		{
			layer.prepare();
		}
		
		if (logoLayer != null)	{
			logoLayer.prepare();
			logoLayer.setPosition(logoPosition);
		}
		
		videoWriter = new VideoEncoder2();
		// Without added PCM layers the pad would hold only the main track, so it is dropped and
		// the main audio is later copied unchanged by replaceAudioTrack.
		if(this.hasAudioLayer==false && audioManager!=null){
			audioManager.release();
			audioManager=null;
		}
		this.tempPath = FileUtils.createTempPath();

		int videoBitrate =
				(encodeBitrate <= 0) ? TimeUtil.bitrateForPixels(this.outputWidth*this.outputHeight):encodeBitrate;
		// The encoder is configured for 25 fps regardless of frameIntervalUS; the timestamps
		// queued with each frame advance by frameIntervalUS.
		videoWriter.configure(this.outputWidth, this.outputHeight, 25, videoBitrate, this.tempPath);
		videoWriter.start();
		
		if(audioManager!=null){
			audioManager.start();
		}
		running = true;
		ready = true;
		readErrorCount=0;
		// Releases start(), which has been blocked in waitForFrame since launching this thread.
		signalFrame();

		while (running)
		{
			boolean isEnd=false;
			// A background video, when present, alone decides when rendering ends.
			if(videoLayer==null){
				// 有AEJsonLayer时以它判断结束,否则以AEMVLayer判断.
				boolean hasJsonLayer=false;
				for (Layer layer : layers)
				{
					if (layer instanceof AEJsonLayer){
						hasJsonLayer=true;
						AEJsonLayer playerLayer = (AEJsonLayer)layer;
						isEnd=playerLayer.releaseFilterChain();
						break;
					}
				}
				if(hasJsonLayer==false){
					for (Layer layer : layers)
					{
						if (layer instanceof AEMVLayer){
							AEMVLayer playerLayer = (AEMVLayer)layer;
							isEnd=playerLayer.isDecodeComplete(); 
							break;
						}
					}
				}
			}else{
				isEnd=videoLayer.isEnd(); // video 正常结束.
			}
			
			if(isEnd){
				break;
			}
			// When the encoder has no free input buffer, the thread sleeps 1 ms and retries
			// without advancing time.
			if(videoWriter.acquireInputBuffer()){
				
				//check for state 
				boolean result = LayerShader.isLayerValid(backgroundRed, backgroundGreen, backgroundBlue,0.0f, 3);
				// A false result throws, so the catch block closes encoders and reports an error.
				if (!result){
					throw new IOException("AE build layer error. maybe not Permission");
				}

				// All layers are advanced first, MV layers also decoding their next frame, and
				// only then drawn, so every drawn layer reflects the same step.
				for (Layer layer : layers)
				{
					if(layer instanceof AEMVLayer){
						AEMVLayer MVLayer=(AEMVLayer)layer;
						MVLayer.decodeNextFrame();
					}
					layer.updateFilters();
					layer.applyAnimations(); //应用动画

				}
				if(logoLayer!=null){
					logoLayer.applyAnimations();
				}
				//draw layers
				for (Layer layer : layers)
				{
					layer.enableTransform();
					// Layers receive currentTimeUS before it is advanced, i.e. the stamp of the
					// previously queued frame.
					layer.setCurrentTimeUs(currentTimeUS);
					layer.drawContent();
				}
				if(logoLayer!=null){//draw Logo
					logoLayer.enableTransform();
					logoLayer.drawContent();
				}
				// Layers are flushed before the frame is read back, so the readback sees the
				// finished frame.
				LayerShader.flushLayers();	

				//如果能用硬编,就走硬编
				if(HardwareInfo.canUseHardwareCodec()){
					encodeFrame();	
				}else{
					// Fallback path: reads the frame with glReadPixels into pixelBuffer, copies it
					// into a fresh byte array and repacks rows at width*4 bytes (2880 for a
					// 720-wide frame) before the YUV conversion.
					this.pixelBuffer.position(0);
					GlUtils.glReadPixels(0,0,this.outputWidth, this.outputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.pixelBuffer);
					ByteBuffer rgbaBuffer = ByteBuffer.allocate(this.outputWidth * this.outputHeight *4);
					this.pixelBuffer.position(0);
					rgbaBuffer.asIntBuffer().put(pixelBuffer);
					
					AexJsonLoader.copyRgbaWithStride(rgbaBuffer.array(),this.outputWidth <<2,rgbaBytes,(this.outputWidth<<2),this.outputWidth,this.outputHeight);

					AexJsonLoader.rgbaToYuv(rgbaBytes, this.outputWidth <<2, this.outputWidth , this.outputHeight, this.yBytes, this.uvBytes);
					System.arraycopy(yBytes, 0, yuvBytes,0, this.outputWidth * this.outputHeight);
					System.arraycopy(uvBytes, 0, yuvBytes,this.outputWidth * this.outputHeight,this.outputWidth * this.outputHeight/2);

					// Time advances before queueing, so frame n, counting from 1, is stamped
					// n*frameIntervalUS.
					currentTimeUS+=frameIntervalUS;
					videoWriter.drainOutput();	
					LSOLog.w("AERender read data  will  very slow....");
					if(handleInterface!=null){
				    	// Progress is a whole percent: 2100000 of 10500000 us gives 20.
				    	int  progress=(int)((currentTimeUS*100)/durationUS);
			        	handleInterface.onLSOProgress(currentTimeUS,progress);	      	
				    }else{
						if(handler!=null){
			        		Message msg=handler.obtainMessage(MSG_PROGRESS);
			                handler.sendMessage(msg);
			                // The 64-bit time is split into its high and low 32-bit halves in arg1
			                // and arg2.
			                msg.arg1 = (int)((currentTimeUS)>>32);
			                msg.arg2 = (int)(currentTimeUS);
						}
			        }
					videoWriter.queueInputFrame(yuvBytes, currentTimeUS);
				}
			}
			else
			{
				TimeUtil.sleepMillis(1);
			}
		}

		// After the loop, the hardware path encodes one more frame from the current surface if an
		// input buffer is free.
		if(HardwareInfo.canUseHardwareCodec() ){
			if(videoWriter.acquireInputBuffer()){
				encodeFrame();
			}
		}
		
		for (Layer layer : layers)
		{
			layer.release();
		}


		// Passing true calls finish(), which records the encoded length in trimDurationUS before
		// addAudioTrack uses it.
		closeEncoders(true);
		videoLayer=null;


		if(cancelled){
			if(audioManager!=null){
				audioManager.release();
				audioManager=null;
			}
			// A cancelled render leaves no output file and sends no completion notice.
			FileUtils.deleteFile(tempPath);// 取消后,不需要 添加声音.
		}else{
			String outputAudioPath=null;
			// A mixed audio track is muxed into the video and the mix file is deleted; without a
			// pad, the main source's audio track is copied in instead.
			if(audioManager!=null){	
				outputAudioPath=audioManager.getOutputPath();
				 this.outputPath= addAudioTrack(tempPath,outputAudioPath);
				FileUtils.deleteFile(outputAudioPath);
			}else if(mainAudioPath!=null){//如果没有任何音频调整,则以原始的音频作为最终视频的音频.
				this.outputPath= replaceAudioTrack(tempPath,mainAudioPath);
			}
			// When muxing failed or there was no audio at all, the video-only temporary file
			// becomes the output; otherwise it is deleted.
			if(outputPath==null){
				this.outputPath = tempPath;
			}else{
				FileUtils.deleteFile(this.tempPath);//删除
			}
			if(handleInterface!=null){
				handleInterface.onLSOCompleted(this.outputPath);
			}else{
				if(handler!=null){
					Message	msg= handler.obtainMessage(MSG_COMPLETED);
					handler.sendMessage(msg);	
				}
			}
		}
		
		running = false;
		// Wakes a stop() or cancel() that is waiting for the render thread to finish.
		signalFrame();
		}catch(Exception e){
			
			
			try {
				// Passing false skips finish(), so trimDurationUS is not updated on the error
				// path.
				closeEncoders(false);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			if(this.handleInterface!=null){
				handleInterface.onLSOError(MSG_ERROR);
			}else{
				if(this.handler!=null){
					Message	msg= handler.obtainMessage(MSG_ERROR);
					handler.sendMessage(msg);	
				}
			}
		    
		    running = false;
			signalFrame();
			
			e.printStackTrace();
			LSOLog.e("AERenderRunnable run is error:",e);
			
		}
	}
	
	/**
	 *  关闭视频编码器和EGL环境.
	 *
	 * @param isEndSleep 为true时,记录编码得到的时长.
	 * @throws Exception 
	 */
	private void closeEncoders(boolean isEndSleep) throws Exception{
		
		if (videoWriter != null)
		{
			long duration =0;
			// A non-positive duration from finish() leaves trimDurationUS unchanged.
			if(isEndSleep){
				duration =videoWriter.finish();
				if(duration>0)	{
					trimDurationUS=duration;
				}
			}
			
			videoWriter.release();
			videoWriter.close();
			videoWriter = null;
		}
		
		if (encoder != null)
		{
			encoder.release();
			encoder = null;
		}
	}
	/**
	 * Counts failed pixel reads; reset in run() before the loop and never decreased afterwards.
	 */
	private int readErrorCount=0;
	/**
	 *  读取当前帧的RGBA数据,转换为YUV后送入编码器.
	 */
	private void  encodeFrame(){
		
		// A failed read skips the frame without advancing time. After more than two failures an
		// error is logged, and from the eleventh failure on each failure reports MSG_ERROR.
		if(frameReader.readPixels(rgbaBytes)){	
			currentTimeUS+=frameIntervalUS;
			AexJsonLoader.rgbaToYuv(rgbaBytes, this.outputWidth <<2, this.outputWidth , this.outputHeight, this.yBytes, this.uvBytes);
			TimeUtil.safeArrayCopy(yBytes, 0, yuvBytes,0, this.outputWidth * this.outputHeight);
			TimeUtil.safeArrayCopy(uvBytes, 0, yuvBytes,this.outputWidth * this.outputHeight,this.outputWidth * this.outputHeight/2);
			
			videoWriter.drainOutput();		
	
			if(handleInterface!=null){
		    	int  progress=(int)((currentTimeUS*100)/durationUS);
	        	handleInterface.onLSOProgress(currentTimeUS,progress);		        	
		    }else{
				if(handler!=null){
	        		Message msg=handler.obtainMessage(MSG_PROGRESS);
	                handler.sendMessage(msg);
	                msg.arg1 = (int)((currentTimeUS)>>32);
	                msg.arg2 = (int)(currentTimeUS);
				}
	        }
	
			videoWriter.queueInputFrame(yuvBytes, currentTimeUS);
		}else{
			if(readErrorCount>2){
				LSOLog.e("AERender read data error....");
			}
			readErrorCount++;
			
			if(handleInterface!=null && readErrorCount>10){
				handleInterface.onLSOError(MSG_ERROR);
			}else{
				if(handler!=null && readErrorCount>10){
	        		Message	msg= handler.obtainMessage(MSG_ERROR);
	                handler.sendMessage(msg);
				}
			}			
		}
	}
	
	private void waitForFrame()
	{
		// Callers reset frameReady before waking the render thread, so a signal that arrives
		// before this call is kept. lock.notify wakes a single waiter.
		synchronized (lock)
		{
			// The loop re-checks frameReady, so spurious wakeups and swallowed interrupts keep the
			// caller waiting.
			while (!frameReady){
				try 	{
					lock.wait();
				} catch (InterruptedException ex) { }
			}
		}
	}
	
	private void signalFrame()
	{
		synchronized(lock){
			frameReady = true;
			lock.notify();
		}
	}
	
	
	/**
	 * Message codes for the handler; MSG_ERROR is also the code passed to onLSOError.
	 */
	private final int MSG_PROGRESS =2;
	private final int MSG_COMPLETED =3;
	private final int MSG_ERROR =4;
	
	/**
	 * 通知进度监听.
	 */
	void notifyProgress(){
		// Skipped when durationUS is zero, which would otherwise divide by zero.
		if(progressListener!=null && durationUS>0){
			int progress=(int)((currentTimeUS*100)/durationUS);
			progressListener.onProgress(currentTimeUS,progress);
		}
	}
	
	/**
	 * 通知完成监听.
	 */
	void notifyCompleted(){
		if(mCompletedListener!=null){
			mCompletedListener.onCompleted(outputPath);
		}
	}
	
	/**
	 * 通知错误监听.
	 */
	void notifyError(){
		if(mErrorListener!=null){
			// The listener receives null rather than any error detail.
			mErrorListener.onError(null);
		}
	}
	
	//---------------
	private String addAudioTrack(String videoPath,String audioPath)
    {   
        // Builds an editor command that reads the rendered video and the mixed audio, copies both
        // streams without re-encoding into a new temp file and returns its path; on a non-zero
        // exit it deletes that file and returns null.
        String ret=FileUtils.createTempPath();
        
        List<String> cmdList = new ArrayList<String>();
         
        cmdList.add("-i");
        cmdList.add(videoPath);
            
        cmdList.add("-i");
        cmdList.add(audioPath);


        if(trimDurationUS > 0){
            // For example, trimDurationUS 8000000 gives ss 8.0 and adds -t 8.0; lengths of one
            // second or less add no limit.
            float ss=(float)trimDurationUS/1000000;
            if(ss>1){
                cmdList.add("-t");
                cmdList.add(String.valueOf(ss));
            }
        }

        cmdList.add("-vcodec");
        cmdList.add("copy");
        
        cmdList.add("-acodec");
        cmdList.add("copy");
        
        cmdList.add("-y");
        cmdList.add(ret);
        
        String[] command = new String[cmdList.size()];
        for (int i = 0; i < cmdList.size(); i++){
            command[i] = cmdList.get(i);
        }
        
        BoxVideoEditor  editor=new BoxVideoEditor();
        int exitCode = editor.executeVideoEditor(command);
        
        if(exitCode!=0){
            LSOLog.e( "AeRenderExecute add audio Error.");
           FileUtils.deleteFile(ret);
           ret=null;
        }
        return ret;
    } 
	
	/**
	 *  将一个视频文件的音轨替换为另外一个视频文件的音轨. 
	 *   
	 * @param videoPath 作为视频,其中的不包含音频
	 * @param sourceVideo,作为音频, 如果没有音频,导致替换失败。
	 * @return null 表示替换失败.使用原始的文件即可。
	 */
	private static String replaceAudioTrack(String videoPath,String sourceVideo)
    {   
        // -map 0:a takes audio from sourceVideo and -map 1:v takes video from the render, both
        // copied without re-encoding; aac_adtstoasc converts ADTS AAC headers for the MP4
        // container.
        String ret=FileUtils.createTempPath();
        
        List<String> cmdList = new ArrayList<String>();
         
        cmdList.add("-i");
        cmdList.add(sourceVideo);
            
        cmdList.add("-i");
        cmdList.add(videoPath);

        cmdList.add("-map");
        cmdList.add("0:a");
       
        cmdList.add("-map");
        cmdList.add("1:v");
       
        
        cmdList.add("-acodec");
        cmdList.add("copy");
        
        cmdList.add("-vcodec");
        cmdList.add("copy");

        cmdList.add("-absf");
        cmdList.add("aac_adtstoasc");

     
        cmdList.add("-y");
        cmdList.add(ret);
        
        String[] command = new String[cmdList.size()];
        for (int i = 0; i < cmdList.size(); i++){
            command[i] = cmdList.get(i);
        }
        
        BoxVideoEditor  editor=new BoxVideoEditor();
        int exitCode = editor.executeVideoEditor(command);
        
        if(exitCode!=0){
            LSOLog.e( "AeRenderExecute add audio Error.");
           FileUtils.deleteFile(ret);
           ret=null;
        }
        return ret;
    } 

	/**
	 * Cancels on its own thread, then tells the async cancel listener.
	 */
	private static final class CancelRunnable2 implements Runnable {
		private final AERenderRunnable owner;

		CancelRunnable2(AERenderRunnable owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			// When rendering was still running, cancel() returns only after the render thread has
			// signalled, so the listener fires after teardown.
			owner.cancel();
			if (owner.cancelAsyncListener != null) {
				owner.cancelAsyncListener.onCanceled();
			}
		}
	}
}
