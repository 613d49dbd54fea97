/*
 * Renders a main video, MV and AE json layers and bitmaps frame by frame on a worker thread,
 * encodes them to a video file, and then adds audio to it. Callers add layers and audio before
 * startDrawPad, which runs run on a new thread and blocks until setup fails or finishes; lock and
 * signalled form the handshake that run and the stop methods share. run picks the output size,
 * bitrate and frame rate, then draws every layer at each presentation time until the main video,
 * AE or MV layer reports its end. After that it releases the encoder and combines video with audio
 * through BoxVideoEditor commands. releaseDrawPad and cancelDrawPad clear running and wait for
 * run's final signal; cancelling deletes the output instead of keeping it.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.lansosdk.LanSongAe.LSOAeDrawable;
import com.lansosdk.LanSongAe.AeDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * 异步的将视频,AE json图层,图片和音乐合在一起,并导出为视频.<br/>
 */
public class DrawPadAERunnable extends DrawPad implements Runnable
{
    /**
     * Monitor for the awaitSignal and signalWaiters handshake; signalled holds the one pending
     * signal, so a notify sent before the wait begins is still seen.
     */
    final Object lock = new Object();
    private Context appContext;

    private String inputPath; // 输入的视频路径
    private String outputPath;// 输出视频的位置.
    private String encodeOutputPath; // 如果有音频,则导出时候用编码后的地址.

    private ArrayList<Layer> allLayers; // 所有涂层的集合.
    volatile boolean signalled = false;
    /**
     * Set true by run after setup succeeds; cleared by the stop methods or by an encoder drain
     * error, and the render loop exits once it is false.
     */
    boolean running = false; // 是否在运行中.
    /**
     * Set only by cancelDrawPad; at the end, run reads it to skip audio muxing and delete
     * outputPath.
     */
    boolean cancelled = false; // 是否取消的

    private AEVideoLayer mainVideoLayer;// 主视频图层.

    private VideoEncoder encoder; // 编码器.

    /**
     * Stay 0 until a main video is prepared; run then falls back to MV or AE layer sizes and later
     * replaces them with aligned values.
     */
    private int videoWidth = 0; // 视频最终编码的分辨率.
    private int videoHeight = 0;
    /**
     * 0 means not set: run derives the bitrate from the main video or from the pixel count, and
     * the frame rate from the sources or a default.
     */
    private int encodeBitrate = 0;
    private int frameRate = 0;
    /**
     * Counts frames whose time is computed here because no main video supplies a timestamp.
     */
    private long frameCounter = 0;
    private AudioEncodePad audioMixer = null; // 合成多个音频输入源为一个的mixer,

    private AudioLayer mainAudioLayer = null; // 主要的音频跟视频一样时长的layer.

    /**
     * Set from the main video or the first MV content that has audio; refreshLayerIndices reads it
     * when the mixer is first built, and run reads it to choose a temp output and muxing.
     */
    private String audioSourcePath; // 音频的来源.

    private boolean audioAdded; // 是否有添加音频到合成器中
    private boolean started = false;
    private long lastPtsUs = 0;

    private float bgRed2 = 0.0f, bgGreen2 = 0.0f, bgBlue2 = 0.0f;

    /**
     * Set by addMVLayer and addAeLayer; they choose the source for getDuration and, for AE, the
     * frame rate.
     */
    private boolean hasMvLayer=false,hasAeLayer=false;
	/**
	 * -1 marks each duration as not yet computed.
	 */
	private long cachedDurationUs=-1;
	
