/*
 * Runs a live two-channel video compositor on a dedicated render thread. That thread owns the EGL
 * context. It composes a channel-1 group, a channel-2 group and an overlay group onto the preview
 * surface, then draws them again into an offscreen buffer that is read back as YUV frames for a
 * listener. Callers set the sizes, the surface and an optional custom size, then call setup, which
 * starts the thread and waits briefly for it. Channel setters work only while the renderer is
 * ready and no earlier add is pending; the render loop clears that pending state and applies
 * layout changes. Touch gestures drag, pinch and rotate the selected layer, and cancel ends the
 * loop so the thread can release everything.
 */
package com.lansosdk.box;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES30;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Public setters run on the caller's thread and run() on the render thread, so shared state goes
 * through the atomic flags, layerLock and the lock monitor.
 */
public class LSOChannelRender extends BaseRenderer implements Runnable {

	/**
	 * One monitor serves two handshakes: setup waits on it for the render thread to start, and
	 * waitForFinished waits on it for notifyFinished.
	 */
	final Object lock = new Object();           
	volatile boolean finished = false;

	/**
	 * Set by cancel or by a failed layer check in the render loop, and set again in run's finally;
	 * both run's outer loop and runPreview's loop test it on every pass.
	 */
	private AtomicBoolean stopped = new AtomicBoolean(false);

	private int compositionWidth;  
	private int compositionHeight;  

	private int surfaceWidth;   
	private int surfaceHeight;
	private SurfaceTexture surfaceTexture;

	private Context context;    

	private FakeLayerGroup channel1Layers; 
	private FakeLayerGroup channel2Layers;
	private FakeLayerGroup overlayLayers;

	private PlaybackClock clock;  

	/**
	 * A frame is rendered at most once per 40000 µs (40 ms), which is about 25 frames per second.
	 */
	private long frameIntervalUs=40000L;

	/**
	 * True only from the end of GL setup in run until run's finally block; the channel setters do
	 * nothing while it is false.
	 */
	private AtomicBoolean ready = new AtomicBoolean(false);
	private LSOChannelMode channelMode; 
	/**
	 * Raised by setChannelLayoutMode and consumed by the render loop, which then calls
	 * layoutChannels on the render thread.
	 */
	private AtomicBoolean layoutChanged = new AtomicBoolean(false);

	/**
	 * Static, so the values set through the two static setters are shared by every instance.
	 */
	public static int CAMERA_BACK_MAP_ID=0; 
	public static int CAMERA_FRONT_MAP_ID=1; 

	private AudioRecorder micRecorder ;

	
	/**
	 * The layer picked by the last touch-down, which later move events drag, scale and rotate; the
	 * offsets keep the grab point under the finger.
	 */
	private LSOFakeLayer selectedLayer;   
	private float touchOffsetX = 0.0f;
	private float touchOffsetY = 0.0f;
	private final int touchNone = 0;
	private final int touchDrag = 1;
	
	private final int touchZoom = 2;
	/**
	 * The pinch ratio is the current finger distance over pinchStartDistance, applied to
	 * startScaleX/startScaleY taken at the second finger's down event.
	 */
	private float pinchScale = 1.0f;
	private float pinchStartDistance; 
	private int touchState = touchNone;
	private float startScaleX;
	private float startScaleY;
	/**
	 * Set when a second finger lands, so the first rotation computed afterwards is skipped instead
	 * of mixing points from an earlier gesture.
	 */
	private boolean rotationReset;
	/**
	 * Two-finger positions appended in pairs (pointer 0, then pointer 1); only the last four
	 * entries are read.
	 */
	private List<PointF> touchPoints = new ArrayList<PointF>();
	private LSOFakeLayer previousLayer = null; 
	private boolean touchDisabled = false;  
	public static final int BG_AUDIO_NONE = 3;  

	AudioSamplePlayer bgMusicPlayer;
	private String musicPath;        
	private long musicDurationUs;    
	private float musicVolume = 1.0f;   

	private FakeImageLayer logoLayer;
	private FakeImageLayer textLayer;

	/**
	 * The single current layer of each channel; layout, matting and background-audio selection act
	 * on these references rather than on the groups.
	 */
	private LSOFakeLayer channel1Layer;
	private LSOFakeLayer channel2Layer;
	/**
	 * Set when a layer is queued into a channel group and cleared by the render loop once the
	 * group has taken its pending layers; while it is set, every channel setter is refused.
	 */
	public AtomicBoolean channelAdding = new AtomicBoolean(false);

	/**
	 * Per-camera in-use flags, set when a camera layer opens and cleared through releaseCameraFlag
	 * or removeAllChannels.
	 */
	private boolean camera0Using = false;
	private boolean camera1Using = false;

	/**
	 * A nonzero width here before setup makes run build surfaceLayer at this size; otherwise no
	 * camera surface exists.
	 */
	private int customWidth;   
	private int customHeight;

	private SurfaceLayer surfaceLayer;
	private SurfaceRenderer viewLayer;
	/**
	 * Gates both the texture update and the drawing of viewLayer in the render loop.
	 */
	private boolean hasRelativeLayout = false;

	private EglCore eglCore;
	private EglWindowSurface windowSurface; 

	/**
	 * Clock time of the last rendered frame, the base for the 40 ms pacing test.
	 */
	private long lastFrameTimeUs=0;   
	/**
	 * Guards the channel layer references and the layout pass against concurrent setter calls.
	 */
	private Object layerLock=new Object();
	
	
	public static Activity activity=null;


	/**
	 * Clock time of the current frame, handed to the data listener with each YUV frame.
	 */
	private long lastRenderTime = -1;
	private FrameBuffer3 fboRenderer =null;
	private PixelReader frameReader =null;    
	private byte[] rgbaBuffer =null;
	private byte[] yBuffer=null;	
	private byte[] chromaBuffer=null;
	private byte[] yuvBuffer=null;
	/**
	 * The stop-waiter thread started by cancel; updateCompositionSize joins it before storing a
	 * new size.
	 */
	static Thread compositionThread=null;     

