package com.lansosdk.box;

import android.graphics.Bitmap;

import com.lansosdk.LanSongAe.LSOAeDrawable;
import com.lansosdk.LanSongAe.loader.AexJsonLoader;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Renders AE composition layers off-screen on a background thread and hands
 * every rendered frame to a {@link SliceRenderer}, which stores it as a slice
 * file.
 *
 * <p>Supported layer types:</p>
 * <ul>
 *   <li>{@link AEJsonLayer}</li>
 *   <li>{@link AEVideoLayer}</li>
 *   <li>{@link AEMVLayer}</li>
 *   <li>{@link BitmapLayer}</li>
 * </ul>
 *
 * <h3>Lifecycle</h3>
 * <ol>
 *   <li>Add layers via {@link #addVideoLayer(String)}, {@link #addJsonLayer(LSOAeDrawable)},
 *       {@link #addMvLayer(String, String)}, {@link #addBitmapLayer(Bitmap)}, etc.</li>
 *   <li>Call {@link #prepareLayers()} to determine the pad size.</li>
 *   <li>Call {@link #start()} to begin rendering.</li>
 *   <li>Call {@link #stop()} to stop and clean up.</li>
 * </ol>
 */
public final class AssetCompositionRender implements Runnable {
	/** Lock used to wait for the rendering thread to finish. */
	private final Object lock = new Object();
	/** Flag indicating that the rendering thread has completed its work. */
	private volatile boolean finished = false;
	/** Set once the rendering thread has ended, before its final signal. */
	private volatile boolean threadEnded = false;
	/**
	 * Allocated with width * height ints on the render thread; no step of the loop reads from it.
	 */
	private IntBuffer pixelBuffer;

	/** Render pipeline created on the rendering thread. */
	private EglCore renderer;
	/** True while the rendering thread is running. */
	private AtomicBoolean running = new AtomicBoolean(false);

	/** Pixel reader that extracts rendered frame data into byte buffers. */
	private PixelReader readBuffer = null;
	/** Frame data read from the render target (stride * height bytes). */
	private byte[] frameData = null;
	/** Composition width in pixels. */
	private int width = 0;
	/** Composition height in pixels. */
	private int height = 0;
	/** Total composition duration in microseconds. */
	private long durationUs;
	/**
	 * Composition layers, drawn first and in insertion order; prepareLayers takes the pad size
	 * from them.
	 */
	private ArrayList<Layer> layers = new ArrayList<Layer>();
	/**
	 * Overlay layers, drawn after every composition layer and sized to the pad.
	 */
	private ArrayList<BitmapLayer> bitmapLayers = new ArrayList<BitmapLayer>();
	/**
	 * At most one picture layer; a later setPictureLayer call replaces it. It is drawn last, above
	 * all other layers.
	 */
	private BitmapLayer pictureLayer;

	private LSOLayerPosition picturePosition = LSOLayerPosition.LEFT_TOP;
	/**
	 * When no JSON layer drives time, each frame adds 40000 us to this value, so the warm-up
	 * frames land at 40000 and 80000.
	 */
	private long currentPtsUs = 0; // Timestamp of the most recently rendered frame

	private String audioPath; // Path of the input file that carries audio
	private SliceRenderer sliceRenderer;
	/**
	 * Stays 300 unless a JSON layer is added.
	 */
	private int totalFrame = 300; // Total frame count of the JSON drawable
	private KeyframeProvider provider = null;
	private int pendingFrames = 0;
	private int skippedFrames = 0;
	private int retryCount = 0;
	private AEJsonLayer jsonLayer = null;
	/** The json layer's frame interval, kept after the layer releases its drawable at the end of rendering. */
	private long frameIntervalUs = 40000;
	private AtomicBoolean prepared = new AtomicBoolean(false);
	private int readIndex = 0;
	private long readTimeUs = 0;
	private long cutDurationUs = 0;
	private boolean lagging = false;

	/**
	 * None of these counters are read in the shown code; totalRenderTimeUs holds milliseconds from
	 * TimeUtil.nowMillis despite its name.
	 */
	private long lastFrameUs = 0;
	private boolean ready = false;
	private long elapsedUs = 0;
	private long totalRenderTimeUs = 0; // Cumulative rendering duration
	private int frameCount = 0; // Number of frames rendered so far
	/** Passed to the {@link SliceRenderer} as its fast mode. */
	private boolean sliceMode;

	/**
	 * Set only after the last frame has been read, before the layers are released.
	 */
	private AtomicBoolean renderDone = new AtomicBoolean(false);
	private int readErrorCount = 0;

	/**
	 * Default constructor. Initializes the rendering state flag.
	 */
	public AssetCompositionRender() {
		running.set(false);
	}

	/**
	 * Reads the slice file stored for the given timestamp into the provided
	 * buffer.
	 *
	 * <p>The slice file is located by the {@link SliceRenderer}'s
	 * {@code getSliceAt} method.</p>
	 *
	 * @param yuvBuffer destination buffer for the frame data
	 * @param ptsUs     desired presentation timestamp in microseconds
	 * @return true if a matching slice file was found and read;
	 *         false if no suitable file exists for the given timestamp
	 *         or reading failed
	 */
	public final synchronized boolean readSliceFile(byte[] yuvBuffer,
			long ptsUs) {
		// A null renderer or no slice for the timestamp both give false, so callers cannot tell
		// "not started" from "not rendered yet".
		String filePath = null;
		if (sliceRenderer != null) {
			filePath = sliceRenderer.getSliceAt(ptsUs);
		}
		if (filePath != null) {
			try {
				BufferedInputStream inputStream = new BufferedInputStream(
						new FileInputStream(filePath));
				// A single read call may fill less than the whole buffer, yet true is still
				// returned.
				inputStream.read(yuvBuffer);
				FileUtils.closeQuietly(inputStream);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Adds a video layer from the specified file path.
	 *
	 * <p>The video's dimensions determine the overall composition size (used as
	 * a fallback after JSON/MV layers). If the video contains an audio track,
	 * its path is stored.</p>
	 *
	 * @param videoPath path to the source video file
	 * @return new {@link AEVideoLayer} if successful; null if the file could not be prepared
	 */
	public final AEVideoLayer addVideoLayer(String videoPath) {
		// Open the input file
		MediaSource decoder = new MediaSource(videoPath);
		if (decoder.prepare()) {
			// Get video dimensions
			width = decoder.getWidth();
			height = decoder.getHeight();
			// vDuration is in seconds here; 2.5 s becomes 2500000 us. A video layer always
			// overwrites the duration, even one set by a JSON layer.
			durationUs = (long) (1000 * 1000 * decoder.vDuration);

			AEVideoLayer videoLayer = new AEVideoLayer(decoder, width, height,
					null, DrawPadUpdateMode.AUTO_FLUSH);

			layers.add(videoLayer);
			videoLayer.setScaledToPadSize();
			if (decoder.hasAudio()) {
				audioPath = videoPath;
			}
			return videoLayer;
		} else {
			LSOLog.e("AERender addBgVideoLayer error. input prepare error."
					+ videoPath);
		}
		return null;
	}

	/**
	 * Adds a JSON animation layer.
	 *
	 * <p>The total frame count and the duration are taken from the drawable.
	 * The layer is remembered as the layer that drives the render timestamps.</p>
	 *
	 * @param aeDrawable the composition drawable to render
	 * @return new {@link AEJsonLayer}, or null if the drawable is invalid
	 *         or the composition is already running
	 */
	public final AEJsonLayer addJsonLayer(LSOAeDrawable aeDrawable) {

		if (running.get() || aeDrawable == null
				|| aeDrawable.getAeDrawable().getComposition() == null) {
			return null;
		}
		// Drawables flagged by isImageOutMaxValue are rejected and nothing is added.
		if (!aeDrawable.isImageOutMaxValue()) {

			totalFrame = aeDrawable.getTotalFrame();

			durationUs = 1000L * aeDrawable.getAeDrawable().getCutDuration();

			AEJsonLayer jsonLayer = new AEJsonLayer(
					aeDrawable.getAeDrawable(),
					aeDrawable.getAeDrawable().getCompositionWidth(),
					aeDrawable.getAeDrawable().getCompositionHeight());
			layers.add(jsonLayer);
			// Only the last JSON layer added drives the render timestamps.
			this.jsonLayer = jsonLayer;
			frameIntervalUs = aeDrawable.getAeDrawable().getFrameDuration();
			jsonLayer.setScaledToPadSize();
			return jsonLayer;
		}
		return null;
	}

	/**
	 * Adds AE json drawables played one after another; the composition lasts as long as all of
	 * them together and takes the first one's size.
	 */
	public final AESegmentLayer addJsonLayer(List<LSOAeDrawable> aeDrawables) {
		if (running.get() || aeDrawables == null || aeDrawables.isEmpty()
				|| aeDrawables.get(0).getAeDrawable().getComposition() == null) {
			return null;
		}
		long total = 0;
		int frames = 0;
		for (LSOAeDrawable drawable : aeDrawables) {
			total += drawable.getDurationUS();
			frames += drawable.getTotalFrame();
		}
		durationUs = total;
		totalFrame = frames;
		LSOAeDrawable first = aeDrawables.get(0);
		AESegmentLayer segmentLayer = new AESegmentLayer(aeDrawables, first.getJsonWidth(), first.getJsonHeight());
		layers.add(segmentLayer);
		segmentLayer.setScaledToPadSize();
		return segmentLayer;
	}

	/**
	 * Adds an MV layer built from two media files.
	 *
	 * <p>Exactly one {@link AEMVLayer} is created. Audio is taken from the
	 * first file that contains an audio track.</p>
	 *
	 * @param srcPath  path of the first media file
	 * @param maskPath path of the second media file
	 * @return new {@link AEMVLayer}, or null if either file could not be prepared
	 *         or the composition is already running
	 */
	public final AEMVLayer addMvLayer(String srcPath, String maskPath) {
		if (srcPath == null || maskPath == null) {
			return null;
		}

		MediaSource srcLayer = new MediaSource(srcPath);
		MediaSource maskLayer = new MediaSource(maskPath);

		// Both files are prepared before the running check, so a call during rendering still opens
		// them and then returns null.
		if (srcLayer.prepare() && maskLayer.prepare() && !running.get()) {
			AEMVLayer mvLayer = new AEMVLayer(srcLayer, maskLayer);

			// The MV layer keeps a duration that was already set and only fills in a missing one.
			if (durationUs == 0) {
				durationUs = (long) (1000 * 1000 * srcLayer.vDuration);
			}
			mvLayer.setScaledToPadSize();
			layers.add(mvLayer);

			// The source file wins over the mask file; an MV layer with neither audio track leaves
			// any earlier audio path in place.
			if (srcLayer.hasAudio()) {
				audioPath = srcPath;
			} else if (maskLayer.hasAudio()) {
				audioPath = maskPath;
			}
			return mvLayer;
		}
		return null;
	}

	/**
	 * Adds a static bitmap overlay layer.
	 *
	 * <p>The bitmap is set to fit the pad size and is drawn after all
	 * composition layers.</p>
	 *
	 * @param bitmap the bitmap to overlay; must have positive width and height
	 * @return new {@link BitmapLayer}, or null on failure
	 */
	public final BitmapLayer addBitmapLayer(Bitmap bitmap) {
		if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			return null;
		}
		BitmapLayer bitmapLayer = new BitmapLayer(bitmap);
		bitmapLayer.setScaledToPadSize();
		bitmapLayers.add(bitmapLayer);
		return bitmapLayer;
	}

	/**
	 * Adds an animated bitmap-sequence layer.
	 *
	 * <p>The bitmaps are set to fit the pad size.</p>
	 *
	 * @param bitmaps       list of bitmap frames to play in sequence
	 * @param frameUs       duration of each frame in microseconds
	 * @param loop          true to loop the sequence continuously
	 * @return new {@link BitmapLayer}, or null if the bitmap list is empty
	 */
	public final BitmapLayer addBitmapListLayer(ArrayList<Bitmap> bitmaps,
			long frameUs, boolean loop) {
		if (bitmaps == null || bitmaps.size() <= 0) {
			return null;
		}
		BitmapLayer bitmapLayer = new BitmapLayer(bitmaps, frameUs, loop);
		bitmapLayer.setScaledToPadSize();
		this.bitmapLayers.add(bitmapLayer);
		return bitmapLayer;
	}

	/**
	 * Sets the picture overlay layer.
	 *
	 * <p>Only one picture layer is kept per composition. The image is set to fit
	 * the pad size and positioned at the specified {@link LSOLayerPosition}.</p>
	 *
	 * @param bitmap   the picture to overlay
	 * @param position the position on the pad where the image is placed
	 * @return new {@link BitmapLayer} for the picture, or null on failure
	 */
	public final BitmapLayer setPictureLayer(Bitmap bitmap,
			LSOLayerPosition position) {
		if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0
				&& !running.get()) {
			pictureLayer = new BitmapLayer(bitmap);
			this.picturePosition = position;
			pictureLayer.setScaledToPadSize();
			return pictureLayer;
		}
		return null;
	}

	/**
	 * Prepares all registered layers for rendering.
	 *
	 * <p>Determines the final composition width/height by examining (in priority
	 * order): JSON layers, MV layers, video layers. Then notifies each layer
	 * of the pad dimensions.</p>
	 *
	 * @return true if layers are prepared successfully; false if no valid
	 *         dimensions could be determined
	 */
	public final boolean prepareLayers() {

		// The size is fixed on the first successful call; layers added later never receive
		// onPadSizeChanged from this method.
		if (prepared.get()) {
			return true;
		}

		// Prefer JSON layer dimensions
		for (Layer layer : layers) {
			// With several layers of a type, the last one's size wins.
			if (layer instanceof AEJsonLayer) {
				AEJsonLayer jsonLayer = (AEJsonLayer) layer;
				this.width = jsonLayer.videoWidth;
				this.height = jsonLayer.videoHeight;
				jsonLayer.getDrawable();
			} else if (layer instanceof AESegmentLayer) {
				this.width = ((AESegmentLayer) layer).getDrawable().getCompositionWidth();
				this.height = ((AESegmentLayer) layer).getDrawable().getCompositionHeight();
			}
		}

		// Use MV layer dimensions if no JSON layer exists
		if (width == 0 || height == 0) {
			for (Layer layer : layers) {
				if (layer instanceof AEMVLayer) {
					AEMVLayer mvLayer = (AEMVLayer) layer;
					this.width = mvLayer.getWidth();
					this.height = mvLayer.getHeight();
				}
			}
		}

		// Fall back to video layer dimensions
		if (width == 0 || height == 0) {
			for (Layer layer : layers) {
				if (layer instanceof AEVideoLayer) {
					AEVideoLayer videoLayer = (AEVideoLayer) layer;
					this.width = videoLayer.getWidth();
					this.height = videoLayer.getHeight();
				}
			}
		}

		// A 960x540 size is kept as is unless one of the hardware flags is set;
		// every other size is aligned
		if (width * height == 960 * 540 && !HardwareInfo.isHi6210
				&& !HardwareInfo.isHi6620 && !HardwareInfo.isLegacySdk
				&& !HardwareInfo.hasMtChip) {

		} else {
			width = TimeUtil.alignTo16(width);
			height = TimeUtil.alignTo16(height);
		}

		// Scale 1080p sizes down to 720p
		if (width * height >= 1920 * 1080) {
			if (width == 1920) {
				width = 1280;
			}
			if (width == 1080 || width == 1088) {
				width = 720;
			}
			if (height == 1920) {
				height = 1280;
			}
			if (height == 1080 || height == 1088) {
				height = 720;
			}
		}

		// Reached when no layer supplied a size, because the alignment and scaling above keep a
		// zero size at zero.
		if (this.width <= 0 || this.height <= 0) {
			LSOLog.e("Ae frame render Enger is error. pad size:" + width
					+ " x " + height);
			return false;
		}

		// Apply pad dimensions to all layers
		for (Layer layer : layers) {
			layer.onPadSizeChanged(width, height);
		}
		for (BitmapLayer bitmapLayer : bitmapLayers) {
			bitmapLayer.onPadSizeChanged(width, height);
		}
		if (pictureLayer != null) {
			pictureLayer.onPadSizeChanged(width, height);
		}
		prepared.set(true);
		return true;
	}

	/**
	 * Returns the total composition duration in microseconds.
	 *
	 * <p>The duration would be capped by a positive maximum; the maximum is
	 * zero, so no cap applies.</p>
	 *
	 * @return duration in microseconds
	 */
	public final long getDuration() {
		long maxDuration = 0; // unlimited
		if (maxDuration > 0 && durationUs > 0) {
			durationUs = maxDuration;
		}
		return durationUs;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	/**
	 * Where the audio of the composition comes from: the video or MV file that has an audio
	 * track, or null.
	 */
	public final String getAudioPath() {
		return audioPath;
	}

	/**
	 * The frame interval of the json layer, or 40 ms without one.
	 */
	public final long getFrameIntervalUs() {
		return frameIntervalUs;
	}

	public final int getFrameRate() {
		return (int) (1000000f / getFrameIntervalUs() + 0.5f);
	}

	/**
	 * Ends the composition at this time when it is shorter than the layers.
	 */
	public final void setCutDurationUs(long cutUs) {
		this.cutDurationUs = cutUs;
	}

	private long getEndUs() {
		long duration = getDuration();
		if (cutDurationUs > 0 && cutDurationUs < duration) {
			return cutDurationUs;
		}
		return duration;
	}

	/**
	 * Reads the next rendered frame (YUV) in order; false when it is not rendered yet or the end
	 * is reached.
	 */
	public final synchronized boolean readFrame(byte[] buffer) {
		if (isEnd()) {
			return false;
		}
		long ptsUs = readIndex * getFrameIntervalUs();
		boolean ok = readSliceFile(buffer, ptsUs);
		lagging = !ok;
		if (ok) {
			readTimeUs = ptsUs;
			readIndex++;
		}
		return ok;
	}

	public final synchronized boolean readFrameAt(byte[] buffer, int frameIndex) {
		seekToFrame(frameIndex);
		return readFrame(buffer);
	}

	public final synchronized void seekToFrame(int frameIndex) {
		readIndex = Math.max(0, frameIndex);
	}

	public final synchronized void reset() {
		readIndex = 0;
		readTimeUs = 0;
	}

	public final synchronized boolean isEnd() {
		return readIndex * getFrameIntervalUs() >= getEndUs();
	}

	/**
	 * The time of the frame read last.
	 */
	public final long getFrameTimeUs() {
		return readTimeUs;
	}

	/**
	 * True when the last read found its frame not rendered yet.
	 */
	public final boolean isLagging() {
		return lagging;
	}

	/**
	 * How far frames are rendered, up to the end.
	 */
	public final long getSeekableDurationUs() {
		return renderDone.get() ? getEndUs() : Math.min(currentPtsUs, getEndUs());
	}

	/**
	 * Waits up to 2 seconds for the next frame to be rendered.
	 */
	public final void waitForBuffering() {
		long ptsUs = readIndex * getFrameIntervalUs();
		for (int i = 0; i < 200 && running.get(); i++) {
			if (sliceRenderer != null && sliceRenderer.getSliceAt(ptsUs) != null) {
				return;
			}
			TimeUtil.sleepMillis(10);
		}
	}

	/**
	 * Reads count frames spread over the composition as bitmaps, on a new thread, and gives each
	 * to the listener, then tells it that it has completed.
	 */
	public final void getThumbnails(final int count, final OnLanSongSDKThumbnailBitmapListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] yuv = new byte[width * height * 3 / 2];
				byte[] rgba = new byte[width * height * 4];
				boolean success = count > 0;
				for (int i = 0; i < count; i++) {
					long ptsUs = getEndUs() * i / count;
					boolean ok = false;
					for (int tries = 0; tries < 200 && !ok; tries++) {
						ok = readSliceFile(yuv, ptsUs);
						if (!ok) {
							TimeUtil.sleepMillis(10);
						}
					}
					if (!ok) {
						success = false;
						break;
					}
					AexJsonLoader.yuvToRgba(yuv, width, rgba, width * 4, width, height);
					Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					bitmap.copyPixelsFromBuffer(java.nio.ByteBuffer.wrap(rgba));
					listener.onThumbnailBitmap(bitmap);
				}
				listener.onCompleted(success);
			}
		}).start();
	}

	/**
	 * Builds and renders all layers at the specified frame.
	 *
	 * <p>Each layer's filters are updated, animations applied, transform
	 * enabled, and content drawn in order: composition layers, then bitmap
	 * layers, then the picture layer. Afterwards
	 * {@link LayerShader#flushLayers} is called.</p>
	 *
	 * @param frameTimeUs the composition time in microseconds at which to render
	 * @throws IOException if the layer shader check fails
	 */
	private void buildLayers(long frameTimeUs) throws IOException {
		// Every frame first runs a check call, so a failure ends the render loop through the
		// exception in run().
		if (!LayerShader.isLayerValid(0.0f, 0.0f, 0.0f, 0.0f,
				3)) {
			throw new IOException(
					"AE build layer error. maybe not Permission");
		}

		// --- Step 1: Prepare filters and animations ---
		for (Layer layer : layers) {
			// Only MV layers need a per-frame preparation before their filters update.
			if (layer instanceof AEMVLayer) {
				((AEMVLayer) layer).decodeNextFrame();
			}
			layer.updateFilters();
			layer.applyAnimations();
		}
		for (BitmapLayer bitmapLayer : this.bitmapLayers) {
			bitmapLayer.updateFilters();
			bitmapLayer.applyAnimations();
		}
		if (pictureLayer != null) {
			pictureLayer.updateFilters();
			pictureLayer.applyAnimations();
		}

		// --- Step 2: Apply transforms and draw content ---
		for (Layer layer : layers) {
			// Drawing order sets the stacking: composition layers, then bitmap layers, then the
			// picture layer on top.
			layer.enableTransform();
			layer.setCurrentTimeUs(frameTimeUs);
			layer.drawContent();
		}

		for (Layer layer : bitmapLayers) {
			layer.enableTransform();
			layer.setCurrentTimeUs(frameTimeUs);
			layer.drawContent();
		}
		if (pictureLayer != null) {
			pictureLayer.enableTransform();
			pictureLayer.setCurrentTimeUs(frameTimeUs);
			pictureLayer.drawContent();
		}

		// --- Step 3: Flush the layers ---
		LayerShader.flushLayers();
	}

	/**
	 * Starts the rendering thread if it is not running yet.
	 *
	 * @return true if the renderer has been initialized
	 */
	public final boolean start() {
		if (!running.get()) {
			running.set(true);
			threadEnded = false;
			new Thread(this).start();
		}
		// Returns the value of ready before the new thread has run, so the first call usually
		// returns false.
		return ready;
	}

	public final void stop() {
		if (running.get()) {
			running.set(false);

			// The flag is cleared just before waiting; if the thread had already signalled during
			// warm-up, this waits for the final signal at the end of run().
			finished = false;
			synchronized (lock) {
				// Wait until the rendering thread signals that it has finished
				while (!finished && !threadEnded) {
					try {
						// Waits with no timeout: if the render thread never reaches
						// notifyFinished, stop() blocks forever.
						lock.wait();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// When rendering has already ended, stopping the slice renderer lets it delete its
			// slice files.
			if (sliceRenderer != null) {
				sliceRenderer.stop();
			}
		}
		running.set(false);
	}

	/**
	 * Returns whether the renderer is currently running.
	 *
	 * @return true if the composition is being rendered
	 */
	public final boolean isRunning() {
		return running.get();
	}

	/**
	 * Main rendering loop executed on the background thread.
	 *
	 * <p>Initializes the render pipeline ({@link EglCore}, {@link GlViewport},
	 * {@link PixelReader}, {@link SliceRenderer}), prepares all layers, then enters
	 * a loop that repeatedly: (1) advances the timestamp, (2) builds and draws all
	 * layers, (3) reads the pixels and (4) passes the frame to the
	 * {@link SliceRenderer}.</p>
	 *
	 * <p>On completion (either end of the AE layer or explicit stop), all layers
	 * are released, the pipeline is freed, and the stop caller is notified via
	 * {@link #notifyFinished()}.</p>
	 */
	@Override
	public final void run() {

		try {

			// --- Initialize the render pipeline ---
			renderer = new EglCore();
			renderer.createPbuffer(width, height);
			renderer.makeCurrent();
			ready = true;
			running.set(true);

			final long maxDuration = 0; // unlimited
			if (maxDuration > 0 && durationUs > 0) {
				durationUs = maxDuration;
			}

			GlViewport.set(width, height);
			GlViewport.apply();
			readBuffer = new PixelReader(width, height);
			// frameData is sized from the reader's stride, which can exceed four bytes per pixel
			// of width.
			pixelBuffer = IntBuffer.allocate(width * height);
			frameData = new byte[readBuffer.getStride() * height];
			sliceRenderer = new SliceRenderer(width, height,
					readBuffer.getStride());
			sliceRenderer.setFastMode(sliceMode);
			// The slice thread must be running before the first offerFrame, since offerFrame
			// blocks while the queue is full.
			sliceRenderer.start();

			// --- Prepare all layers ---
			for (Layer layer : layers) {
				layer.prepare();
			}

			for (Layer layer : bitmapLayers) {
				layer.prepare();
			}

			if (pictureLayer != null) {
				pictureLayer.prepare();
				// Placement needs the prepared layer, so it comes after prepare().
				pictureLayer.setPosition(picturePosition);
			}

			running.set(true);
			ready = true;
			readErrorCount = 0;

			// --- Warm-up pass: render and read first 2 frames ---
			for (int iter = 0; iter < 2; iter++) {
				if (jsonLayer != null) {
					currentPtsUs = jsonLayer.getCurrentFrameTimePtsUs();
				} else {
					currentPtsUs = currentPtsUs + 40000L;
				}
				buildLayers(currentPtsUs);
				readAndSaveFrame();
			}
			notifyFinished();

			// --- Main render loop: iterate until the AE layer ends or stop is requested ---
			while (running.get()) {
				final long maxDur = 0; // unlimited
				if ((maxDur > 0 && currentPtsUs >= maxDur)
						|| checkLayersReleaseFilter()) {
					break;
				}
				if (sliceRenderer != null) {
					long removeStartTime = TimeUtil.nowMillis();

					if (jsonLayer != null) {
						currentPtsUs = jsonLayer.getCurrentFrameTimePtsUs();
					} else {
						currentPtsUs = currentPtsUs + 40000L;
					}
					buildLayers(currentPtsUs);
					readAndSaveFrame();
					long removeEndTime = TimeUtil.nowMillis();

					totalRenderTimeUs = totalRenderTimeUs
							+ (removeEndTime - removeStartTime);
					frameCount++;
				}
			}

			// --- Read the final frame and clean up ---
			readAndSaveFrame();
			renderDone.set(true);

			if (readBuffer != null) {
				readBuffer = null;
			}

			// Release all layer resources
			for (Layer layer : layers) {
				layer.release();
			}
			for (Layer layer : bitmapLayers) {
				layer.release();
			}

			if (sliceRenderer != null) {
				// Asks the slice thread to leave once its queue is empty; after stop() the slices
				// are also scheduled for deletion.
				sliceRenderer.requestFinish();
			}
			if (!running.get()) {
				sliceRenderer.stop();
			}

			if (renderer != null) {
				renderer.release();
				renderer = null;
			}
			running.set(false);
			threadEnded = true;
			notifyFinished();

		} catch (Exception e) {
			running.set(false);
			e.printStackTrace();
			LSOLog.e("AECompAssetRender run is error:", e);
			// Wakes a waiting stop() even after a failure, so it does not wait forever.
			threadEnded = true;
			notifyFinished();
		}

	}

	/**
	 * Sets the mode that is passed to the {@link SliceRenderer}.
	 *
	 * <p>When enabled, the slice renderer stores the frame data without
	 * converting it to YUV first.</p>
	 *
	 * @param enabled true to enable the mode
	 */
	protected final void setSliceMode(boolean enabled) {
		this.sliceMode = enabled;
	}

	/**
	 * Returns whether the first JSON or segment layer has reached its end.
	 *
	 * @return the end state of that layer; false if there is none
	 */
	private boolean checkLayersReleaseFilter() {
		Iterator<Layer> iterator = layers.iterator();
		while (iterator.hasNext()) {
			Layer layer = iterator.next();
			if (layer instanceof AEJsonLayer) {
				// Only the first layer of either type in list order is checked; layers after it
				// are ignored.
				return ((AEJsonLayer) layer).releaseFilterChain();
			}
			if (layer instanceof AESegmentLayer) {
				return ((AESegmentLayer) layer).isPlayEnd();
			}
		}
		return false;
	}

	/**
	 * Reads the current rendered frame and forwards it to the
	 * {@link SliceRenderer}.
	 *
	 * <p>On failure, a failure counter is incremented; failures after the
	 * third one are logged.</p>
	 */
	private void readAndSaveFrame() {
		if (readBuffer.readPixels(frameData)) {
			if (sliceRenderer != null) {
				sliceRenderer.offerFrame(frameData, currentPtsUs);
			}
			return;
		}
		// The first three failures stay silent; every later one is logged.
		if (readErrorCount > 2) {
			LSOLog.e("AERender read data error....");
		}
		readErrorCount++;
	}

	/**
	 * Notifies the caller (stop()) that the rendering thread has finished.
	 *
	 * <p>Sets the {@link #finished} flag and signals waiting threads via
	 * {@link #lock}.</p>
	 */
	private void notifyFinished() {
		synchronized (lock) {
			finished = true;
			lock.notify();
		}
	}

}