    private long mvDurationUs=-1;
    private long aeDurationUs=-1;
    /**
     * 构造函数, 以输入视频作为主视频图层.
     *  
     * @param ctx Android主上下文
     * 
     * @param input_mp4 输入视频的路径
     * 
     * @param output_mp4 为输出视频的绝对路径
     * 
     */
    public DrawPadAERunnable(Context ctx, String input_mp4, String output_mp4)
    {
        super(ctx);
        appContext=ctx;
        outputPath = output_mp4;
        
        allLayers = new ArrayList<Layer>();
        // If prepare fails, no main layer is made and the size stays 0, so run must take its size
        // from an MV or AE layer or it stops without starting.
        MediaSource bi=new MediaSource(input_mp4);
        if (bi.prepare()) 
        {
        	inputPath=input_mp4;
        	
        	videoWidth=bi.getWidth();
        	videoHeight=bi.getHeight(); 
        	
        	// Sized to the source itself; run resizes every layer through onPadSizeChanged before
        	// drawing.
        	mainVideoLayer=new AEVideoLayer(bi, videoWidth,videoHeight, null,DrawPadUpdateMode.AUTO_FLUSH);
        	this.allLayers.add(mainVideoLayer);
        	
        	if (bi.hasAudio()) //主视频中带音频
        	{
        		this.audioSourcePath=inputPath; 
             } 
          } 
        else
        {
        	LSOLog.e("DrawPadAERunnable background  input file Error.");
        } 
    }
    
    /**
     * 
     * 构造函数, 不带主视频.
     *  
     * @param ctx Android主上下文
     * 
     * @param output_mp4 为输出视频的绝对路径
     * 
     */
    public DrawPadAERunnable(Context ctx,  String output_mp4)
    {
        super(ctx);
        appContext=ctx; 
        outputPath = output_mp4;   
        allLayers = new ArrayList<Layer>();        
    }
    
    
    /**
     * 添加主视频图层.<br/>
     * @param inputPath
     * @return 返回视频图层,如果文件无法读取,则返回null.
     */
    public AEVideoLayer addVideoLayer(String inputPath)
    {
        // Same steps as the three-argument constructor; calling it again adds another layer to
        // allLayers, while mainVideoLayer and the size follow the latest call.
        MediaSource bi=new MediaSource(inputPath);
        
        if (bi.prepare()) 
        {
        	this.inputPath=inputPath;
        	
        	this.videoWidth=bi.getWidth();
        	this.videoHeight=bi.getHeight(); 
        	
        	this.mainVideoLayer= new AEVideoLayer(bi, videoWidth,videoHeight,null,DrawPadUpdateMode.AUTO_FLUSH);
        	this.allLayers.add(mainVideoLayer);
        	
        	if (bi.hasAudio()) //主视频中带音频
        	{
        		this.audioSourcePath=inputPath; 
             } 
        	
			return mainVideoLayer;
         } 
		return null;
    }
    /**
     * 内部函数: 获取或者创建音频合成器和主音频图层.
     */
    private void refreshLayerIndices() 
    {
        // The mixer is built only once and audioSourcePath is read at that moment, so an MV layer
        // with audio added after the first addAudioLayer does not become the mixer's main track.
        if (audioMixer == null) 
        {
            audioMixer = new AudioEncodePad();
            if (audioSourcePath != null) 
            {
                mainAudioLayer = audioMixer.addFileLayer(audioSourcePath); 
           } 
            else
            {
             // Calling this before the duration-defining layers are added gives a short silence
             // length.
             mainAudioLayer = audioMixer.addSilenceLayer(getDuration()); 
            } 
        }
        
    }

    /**
     * 获取到合成中的主音频图层,
     * @return
     */
    public AudioLayer getMainAudioLayer()
    {
        return mainAudioLayer;
    }

    /**
     * 添加一层音频图层.<br/>
     * 
     * @param filePath
     * @return 返回音频图层, 添加失败返回null.
     */
    public AudioLayer addAudioLayer(String filePath)
    {
        // Every overload sets audioAdded only when the mixer accepts the file; that flag later
        // decides whether the mixer output is muxed or the mixer is released unused.
        refreshLayerIndices();

        if (audioMixer != null)
        {  
            PcmInputAudioLayer cur = audioMixer.addPcmLayer(filePath);
            if (cur != null)
            {
                audioAdded = true;
            }
            return cur;
        }
        return null;
    }
    