	/**
	 * The three groups exist from construction, so touch, selection and removal calls can reach
	 * them before setup; the layout starts as TOP_BOTTOM.
	 */
	public LSOChannelRender(Context context){

		this.context = context;
		TimeUtil.context=context;
		this.clock = new PlaybackClock();
		this.clock.setDurationUs(Long.MAX_VALUE);

		this.channel1Layers = new FakeLayerGroup();
		this.channel2Layers = new FakeLayerGroup();
		this.overlayLayers = new FakeLayerGroup();

		this.channelMode = LSOChannelMode.TOP_BOTTOM;
	}

	public static void setCameraBack0To(int cellId){
		CAMERA_BACK_MAP_ID=cellId;
	}
	public static void setCameraFront1To(int cellId){
		CAMERA_FRONT_MAP_ID=cellId;
	}

	/**
	 * Waits up to one second for a previous cancel's stop-waiter so the old render has time to
	 * finish. The new size only affects layers added afterwards and the offscreen buffer built on
	 * the next run.
	 */
	public void updateCompositionSize(int w, int h) {
		if(compositionThread!=null){
			try {
				compositionThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			compositionThread=null;
		}
		this.compositionWidth = w;
		this.compositionHeight = h;
	}
	
	/**
	 * Must precede setup: run reads surfaceTexture once, and without it no window surface is made,
	 * though offscreen readback still runs.
	 */
	public void setSurface(SurfaceTexture surfaceTexture,int viewWidth, int viewHeight){
		this.surfaceTexture=surfaceTexture;
		this.surfaceWidth = viewWidth;     
		this.surfaceHeight = viewHeight;
	}
	
	/**
	 * ACTION_DOWN starts a drag and ACTION_POINTER_DOWN switches to pinch and rotate; either UP
	 * ends the gesture. The method always returns true, so the event is consumed.
	 */
	public boolean onTextureViewTouchEvent(MotionEvent event){
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			touchState = touchDrag;
			setTouchDown(event.getX(), event.getY());
			break;

		case MotionEvent.ACTION_MOVE:
			if (touchState == touchDrag) {
				if (selectedLayer != null) {		
					// The new centre is the finger minus the grab offset. For example, a centre at
					// (300,400) touched at (320,410) gives an offset of (20,10); moving the finger
					// to (420,510) puts the centre at (400,500).
					float newPositionX = event.getX() - touchOffsetX;
					float newPositionY = event.getY() - touchOffsetY;
					selectedLayer.setCenterPositionInView(newPositionX, newPositionY);
				}
			} else if (touchState == touchZoom) {  
				// For example, a start distance of 100 and a current distance of 150 give a ratio
				// of 1.5, so a start width of 200 becomes 300.
				float newDistance = pointerDistance(event);
				pinchScale = newDistance / pinchStartDistance;
				if (selectedLayer != null)
				{
					selectedLayer.setScaledValue(startScaleX * pinchScale, startScaleY * pinchScale);
				}

				if (selectedLayer != null && event.getPointerCount() > 1) {

					touchPoints.add(new PointF(event.getX(0), event.getY(0)));
					touchPoints.add(new PointF(event.getX(1), event.getY(1)));

					// After the append, the last four entries are the previous pair (p1, p2)
					// followed by the current pair (p3, p4).
					int count = touchPoints.size(); 
					if (count >= 4) {

						PointF p1 = touchPoints.get(count - 4);
						PointF p2 = touchPoints.get(count - 3);
						PointF p3 = touchPoints.get(count - 2);
						PointF p4 = touchPoints.get(count - 1);

						// d1 and d2 are how far each finger moved. Below 5 px in total, the new
						// pair is dropped so the older pair stays as the reference, and small
						// jitter builds up until it is large enough to count.
						double d1 = distance(p1, p3);
						double d2 = distance(p2, p4);
						if (d1 + d2 < 5)          
						{

							touchPoints.remove(count - 1);  
							touchPoints.remove(count - 2);
							break;
						}

						// The midpoint is computed but not used below.
						PointF pMidPoint = new PointF((p3.x + p4.x) / 2, (p3.y + p4.y) / 2);

						PointF v1 = new PointF(p2.x - p1.x, p2.y - p1.y);
						PointF v2 = new PointF(p4.x - p3.x, p4.y - p3.y);

						double abs_v1 = length(v1);
						double abs_v2 = length(v2);

						// Cosine of the angle between the old and new finger-to-finger vectors.
						// Rounding can push it just above 1, which would make acos return NaN, so
						// it is clamped.
						double cos_v1_v2 = (v1.x * v2.x + v1.y * v2.y) / (abs_v1 * abs_v2);
						if (cos_v1_v2 > 1) {
							cos_v1_v2 = 1;
						}

						// Converts radians to degrees using 3.14.
						double rotationAngle = Math.acos(cos_v1_v2) * 180 / 3.14;

						v1.x /= abs_v1;
						v1.y /= abs_v1;
						v2.x /= abs_v2;
						v2.y /= abs_v2;

						// vNormal is v2 turned a quarter turn, so d is the 2D cross product and
						// gives the direction. With v1=(1,0) and v2=(0,1): the cosine is 0, the
						// angle is about 90, vNormal=(1,0) and d=1>0, so the angle stays positive.
						PointF vNormal = new PointF(v2.y, -v2.x); 
						double d = v1.x * vNormal.x + v1.y * vNormal.y;
						if (d > 0) {

						} else {
							rotationAngle = -rotationAngle;
						}

						// The pair stays in history as the next reference even when this first
						// rotation is skipped.
						if (rotationReset) {
							rotationReset = false;
							break;
						}

						if (selectedLayer != null) {
							selectedLayer.touchRotateAngle += rotationAngle;
						}
					}
				}
			}
			break;

		case MotionEvent.ACTION_UP:
		// Lifting one of two fingers also ends the gesture; it does not fall back to dragging with
		// the remaining finger.
		case MotionEvent.ACTION_POINTER_UP:  
			touchState = touchNone;
			if (selectedLayer != null) {
				selectedLayer.setTouching(false);
			}
			break;

		// setTouchPointerDown re-selects from the first pointer's position; setTouchDown is then
		// tried only when that found nothing.
		case MotionEvent.ACTION_POINTER_DOWN:  
			touchState = touchZoom;
			setTouchPointerDown(event);
			rotationReset = true;  
			pinchStartDistance = pointerDistance(event);

			if (selectedLayer == null) {
				setTouchDown(event.getX(), event.getY());
			}
			if (selectedLayer != null) {
				// The layer's current width and height are the base that the pinch ratio
				// multiplies.
				startScaleX = selectedLayer.layerWidth;
				startScaleY = selectedLayer.layerHeight;
			}
			else
			{
				LSOLog.e("MotionEvent.ACTION_POINTER_DOWN error: touch layer is null ");
			}
			break;
		}

		return true;
	
	}
	private static double distance(PointF p1, PointF p2) {
		return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
	}