	/**
	 * 添加音频图层.
	 * 
	 * @param input_path  需要添加进来的音频文件.
	 * @param destTimeUs  在视频中的那个时间开始插入.
	 * @param durationUs 需要添加音频的时长,单位是us微秒. 
	 * @return  添加成功,返回音频层,否则返回null.
 	 */
 	public AudioLayer addAudioLayer(String input_path,long destTimeUs,long durationUs)
 	{
		refreshLayerIndices(); 
	  	if(audioMixer!=null)
	  	{ 
	  		// The source start is 0 here, so durationUs acts as the end position within the input;
	  		// for example 3000000 takes the first 3 s and places them at destTimeUs.
	  		PcmInputAudioLayer  cur=audioMixer.addTrimmedPcmLayer(input_path, destTimeUs, 0, durationUs);
	  		if(cur!=null)
	  		{
	  			audioAdded=true;
	  		}
	  		return cur;
	  	}
	  	return null;
 	} 
 	
	/**
	 * 添加音频图层.
	 * 
	 * @param input_path  需要添加进来的音频文件.
	 * @param destTimeUs  在视频中的那个时间开始插入.
	 * @param srcStartUs  input_path:  音频文件中,用作添加的开始时间
	 * @param srcEndUs  input_path: 音频文件中,用作添加的结束时间
	 * @return  添加成功,返回音频层,否则返回null.
 	 */
 	public AudioLayer addAudioLayer(String input_path,long destTimeUs,long srcStartUs,long srcEndUs)
 	{
		refreshLayerIndices(); 
	  	if(audioMixer!=null)
	  	{
	  		PcmInputAudioLayer  cur=audioMixer.addTrimmedPcmLayer(input_path, destTimeUs, srcStartUs, srcEndUs);
	  		if(cur!=null)
	  		{
	  			audioAdded=true;
	  		}
	  		return cur;
	  	}
	  	return null;
 	} 
    /**
     * 设置输出视频的码率 ;如果不设置,则采用主视频码率的1.5倍.如果没有主视频,则采用分辨率比例计算。
     * 
     * @param bitrate 希望输出的码率.
     */
    public void setEncodeBitrate(int bitrate)
    {
        encodeBitrate = bitrate;
    }
    
    /**
     * 0 means derive it: from the main video, else from the first AE composition rounded, else 25.
     */
    public void setFrateRate(int rate)
    {
    	frameRate=rate;
    }

    /**
     * Returns false at once without outputPath. Otherwise it blocks until run signals after setup,
     * so the result tells whether the encoder started; when already running it returns the current
     * started flag without waiting.
     */
    @Override
    public boolean startDrawPad()
    {
        if (outputPath == null)
        {
            return false;
        }
        if (!running) 
        {
            new Thread(this).start();
            awaitSignal();
        }
        return started;
    }
    