	private static double length(PointF p) {
		return Math.sqrt(p.x * p.x + p.y * p.y);
	}
	
	/**
	 * previousLayer keeps the old selection only if that layer is still marked selected;
	 * findLayerAt then clears selections before the new hit test.
	 */
	public void setTouchDown(float x, float y) {

		previousLayer = selectedLayer;  

		if (selectedLayer != null) {
			if (selectedLayer.isSelected() == false) {
				previousLayer = null;       
			}
		}

		selectedLayer = findLayerAt(x, y);
		if (selectedLayer != null) {

			selectedLayer.setSelected(true);

			LSOPoint center = selectedLayer.getCenterPositionInView();

			touchOffsetX = x - center.x;
			touchOffsetY = y - center.y;

			selectedLayer.setTouching(true);        
		}

	}
	
	/**
	 * Uses the first pointer's coordinates; unlike setTouchDown, it neither marks the layer as
	 * touching nor records previousLayer.
	 */
	public void setTouchPointerDown(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();  

		selectedLayer = findLayerAt(x, y);
		
		if (selectedLayer != null) {
			selectedLayer.setSelected(true);

			LSOPoint center = selectedLayer.getCenterPositionInView();

			touchOffsetX = x - center.x;
			touchOffsetY = y - center.y;

		}

	}
	
	/**
	 * Needs at least two pointers, since it reads indices 0 and 1.
	 */
	private static float pointerDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Only the logo and the channel-1 group are hit-tested, and the logo wins when both contain
	 * the point. The deselect calls run first, so a miss leaves nothing selected.
	 */
	private LSOFakeLayer findLayerAt(float x, float y) {

		if (touchDisabled) {  
			return null;
		}

		boolean hitLogoLayer = false;

		LSOFakeLayer layer = null;
	
		
		channel1Layers.deselectAll();   
		
	
		if (logoLayer != null) {
			logoLayer.setSelected(false);
		}

		hitLogoLayer = hitTest(logoLayer,x,y);

		if (hitLogoLayer) {
			return logoLayer;			
		} else {
			layer = channel1Layers.findLayerAt(x, y); 
		}

		return layer;
	}
	
	/**
	 * Rectangle edges count as inside, and a hit also needs the layer to be visible and
	 * touch-enabled; a null layer gives false.
	 */
	private boolean hitTest(LSOFakeLayer layer,float x,float y){
		boolean ret = false;
		synchronized (this) {
			if (layer != null) {
				LSORect rc = layer.getCurrentRectInView();
			
				if (x >= rc.x && x <= (rc.x + rc.width) 
						&& y >= rc.y && y <= (rc.y + rc.height)) {
					
					if (layer.isVisible() 
							&& layer.getTouchEnable()) {          
						ret = true;
					}
				}
			}
		}
		return ret;
	
	}

	/**
	 * Stores values only when the source prepares. The extracted PCM path is played when
	 * background id 2 is chosen, and the file is deleted at the end of run.
	 */
	public void setAudioMusic(String path) {
		MediaSource audioSource=new MediaSource(path);
		if(audioSource.prepare()){
			AudioCommandEditor cutter=new AudioCommandEditor();
			this.musicPath=cutter.extractPcm(path);
			this.musicDurationUs =audioSource.getAudioDurationUs();
		}
	}

	/**
	 * Has effect only once run has created the recorder.
	 */
	public void setMicVolume(float volume) {
		if (micRecorder != null) {
			micRecorder.setVolume(volume);
		}
	}

	/**
	 * Read only inside setBackGroundMusicId, so changing it does not alter an active source until
	 * that method is called again.
	 */
	public void setMusicVolume(float volume) {
		musicVolume = volume;
	}

	private boolean musicDataEnabled = false;

	/**
	 * Records whether a background music source (a channel's video sound or the music file) is on.
	 */
	private void setMusicDataEnable(boolean enable) {
		musicDataEnabled = enable;
	}