    @Override
    public void run()
    {
        // With no layers or no usable size, run signals and returns with started false, so
        // startDrawPad unblocks and reports failure.
        if (allLayers.size() ==0)
        { 
            started = false;
            signalWaiters();
            return;
        }
        
        if(videoWidth==0 || videoHeight==0)
        {
        	// The loop has no break, so when several MV or AE layers exist, the last one in
        	// allLayers sets the size.
        	for(Layer layer:allLayers)
        	{
            if(layer instanceof AEMVLayer)
            {
            	AEMVLayer imvl=(AEMVLayer)layer;
            	videoWidth=imvl.layerWidth;
            	videoHeight=imvl.layerHeight;
            }
           if(layer instanceof AEJsonLayer)
            {
             	AEJsonLayer imvl=(AEJsonLayer)layer;
            	videoWidth=imvl.videoWidth;
            	videoHeight=imvl.videoHeight;
            }
        	}
        }
        if (videoWidth <= 0 || videoHeight <= 0)
        {
            started = false;
            signalWaiters();
            return;
        }
 
        for (Layer layer : allLayers)
        {
            layer.onPadSizeChanged(videoWidth, videoHeight);
        }
        try
        {
        	// Reset so a cancel from an earlier run does not delete this output.
        	cancelled = false;
        	super.updateDrawPadSize(videoWidth, videoHeight);
        	

				if (encodeBitrate <= 0) 
				{
					if(mainVideoLayer!=null){
						// For example, a source bitrate of 2000000 gives 3000000.
						encodeBitrate = (int) (1.5f * mainVideoLayer.videoSource.vBitRate);
					}
				}

				encoder = new VideoEncoder();
				encoder.init();
				this.renderedFrames = 0;
				this.encodedFrames = 0;
				
				if (mainVideoLayer != null) {
					if (encodeBitrate == 0) {
						encodeBitrate = (int) (1.5f * mainVideoLayer.videoSource.vBitRate);
					}
					if (frameRate == 0) {
						frameRate = (int) mainVideoLayer.videoSource.vFrameRate;
					}
				} else 
				{
					if(this.hasAeLayer)
					{
						for(Layer lay:this.allLayers){
							if(lay instanceof AEJsonLayer)
							{
								AEJsonLayer aeL=(AEJsonLayer)lay;
								// Adding 0.5 before the cast rounds the rate, so 29.97 becomes 30.
								this.frameRate =(int) (aeL.getDrawable().getComposition().getFrameRate()+0.5f);
								break;
							}
						}
					}
				}
				
				if(this.frameRate==0)
				{
					this.frameRate=25;
					LSOLog.w("enc frame rate is 0; setting to 25");
				}
				
		        // Dimensions pass through alignTo16 unless the pixel count is exactly 960*540 and
		        // neither hardware flag is set; the results then feed the bitrate, the encoder and
		        // the viewport.
		        if((videoWidth*videoHeight !=960*540) || HardwareInfo.isHi6210 || HardwareInfo.isHi6620){
		        	videoWidth = TimeUtil.alignTo16(videoWidth);
		        	videoHeight = TimeUtil.alignTo16(videoHeight);
		        }
				
				// With checkBitRate set, or with no bitrate known, the bitrate is computed
				// from the aligned pixel count.
				if ((encodeBitrate==0) || this.checkBitRate){
					encodeBitrate = TimeUtil.bitrateForPixels(videoWidth*videoHeight);
				}
				
				// When an audio source exists or audio layers were added, video is first encoded
				// to a temp file and then muxed with the audio into outputPath. The temp file is
				// tracked so deleteTempFiles removes it.
				encodeOutputPath = outputPath;
				 if(this.audioSourcePath!=null || audioAdded){
					 encodeOutputPath = FileUtils.createVideoPath();
					 this.tempFiles.add(encodeOutputPath);
				 }
				 
				// Without added audio layers the mixer is dropped; audio from audioSourcePath is
				// muxed in directly after encoding instead.
				if (audioAdded == false) 
				{
					if (audioMixer != null) {
						audioMixer.release();
						audioMixer = null;
					}
				}
				
				// On failure, everything built so far is released and the waiting caller is woken
				// with started false.
				started = encoder.setup(videoWidth, videoHeight, encodeBitrate, frameRate, encodeOutputPath);
				if (!started) 
				{
					encoder.release();
					if (audioMixer != null) 
					{
						audioMixer.release();
						audioMixer = null;
					}
					signalWaiters();
					return;
				}
				
				// The GL calls below need the encoder's surface current on this thread, and the
				// layers are prepared only after that.
				encoder.makeCurrent();
				GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
				GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);
				GlViewport.set(videoWidth, videoHeight);
				GlViewport.apply();
				 LayerShader.init();
				this.lastPtsUs = 0;
				 encoder.start();
				
				if (audioMixer != null) {
					audioMixer.start();
				}
				
				for (Layer layer : allLayers) {
					layer.prepare();
				}
				
				// Only now is the caller in startDrawPad released, with started true.
				this.running = true;
				this.started = true;
				signalWaiters();
				
			// Stops when the end check reports true, when a stop method clears running, or when
			// updatePlaybackState sees an encoder error.
			while (this.isPlaybackEnded() == false && this.running) {
				if (this.isPlaybackEnded() == false) 
				{
	            // 如果是Mv层,则需要先调整大小.
	            for (Layer layer : allLayers) 
	            {
	            	// MV layers decode their next frame here, before filters and animations are
	            	// applied to each layer.
	            	if(layer instanceof AEMVLayer)
	                {
	                	AEMVLayer mvLayer=(AEMVLayer)layer;
	                	mvLayer.decodeNextFrame();
	                }
	            	
	                layer.updateFilters();
	                layer.applyAnimations();
	            }
				
				
				// 获取到当前的视频时间戳.
				long presentationTimeUs = -1;
				if (mainVideoLayer != null)
				{
					presentationTimeUs = mainVideoLayer.getFramePtsUs();
				}
				// Without a main timestamp, the time comes from the frame count; for example frame
				// 3 at 25 fps gives 3*1000000/25 = 120000 us.
				if (presentationTimeUs == -1) 
				{
					if (frameRate <= 0)
					{
						presentationTimeUs = (frameCounter * 1000000) / 25;
					} 
					else
					{
						presentationTimeUs = (frameCounter * 1000000) / frameRate;
					}
					frameCounter++;
				}
				
				// Drains encoder output before drawing, so finished frames are counted and
				// lastPtsUs advances.
				updatePlaybackState();

				// The background color fields feed this check on each frame; a false result
				// reports 1204 through notifyStopped and drawing continues.
				if(!LayerShader.isLayerValid(bgRed2, bgGreen2, bgBlue2,0,3))
				{ 
					// 当创建的纹理没有创建成功时.
					notifyStopped(1204);
				}
				
				// 绘制各个图层.
				for (Layer layer : allLayers) {
					// All layers get the same presentation time for a frame, so they follow one
					// clock: the main video's or the computed one.
					layer.setCurrentTimeUs(presentationTimeUs);
					layer.drawContent();
				}
				
				  LayerShader.flushLayers();

				renderedFrames++;
				
				// Only positive timestamps from the encoder are reported as progress.
				long sptsUs=encoder.encodeFrame(presentationTimeUs);
				if (sptsUs > 0) 
				{
					notifyProgress(sptsUs);
				}
				}
				
				updatePlaybackState();
			}
			
	        // Layers are released before end of stream is signaled; mainVideoLayer is cleared
	        // here, so isPlaybackEnded no longer sees it.
	        for (Layer layer : allLayers) 
	        {
	            layer.release();
	        }
	        
	        mainVideoLayer = null;
	        long finalPtsUs = encoder.signalEndOfStream();
	        if (finalPtsUs > 0) {
	            this.lastPtsUs = finalPtsUs;
	        }
	        
	        if (encoder != null) {
	            encoder.release();
	            encoder = null;
	        }
	        
			// With a mixer present, the encoded temp video and the mixer's audio file are combined
			// into outputPath by stream copy, and the audio file is deleted afterwards; a cancel
			// only releases the mixer.
			if (audioMixer != null) 
			{  
				if (cancelled)
				{
					audioMixer.release();
					audioMixer=null;
				}
				else
				{
					String out_audio_path=audioMixer.getOutputPath();
					String audio=out_audio_path;
					String input_video=encodeOutputPath;
					String output_video=outputPath; 
					
					List<String> cmdList = new ArrayList<String>();
					cmdList.add("-i");
					cmdList.add(input_video);
					cmdList.add("-i");
					cmdList.add(audio);

					cmdList.add("-vcodec");
					cmdList.add("copy");
					cmdList.add("-acodec");
					cmdList.add("copy");
					cmdList.add("-y");
					cmdList.add(output_video);
					
					String[] cmd=new String[cmdList.size()];
					for(int ii=0;ii<cmdList.size();ii++)
					{
						cmd[ii]=cmdList.get(ii);
					}
					
		            BoxVideoEditor be= new BoxVideoEditor();
		            be.executeVideoEditor(cmd); 
					FileUtils.deleteFile(out_audio_path);
				}
			}
 			else
			{
	        // No mixer here means no added audio layers; the original audio track is copied from
	        // audioSourcePath instead, unless cancelled.
	        if(this.audioSourcePath!=null && (cancelled==false))
	        {
		        muxAudioVideo2(encodeOutputPath,this.audioSourcePath, outputPath);
	        }
			}
	        
			if (audioMixer != null) {
				audioMixer.release();
				audioMixer = null;
				mainAudioLayer = null;
			}
			
	        // running is cleared before notifying; then either the output is removed after a
	        // cancel or the temp files are removed, and finally the caller waiting in a stop
	        // method is woken.
	        running = false;
	        notifyRecordFinished();
	        if(cancelled)
	        {
	        	FileUtils.deleteFile(outputPath);
	        }
	        else
	        {
	        	deleteTempFiles();
	        }
	        signalWaiters();
        }
        catch (Exception e)
        {
            // Any failure in setup or in the loop reports 1200, shuts the shader down, releases
            // the encoder and wakes the waiting caller so it can return.
            LSOLog.e("DrawPad run is error!!!", e);
            notifyStopped(1200);
            LayerShader.shutdown(); 
            try
            { 
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
            } catch (Exception e3) {
                e3.printStackTrace();
                LSOLog.e("DrawPad run is error!!!", e3);
            }
            running = false;
            signalWaiters();
            e.printStackTrace();
        }
    }

    /**
     * The main video's end has priority; otherwise the first AE layer's releaseFilterChain result
     * is used, then the first MV layer's decode state. With none of these it returns false, so
     * only clearing running ends the loop.
     */
    private boolean isPlaybackEnded() {
        if (mainVideoLayer != null) {
            return mainVideoLayer.isEnd();
        } else {
        	for(Layer layer:allLayers){
        		if(layer instanceof AEJsonLayer){
                    return ((AEJsonLayer)layer).releaseFilterChain();
        		}
        	}
        	
        	for(Layer layer:allLayers){
        		if(layer instanceof AEMVLayer){
                    return ((AEMVLayer)layer).isDecodeComplete();
        		}
        	}
        }
        return false;
    }
    
    /**
     * 设置背景的颜色值,大于0.0 ,同时小于1.0f;
     * 
     * @param red 红色值
     * 
     * @param green 绿色值
     * 
     * @param blue 蓝色值.
     */
    public void setBackGroundColor(float red, float green, float blue)
    {
        this.bgRed2 = red;
        this.bgGreen2 = green;
        this.bgBlue2 = blue;
    }

    private int renderedFrames;
    private int encodedFrames;

    /**
     * drainEncoder returning -2 reports 1202 and stops the loop; a positive value counts one
     * encoded frame and becomes lastPtsUs.
     */
    private void updatePlaybackState() 
    {
         VideoEncoder videoEncoder = encoder;

        isPlaybackEnded();
        long result = videoEncoder.drainEncoder();
        if (result == -2) {
            notifyStopped(1202);
            running = false;
        }
        if (result > 0) {
            encodedFrames++;
            lastPtsUs = result;
        }
    }

    /**
     * 添加一个图片图层.<br/>
     * 
     * @param bm 图片, 宽高必须大于0.
     * @return 返回null表示添加失败.
     */
    
    public BitmapLayer addBitmapLayer(Bitmap bm)
    {
    	// Null or zero-sized bitmaps are rejected; unlike the AE and MV adders, this one does not
    	// check running.
    	if (bm != null && bm.getWidth() > 0 && bm.getHeight() > 0)
    	{
    		BitmapLayer layer=new BitmapLayer(bm);
    		this.allLayers.add(layer);
    		return layer;
    	}
    	return null;
    }
    
    /**
     * 添加一个Bitmap序列帧的层,现在作为动画使用.<br/>
     * 
     * @param bmps  Bitmap的集合, 必须有数据.
     * 
     * @param arg_stepTimeUs 每一帧的时长,单位us;
     * 
     * @param loop 是否循环播放.
     * @return 返回null表示加载失败.
     */
    
    public BitmapLayer addBitmapLayer(ArrayList<Bitmap> bmps,long arg_stepTimeUs,boolean  loop)
    {
    	// An empty or null list is rejected; each frame lasts arg_stepTimeUs.
    	if(bmps!=null && bmps.size()>0){
    		BitmapLayer layer=new BitmapLayer(bmps,arg_stepTimeUs,loop);
    		this.allLayers.add(layer);
    		return layer;
    	}
    	return null;
    }
    
    
    /** AE json层 */
    public AEJsonLayer addAeLayer(LSOAeDrawable aeLayer)
    {
        // Refused while running, so AE layers must be added before startDrawPad; the composition
        // size becomes the layer size and, with no main video, the pad size.
        if(this.running==true){
            return null;
        }
    	
		if (aeLayer != null && aeLayer.getAeDrawable().getComposition()!=null)
		{
			AEJsonLayer layer = new AEJsonLayer(aeLayer.getAeDrawable(),aeLayer.getAeDrawable().getCompositionWidth(),aeLayer.getAeDrawable().getCompositionHeight());
			hasAeLayer=true;
			this.allLayers.add(layer);
			 return layer;
		}
        return null;
    }
    
    /** mv层 */
    public AEMVLayer addMVLayer(String mv_Content_path,String mv_mask_path)
    {
		MediaSource mvInfo=new MediaSource(mv_Content_path);
		MediaSource maskInfo=new MediaSource(mv_mask_path);
		// Content and mask must both prepare and the pad must not be running; a content file with
		// audio sets audioSourcePath only if no earlier source set it.
		if (mvInfo.prepare() && maskInfo.prepare() && this.running==false)
		{
			AEMVLayer mvLayer = new AEMVLayer(mvInfo, maskInfo);
			this.allLayers.add(mvLayer);
			hasMvLayer=true;
			if(mvInfo.hasAudio()){
				if(this.audioSourcePath==null){
					this.audioSourcePath=mv_Content_path;
				}
			}
			 return mvLayer;
		}
        return null;
    }
    
    
    /**
     * 获取合成后的视频时长,单位us微秒.<br/>
     * @return 视频时长, 单位微秒. 最小为1000.
     */
    public long getDuration()
    {
		// Once a layer defines it, the value is computed once and then reused. Later layer
		// changes do not alter it. The priority is main video, then MV, then AE, and the
		// result is never below 1000 us.
		if (cachedDurationUs == -1) 
		{
			if (mainVideoLayer != null) { 
				// For example, vDuration 10.5 gives 10500000 us.
				cachedDurationUs = (long) (mainVideoLayer.videoSource.vDuration * 1000000f);
			} 
			else if (hasMvLayer) {
				if (mvDurationUs == -1) {
					for (Layer layer : allLayers) {
						if (layer instanceof AEMVLayer) {
							AEMVLayer mvLayer = (AEMVLayer) layer;
							mvDurationUs = mvLayer.getDurationUs();
							break;
						}
					}
				}
				cachedDurationUs = mvDurationUs;
			} else if (hasAeLayer) {
				if (aeDurationUs == -1) {
					for (Layer layer : allLayers) {
						if (layer instanceof AEJsonLayer) {
							AeDrawable ad = ((AEJsonLayer) layer)
									.getDrawable();
							if (ad != null) {
								// The cut duration is multiplied by 1000, so 4000 yields 4000000
								// us.
								aeDurationUs = ad.getCutDuration()*1000L;
								break;
							}
						}
					}
				}
				cachedDurationUs = aeDurationUs;
			}
			else 
			{
				// With no duration source it returns 1000 without caching, so a later call can
				// still compute the real value.
				return 1000;
			}
		}

		if (cachedDurationUs < 1000) {
			cachedDurationUs = 1000;
		}

		return cachedDurationUs;
    }
    
    /**
     * 停止DrawPad, 同{@link #releaseDrawPad()}.
     */

    @Override
    public void stopDrawPad()
    {
    	releaseDrawPad();

    }
    
    /**
     * 停止DrawPad的运行.并执行等待,直到停止完成后返回.<br/>
     * 就是说:执行完本函数,线程就停止了: 同时完成导出工作.<br/>
     * 如果要异步的完成,请用{@link #cancelWithAsync(OnDrawPadCancelAsyncListener)}
     * 
     */
    @Override
    public void releaseDrawPad()
    {
        // Clearing running ends the render loop; the wait returns after run's final signalWaiters,
        // once encoding, muxing and cleanup are done.
        if (running) 
        { 
            running = false;
            
            awaitSignal();
        }
        running = false;
    }
    
    
    /**
     * 取消<br/>
     * 和 release的区别是: 不会导出视频,并且删除已经生成的文件;
     * 就是说:执行完本函数,线程就停止了: 同时输出视频将会删除.<br/>
     * 如果要异步的取消,请用{@link #cancelWithAsync}
     */
    public void cancelDrawPad()
    {
    	if (running)
        {
    		running = false;
    		// cancelled is set before the wait so that run skips muxing and deletes outputPath.
    		cancelled = true;
    		awaitSignal();
        }
    	running = false;
    }
    /**
     * 异步的取消,取消完成后,执行一个线程.也就是回调中指定.
     * 
     * @param listener
     */
    public void cancelWithAsync(OnDrawPadCancelAsyncListener listener)
    {
        // The listener is stored even when not running, but the waiter thread starts only while
        // running.
        this.cancelListener = listener; 
        if (this.running) 
        {
        	// Reset so a stale signal does not satisfy the next wait.
        	signalled=false;
            new Thread(new DrawPadAERunnableWaiter(this)).start();// 该线程的功能,是:等待本线程中的编码器完全停止之后,再继续.
        }
    }

    @Override
    public void release()
    {
        if (running)
        { 
            running = false;
            awaitSignal();
        }
        running = false;
    }
    
    /**
     * 判断是否正在运行中.<br/>
     * 
     * @return ture表示正在运行中,false表示没有运行.
     */
    public boolean isRunning()
    {
    	return running;
    }
    
    /**
     * Blocks the caller until the render thread calls signalWaiters. The flag is reset as the
     * wait takes it, so a signal sent before this call is not lost. Interrupts are swallowed,
     * and the loop keeps waiting.
     */
    private void awaitSignal() {
        synchronized (lock) {
            while (signalled != true) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {

                }
            }
            signalled = false;
        }
    }

    /**
     * Sets the flag under the lock before notify, so a thread that has not yet entered awaitSignal
     * still sees it; notify wakes a single waiting thread.
     */
    private void signalWaiters() {
        synchronized (lock) {
            signalled = true;
            lock.notify();
        }
    }

    @Override
    public void finalize() {
        // Delegates to release, which blocks only while the render loop is still running.
        this.release();
    }

    OnDrawPadCancelAsyncListener cancelListener;

    /**
     * Takes the audio stream from audioPath and the video stream from videoPath, copies both
     * without re-encoding, overwrites outputPath and returns the editor's result code.
     */
    private static int muxAudioVideo2(final String videoPath, final String audioPath, final String outputPath)

    {
    	 List<String> cmdList = new ArrayList<String>();
   	  	cmdList.add("-i");
   	  	cmdList.add(audioPath); 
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
   	  	
  	  	cmdList.add(outputPath);

        String[] cmd=new String[cmdList.size()];
        for(int ii=0;ii<cmdList.size();ii++)
        {
        	cmd[ii]=cmdList.get(ii);
        }
        
        BoxVideoEditor be = new BoxVideoEditor(); 

        return be.executeVideoEditor(cmd); 
    } 
    
}