	/**
	 * First silences both channel video layers, detaches their listeners and releases any music
	 * player. Then id 0 gives sound to channel 1's video, 1 to channel 2's video, and 2 plays the
	 * extracted music file. Any other id, including BG_AUDIO_NONE, or a missing source, turns
	 * background music off.
	 */
	public void setBackGroundMusicId(int bgMusicId) {
		
		if (channel1Layer != null && channel1Layer instanceof FakeVideoLayer) {
			FakeVideoLayer vl = (FakeVideoLayer) channel1Layer;
			vl.setVideoListener((VideoListener)null);
			vl.setAudioVolume(0.0f);
		}
		if (channel2Layer != null && channel2Layer instanceof FakeVideoLayer) {
			FakeVideoLayer vl = (FakeVideoLayer) channel2Layer;
			vl.setVideoListener((VideoListener)null);	
			vl.setAudioVolume(0.0f);
		}

		if (bgMusicPlayer != null) {
			bgMusicPlayer.setListener(null);
			bgMusicPlayer.release();
			bgMusicPlayer=null;
		}
		setMusicDataEnable(true);   
		
		if (bgMusicId == 0 && channel1Layer != null && channel1Layer instanceof FakeVideoLayer) {
			FakeVideoLayer vl = (FakeVideoLayer) channel1Layer;

			vl.setAudioVolume(musicVolume);
			// The listener carries the channel number 1 or 2 for the matching channel.
			vl.setVideoListener(new ChannelMusicEndListener(this, 1));

		} else if (bgMusicId == 1 && channel2Layer != null && channel2Layer instanceof FakeVideoLayer) {
			FakeVideoLayer vl = (FakeVideoLayer) channel2Layer;

			vl.setAudioVolume(musicVolume);
			vl.setVideoListener(new ChannelMusicEndListener(this, 2));

		} else if (bgMusicId == 2 && musicPath!=null) {
			bgMusicPlayer = new AudioSamplePlayer(musicPath,musicDurationUs);
			bgMusicPlayer.setVolume(musicVolume);
			bgMusicPlayer.setListener(new BgMusicEndListener(this));
			bgMusicPlayer.play();
		}else{
			setMusicDataEnable(false);
		}
	}
	
	/**
	 * The value is stored in touchDisabled as given; true makes findLayerAt return null.
	 * layoutChannels overwrites this flag on every layout.
	 */
	public void setTouchEnable(boolean state)
	{
		touchDisabled =state;
	}
	
	/**
	 * Replaces any previous logo. It returns null when the bitmap is null or recycled, or when
	 * building the layer throws. Sizes come from the current composition and surface values, so
	 * set those first.
	 */
	public LSOFakeLayer setBitmapLogo(Bitmap logo, LSOLayerPosition pos) {
		if (logoLayer != null) {   
			overlayLayers.removeLayer(logoLayer);
			logoLayer = null;
		}

		if (logo != null && !logo.isRecycled()) {
			try {
				logoLayer = new FakeImageLayer(new BitmapAsset(logo, false));
				logoLayer.initSize(compositionWidth, compositionHeight, surfaceWidth, surfaceHeight);
				logoLayer.setPosition(pos);
				overlayLayers.addLayer(logoLayer);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return logoLayer;  
	}

	public LSOFakeLayer setBitmapText(Bitmap text, LSOLayerPosition pos) {
		if (textLayer != null) {
			overlayLayers.removeLayer(textLayer);
			textLayer = null;
		}

		if (text != null && !text.isRecycled()) {
			try {
				textLayer = new FakeImageLayer(new BitmapAsset(text, false));
				textLayer.initSize(compositionWidth, compositionHeight, surfaceWidth, surfaceHeight);
				textLayer.setPosition(pos);
				overlayLayers.addLayer(textLayer);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return textLayer;
	}

	/**
	 * Removes from the overlay group only.
	 */
	public void removeFakeLayer(LSOFakeLayer layer) {
		if (layer != null) {
			overlayLayers.removeLayer(layer);
		}
	}

	/**
	 * A change is taken only when no earlier change is still pending, the mode differs and it is
	 * not NONE; otherwise the call is dropped apart from deselecting.
	 */
	public void setChannelLayoutMode(LSOChannelMode channelMode) {
		channel1Layers.deselectAll();
		channel2Layers.deselectAll();

		
		if (!layoutChanged.get() && this.channelMode != channelMode) {
			if (channelMode != LSOChannelMode.NONE) {
				layoutChanged.set(true);
				this.channelMode = channelMode;
			}
		}
	}
	
	public void setChannel1Matting(boolean need){
		synchronized (layerLock) {
			if(channel1Layer!=null){
				channel1Layer.setGreenMattingEnable(need);
			}
		}
	}
	
	public boolean isGreenMatting(){
		if(channel1Layer!=null && channel1Layer.isGreenMatting()){
			return true;
		}
		return false;
	}
	
	/**
	 * Works only when ready and with no add pending. It then replaces the current layer with an
	 * image or video layer, or just clears it when the asset is null. When refused, it returns the
	 * unchanged existing layer.
	 */
	public LSOFakeLayer setChannel1Asset(LSOAsset asset) {
		
		synchronized (layerLock) {
			if (ready.get() && !channelAdding.get()) {  
				
				removeChannel1();

				if (asset != null) {
					if (asset.isBitmap()) {
						channel1Layer = new FakeImageLayer(asset.bitmapAsset);
						addChannelLayer(channel1Layers, channel1Layer);

					} else if (asset.isVideo()) {
						channel1Layer = new FakeVideoLayer(context, asset.videoAsset.media.filePath);
						addChannelLayer(channel1Layers, channel1Layer);

					}
				}
			}
			LSOLog.e("setChannel1Asset error channel adding is :" +channelAdding.get());
			return channel1Layer;
		}
	}
	
	public LSOFakeLayer setChannel2Asset(LSOAsset asset) {

		synchronized (layerLock) {	
			if (ready.get() && !channelAdding.get()) {
				if (channel2Layer != null) {
					this.releaseCameraFlag(channel2Layer); 
					
					channel2Layers.removeLayer(channel2Layer);  
					channel2Layer = null;
				}

				removeChannel2();

				if (asset != null) {
					if (asset.isBitmap()) {
						channel2Layer = new FakeImageLayer(asset.bitmapAsset);
						addChannelLayer(channel2Layers, channel2Layer);

					} else if (asset.isVideo()) {
						channel2Layer = new FakeVideoLayer(context, asset.videoAsset.media.filePath);
						addChannelLayer(channel2Layers, channel2Layer);
					}
				}
			}
			LSOLog.e("setChannel2Asset error channel adding is :" +channelAdding.get());

			return channel2Layer;	
		}
	}
	
	public boolean isCamera0Using(){
		return camera0Using;
	}
	public boolean isCamera1Using(){
		return camera1Using;
	}
	
	public void setCustomSize(int customWidth,int customHeight){
		this.customWidth=customWidth;
		this.customHeight=customHeight;
	}
	
	/**
	 * Installs surfaceLayer, which run builds only when setCustomSize gave a nonzero width before
	 * setup. The layer is added directly, since run already sized it.
	 */
	public LSOFakeLayer setChannel1Camera(int cameraId) {  
		
		synchronized (layerLock) {	
			if (ready.get() && !channelAdding.get()) {
				removeChannel1();

				channel1Layer = surfaceLayer;
				LSOLog.d("add surface layer....");
				channel1Layers.addLayer(surfaceLayer);
				channelAdding.set(true);
				return channel1Layer;

			}else{

				LSOLog.e("setFirstChannelCamera error channel adding is :" +channelAdding.get());
				return null;
			}
		}
	}
	
	/**
	 * Refuses a camera already in use. The layer becomes channel 2 only if the camera opened, so a
	 * failed open returns null because the old layer was already removed. Camera id 0 sets
	 * camera0Using and any other id sets camera1Using.
	 */
	public LSOFakeLayer setChannel2Camera(int cameraId){

		synchronized (layerLock) {	
			if (ready.get() && !channelAdding.get()){
				
				if((cameraId==0 && camera0Using) 
						|| (cameraId==1 && camera1Using)){
					LSOLog.e("setChannel2Camera error. camera "+cameraId+" using");
					return null;
				}

				removeChannel2();

				FakeCameraLayer layer = new FakeCameraLayer(context,cameraId,compositionWidth,compositionHeight);
				if(layer.isOpened()){
					
					channel2Layer =layer;
					addChannelLayer(channel2Layers, channel2Layer);
					LSOLog.d("setChannel2Camera:: LXFakeCameraLayer new ....");
					if(cameraId==0){
						camera0Using=true;
					}else{
						camera1Using=true;
					}

				}

			}else{
				LSOLog.e("setChannel2Camera error channel adding is :" +channelAdding.get());
				return null;
			}

			return channel2Layer;
		}
	}

	/**
	 * Clears the camera flag before dropping the reference, so the same camera can be opened
	 * again.
	 */
	private void removeChannel1() {
		if (channel1Layer != null) {
			this.releaseCameraFlag(channel1Layer);  
			
			channel1Layers.removeLayer(channel1Layer);
			channel1Layer = null;
		}
	}

	private void removeChannel2() {
		if (channel2Layer != null) {
			this.releaseCameraFlag(channel2Layer);  
			
			channel2Layers.removeLayer(channel2Layer);   
			channel2Layer = null;
		}
	}
	
	/**
	 * Non-camera layers and null are ignored, since instanceof fails for them.
	 */
	private void releaseCameraFlag(LSOFakeLayer layer){
		if(layer instanceof  FakeCameraLayer){
			FakeCameraLayer cl=(FakeCameraLayer) layer;  
			if(cl.getCameraId()==0){
				camera0Using=false;
			}
			if(cl.getCameraId()==1){
				camera1Using=false;
			}
		}
	}

	
	/**
	 * Empties the whole channel group, not only the current layer.
	 */
	public void removeFirstChannel() {
		synchronized (layerLock) {
			channel1Layers.removeAll();
			this.releaseCameraFlag(channel1Layer); 
			
			channel1Layer = null;
		}
	}

	public void removeSecondChannel() {
		synchronized (layerLock) {
			channel2Layers.removeAll();
			this.releaseCameraFlag(channel2Layer);
			
			channel2Layer = null;
		}
	}

	/**
	 * Clears both camera flags directly, whatever the layers were.
	 */
	public void removeAllChannels() {
		synchronized (layerLock) {
			channel1Layers.removeAll(); 
			channel2Layers.removeAll(); 
			channel1Layer = null;
			channel2Layer = null;
	
			camera1Using=false;
			camera0Using=false;
		}
	}

	public void cancelSelectChannel() {
		synchronized (layerLock) {
			channel1Layers.deselectAll();
			channel2Layers.deselectAll();
		}
	}

	/**
	 * Applies to both channel groups and the logo, but not the text layer.
	 */
	public void setSelectedColor(int color) {
		synchronized (layerLock) {
			channel1Layers.setSelectedColor(color);
			channel2Layers.setSelectedColor(color);
			
			if (logoLayer != null) {
				logoLayer.setSelectedColor(color);
			}
		}
	}

	/**
	 * Every asset and camera-2 layer is sized against the composition and surface and set to
	 * crop-fill before being queued; setting channelAdding blocks further channel setters until
	 * the render loop takes the layer.
	 */
	private void addChannelLayer(FakeLayerGroup channelLayers, LSOFakeLayer layer) {

		
		layer.initSize(compositionWidth, compositionHeight, surfaceWidth, surfaceHeight);
		layer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
		
		
		channelLayers.addLayer(layer);
		channelAdding.set(true);
	}
	
	/**
	 * viewLayer exists only after run has set it up; before that, only the flag is set and the
	 * layout is not bound. When bound, the layout is sized to the preview surface.
	 */
	public void setRelativeLayout(LSOCamRelativeLayout layout) {
		if (viewLayer != null && layout!=null) {
			
			layout.bindViewLayer(viewLayer);
			layout.invalidate();

			ViewGroup.LayoutParams params = layout.getLayoutParams();
			params.height = surfaceHeight;
			params.width = surfaceWidth;
			layout.setLayoutParams(params);
		}
		if(layout!=null){
			hasRelativeLayout=true;
		}else{
			hasRelativeLayout=false;
		}
	}
	
	/**
	 * Null until run has built surfaceLayer.
	 */
	public Surface getSurface() {
		if (surfaceLayer != null) {
			return surfaceLayer.getSurface();
		}
		return null;
	}

	/**
	 * Waits at most 200 ms; if the thread is slower, setup returns while ready is still false, and
	 * channel setters do nothing until it becomes true.
	 */
	public void setup() {
		new Thread(this).start();
		
		
		synchronized (lock) {
			try {
				lock.wait(200);  
			} catch (InterruptedException ie) {
			}
		}
	}

	/**
	 * A failure in GL setup or in the loop is logged and posted as an error code; the finally
	 * block releases resources in every case.
	 */
	@Override
	public void run() {
		try {
			TimeUtil.logRunning(getClass().getName());

			eglCore = new EglCore(1);

			if (this.surfaceTexture != null) {
				windowSurface = new EglWindowSurface(eglCore, new Surface(surfaceTexture), false);

				if (windowSurface.isValid() == false) { 
					if (eglCore != null) {
						eglCore.release();
						eglCore = null;
					}
					LSOLog.e(getClass().getName() + " build window surface error.");
					throw new Exception(getClass().getName() + " build window surface error.");
				}
			}

			if (windowSurface != null) {
				windowSurface.makeCurrent();

				GlViewport.set(surfaceWidth, surfaceHeight);

				GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0f);
				GlUtils.clear(GLES30.GL_COLOR_BUFFER_BIT);
			}
			
			
			LayerShader.init();  
			viewLayer = new SurfaceRenderer(surfaceWidth, surfaceHeight);
			viewLayer.setup();
			

			// ready is set before surfaceLayer is built, but the notify that ends setup's wait
			// comes only after it.
			stopped.set(false);
			ready.set(true);  
			
			
			if(this.customWidth!=0)
			{
				surfaceLayer=new SurfaceLayer(customWidth,customHeight);
				surfaceLayer.initSize(compositionWidth,compositionHeight,surfaceWidth,surfaceHeight);  
				surfaceLayer.setScaleType(LSOScaleType.CROP_FILL_COMPOSITION);
				surfaceLayer.init(); 
				LSOLog.d("surface layer init.... ");
			}
			
			synchronized (lock){
				lock.notify(); 
			}

			
			micRecorder =new AudioRecorder();
			micRecorder.setListener(new MicRecorderListener(this));
			micRecorder.start();
		 	
		 	// Repeats runPreview until stopped; runPreview itself only returns once stopped is
		 	// set.
		 	while(!stopped.get()) //预览方法(Preview method) :PREVIEW
		 	{
		 		runPreview();
		 	}
		}
		catch (Exception e) {
			
			LSOLog.e(this.getClass().getName()+" run is error!!!",e);
			
			LayerShader.shutdown();
			postError(1200);
			
			TimeUtil.sleepMillis(10);
			
			return;
		}finally { 
			
			// GL objects are released before eglCore, which goes last. Nulling fboRenderer,
			// frameReader and yBuffer makes the next run rebuild them at the current composition
			// size.
			if(windowSurface!=null) {
				windowSurface.release();
				
				windowSurface=null;
			}  
			
			channel1Layers.release();
			channel2Layers.release();
			
			if(this.fboRenderer!=null){
				fboRenderer.release();
				fboRenderer=null;
			}
			frameReader=null;
			yBuffer=null;
			if(bgMusicPlayer!=null){
				bgMusicPlayer.release();
				
			}
			if (viewLayer != null) {
				viewLayer.release();
				viewLayer = null;
			}
			if (micRecorder != null) {
				micRecorder.release();                   
				micRecorder = null;
			}
			
			if(eglCore!=null) {
				eglCore.release();
				eglCore=null;
			}
			ready.set(false);
			stopped.set(true);  

			TimeUtil.logCompleted(getClass().getName());
		
			// Wakes the stop-waiter started by cancel.
			notifyFinished();  
			
			FileUtils.deleteFile(musicPath);  
		}
	}
	
	/**
	 * Each pass first takes pending layers and any layout change, then renders only when the 40 ms
	 * interval has passed; otherwise it sleeps 2 ms.
	 */
	private boolean runPreview() throws Exception {

		clock.start();
		
		LSOLog.d(this.getClass().getName()+ " run preview model...");	
		

		if (windowSurface != null) {         
		
			windowSurface.makeCurrent();
		
			GlViewport.set(surfaceWidth, surfaceHeight);
		
			GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0f);
			GlUtils.clear(GLES30.GL_COLOR_BUFFER_BIT);
		}
		
		while (!stopped.get()) {
		
			// A layout pass follows any newly added channel layer, and clearing channelAdding lets
			// the channel setters run again.
			if (channel1Layers.addPendingLayers() || channel2Layers.addPendingLayers()) {
				layoutChannels();
				channelAdding.set(false);	
			}
		
			overlayLayers.addPendingLayers();
		
			if (layoutChanged.get()) {
				layoutChanged.set(false);
				layoutChannels();    
			}	
					
			long newFrameTimeUs=-1;
		
			if (clock != null) {
				newFrameTimeUs = clock.getCurrentTimeUs();
			}
			
			boolean shouldWork=false;
			// A time of 0 always renders. For example, with the last frame at 80000 µs, 119000
			// waits and 120001 renders.
			if(newFrameTimeUs==0 || newFrameTimeUs >lastFrameTimeUs+frameIntervalUs){
				lastFrameTimeUs=clock.getCurrentTimeUs();
				shouldWork=true;
			}else{
				shouldWork=false;
			}
			
			if(shouldWork){ 
				
				// Latches the newest frame into the camera surface before the groups are updated.
				if (surfaceLayer != null) {
					surfaceLayer.updateTexImage();
				}
				
				long curFrameTimeUs=lastFrameTimeUs; //先把上次的时间保存
				
				this.lastRenderTime =curFrameTimeUs; //保存上次运行的时间

				// When this check fails, the error is posted and the loop ends, because stopped is
				// tested again at the top.
				if(!LayerShader.isLayerValid(0, 0, 0, 0 ,6)){
					postError(1204);
					stopped.set(true);
					continue;
				}

				channel1Layers.update();
				channel2Layers.update();
		
				
			
				channel1Layers.render(); //对channel1作处理
				channel2Layers.render();
		
				
				overlayLayers.render();
		
				
				if (viewLayer != null && hasRelativeLayout) {
					viewLayer.updateTexture();
				}
		
				

				// Channel 2 is drawn before channel 1 and overlays last, so channel 1 covers
				// channel 2 (for example, the small picture in BACK_FRONT) and overlays cover
				// both.
				if (windowSurface != null) {
					windowSurface.makeCurrent();
					GlViewport.set(surfaceWidth, surfaceHeight);
						
					GlUtils.clearColor(0.0f, 0.0f, 0.0f, 0.0f); //先把背景清空透明？
					GlUtils.clear(GLES30.GL_COLOR_BUFFER_BIT);
				

					channel2Layers.drawOnTarget(); 
					channel1Layers.drawOnTarget();
					
					overlayLayers.drawOnTarget();
				
			
					if (viewLayer != null && hasRelativeLayout) {
						viewLayer.drawTexture();
					}
				
				}
				
				LayerShader.flushLayers();

				
				if(windowSurface!=null){
					// Presentation time is given in nanoseconds, while the clock gives
					// microseconds, hence the factor 1000.
					windowSurface.setPresentationTime(curFrameTimeUs*1000L); //用纳秒表示
					windowSurface.swapBuffers();
				}
				
				
				
				// The same draw order is repeated into a composition-sized offscreen buffer, so
				// the delivered frame matches the preview.
				if(fboRenderer==null){
					fboRenderer = new FrameBuffer3(compositionWidth,compositionHeight);
				}
				fboRenderer.bind();
				
			    LayerShader.isLayerValid(0,0,0,0,7);
			    channel2Layers.drawOnTarget(); 
			    channel1Layers.drawOnTarget();
			    overlayLayers.drawOnTarget();
				if (viewLayer != null && hasRelativeLayout) {
					viewLayer.drawTexture();
				}
				LayerShader.flushLayers();
				
				int imgWidth=compositionWidth;
				int imgHeight=compositionHeight; 
				
			
				// The reader and RGBA buffer are built once; the buffer length uses the reader's
				// stride rather than the width.
				if(this.frameReader==null){
					frameReader =new PixelReader(imgWidth,imgHeight);
					rgbaBuffer =new byte[frameReader.getStride()*imgHeight];  
				}
				
				
				if(frameReader.readPixels(rgbaBuffer)) { 
				
					// The buffers are sized once from the composition size. For 1280x720: Y is
					// 921600 bytes, chroma 460800 and the packed YUV 1382400 (w*h*3/2). They are
					// reallocated when the renderer is set up again.
					if (yBuffer == null) {
						yBuffer = new byte[imgWidth *imgHeight ];
						chromaBuffer = new byte[imgWidth * imgHeight /2];
						yuvBuffer=new byte[imgWidth * imgHeight*3/2];
					}
					
					// The RGBA row length is the reader's stride, which may be wider than 4 bytes
					// per pixel times the width.
					com.lansosdk.LanSongAe.loader.AexJsonLoader.rgbaToYuv(rgbaBuffer, frameReader.getStride(), imgWidth,imgHeight, yBuffer, chromaBuffer);	
					
					// The packed buffer holds the Y plane at offset 0, followed by the chroma
					// bytes at offset w*h.
					TimeUtil.safeArrayCopy(yBuffer, 0, yuvBuffer, 0, imgWidth*imgHeight);
					TimeUtil.safeArrayCopy(chromaBuffer, 0, yuvBuffer, imgWidth*imgHeight, imgWidth*imgHeight/2);

					// A new payload wraps the same yuvBuffer array on every frame.
					deliverFrame(new EventPayload(imgWidth, imgHeight, yuvBuffer));
				}
				fboRenderer.unbind();
		
			}else{
		
				TimeUtil.sleepMillis(2);
			}
		}
		LSOLog.d(this.getClass().getName()+ " exit preview mode...");	
		return true;
	}
	
	/**
	 * All channel layers are made visible first, so a layer hidden by an ONLY mode shows again
	 * after a switch. Each mode then fits layers into a box with computeScaledSize and centres
	 * them.
	 */
	private void layoutChannels() {
		
		synchronized (layerLock) {
		
			int w =  compositionWidth;   
			int h =  compositionHeight;

			
			if (channel1Layer != null) {
				channel1Layer.setVisibility(true);
			}
			if (channel2Layer != null) {
				channel2Layer.setVisibility(true);
			}

			// Touch stays off after every layout except BACK_FRONT, which turns it back on below.
			touchDisabled = true;        

			if (channelMode == LSOChannelMode.TOP_BOTTOM) {

			
				if (channel1Layer != null) {
					// Channel 1 is fitted to the top half with its top edge at 0. Channel 2 is
					// centred in the bottom half, for example at y 960 in a composition 1280 high.
					Vector2 size = computeScaledSize(channel1Layer, w, h / 2);  

					channel1Layer.setScaledValue(size.x, size.y); 
					channel1Layer.setPosition(w / 2.0f, size.y / 2.0f);
				}
				if (channel2Layer != null) {
					Vector2 size = computeScaledSize(channel2Layer, w, h / 2); 
					channel2Layer.setScaledValue(size.x, size.y);
					channel2Layer.setPosition(w / 2.0f, h * 3.0f / 4.0f);
				}
			} else if (channelMode == LSOChannelMode.LEFT_RIGHT) {
			
			
				if (channel1Layer != null) {
					// Each channel is fitted to half the width, with centres at one quarter and
					// three quarters of the width.
					Vector2 size = computeScaledSize(channel1Layer, w / 2, h); 
					channel1Layer.setScaledValue(size.x, size.y);
					channel1Layer.setPosition(w / 4.0f, h / 2.0f);
				}
				if (channel2Layer != null) { 
					Vector2 size = computeScaledSize(channel2Layer, w / 2, h);
					channel2Layer.setScaledValue(size.x, size.y);
				
					channel2Layer.setPosition(w * 3.0f / 4.0f, h / 2.0f);
				}
			} else if (channelMode == LSOChannelMode.BACK_FRONT) {

			
				// Channel 2 fills the composition, and channel 1 is fitted to a quarter-size box
				// centred at three quarters of the height.
				if (channel2Layer != null) {
					Vector2 size = computeScaledSize(channel2Layer, w, h);
					channel2Layer.setScaledValue(size.x, size.y);
					channel2Layer.setPosition(w / 2.0f, h / 2.0f);
				}
				if (channel1Layer != null) {
					Vector2 size = computeScaledSize(channel1Layer, w / 2, h / 2);

					channel1Layer.setScaledValue(size.x, size.y);
					channel1Layer.setPosition(w / 2.0f, h * 3.0f / 4.0f); 
				}
		
				touchDisabled = false;	
			} else if (channelMode == LSOChannelMode.ONLY_CHANNEL1) {

			
				// The unused channel is hidden, not removed, so a later mode change can show it
				// again.
				if (channel1Layer != null) {
					Vector2 size = computeScaledSize(channel1Layer, w, h);
					channel1Layer.setScaledValue(size.x, size.y);
					channel1Layer.setPosition(w / 2.0f, h / 2.0f);
				}
				if (channel2Layer != null) {
					channel2Layer.setVisibility(false);
				}
			} else if (channelMode == LSOChannelMode.ONLY_CHANNEL2) {

			
				if (channel1Layer != null) {
					channel1Layer.setVisibility(false);
				}
				if (channel2Layer != null) {
					Vector2 size = computeScaledSize(channel2Layer, w, h);
					channel2Layer.setScaledValue(size.x, size.y);
					channel2Layer.setPosition(w / 2.0f, h / 2.0f);
				}
			} else {
				LSOLog.e("not support this enum"); 
			}

		}
	}
	

	/**
	 * This fits the layer's original size into the w by h box through TimeUtil.fitInside.
	 */
	private static Vector2 computeScaledSize(LSOFakeLayer layer, int w, int h) {
		
		int layerWidth = layer.getOriginalWidth(); 
		int layerHeight = layer.getOriginalHeight();

		return TimeUtil.fitInside(layerWidth, layerHeight, w, h);
	}
	
	public void onActivityPaused(boolean paused) {

	}
	
	/**
	 * Stops both loops and starts a thread that waits for the render thread's finished signal and
	 * then clears compositionThread.
	 */
	@Override
	public void cancel(){
		super.cancel();
		
		stopped.set(true);
		compositionThread=new Thread(new ThreadStopRunnable(this));
		compositionThread.start();
	}
	
	/**
	 * stopped starts out false, so this also reports true before setup has been called.
	 */
	public boolean isRunning(){
		if(!stopped.get()){
			return true;
		}else{
			return false;
		}
	}
	
	private OnPlayerDataOutListener dataOutListener = null;

	/**
	 * Each rendered frame, composition-sized, as NV21-sized YUV (w*h*3/2 bytes), on the render
	 * thread. The same array is handed out for every frame.
	 */
	public void setOnPlayerDataOutListener(OnPlayerDataOutListener listener) {
		dataOutListener = listener;
	}

	/**
	 * The time passed is the clock time in microseconds of the frame just rendered.
	 */
	private void deliverFrame(EventPayload frame) {
		if (dataOutListener != null) {
			dataOutListener.onFrameNv21(frame.data, frame.width, frame.height, lastRenderTime);
		}
	}

	/**
	 * Sets the flag under the lock so that a waiter checking it in its loop cannot miss the
	 * change.
	 */
	private void notifyFinished() {               
		synchronized (lock) {
			finished = true;
			lock.notify();
		}
	}

	/**
	 * Same as cancel; the actual release happens at the end of run on the render thread.
	 */
	@Override
	public void release(){
		cancel();
	}

	// Waits up to five short intervals for the render thread to report that it has finished.
	static void waitForFinished(LSOChannelRender render) {
		render.finished = false;
		synchronized (render.lock) {
			int count = 0;
			while (!render.finished && count < 5) {
				try {
					render.lock.wait(20);
					count++;
				} catch (InterruptedException e) {
				}
			}
		}
		render.finished = false;
	}

	/**
	 * Always returns null.
	 */
	static Thread clearCompositionThread() {
		compositionThread = null;
		return null;
	}

	/**
	 * Body of the thread that cancel starts: it waits for the finished signal, then clears the
	 * static thread reference.
	 */
	private static final class ThreadStopRunnable implements Runnable {
		private final LSOChannelRender owner;

		ThreadStopRunnable(LSOChannelRender owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			waitForFinished(owner);
			clearCompositionThread();
		}
	}

	/**
	 * Mic reads of the channel render. The render has no audio output of its own, so the data is
	 * only taken and dropped here.
	 */
	private static final class MicRecorderListener implements onMicDataListener {
		private final LSOChannelRender owner;

		MicRecorderListener(LSOChannelRender owner) {
			this.owner = owner;
		}

		@Override
		public void onMicData(byte[] data, int length, long ptsUs) {
		}
	}
}
