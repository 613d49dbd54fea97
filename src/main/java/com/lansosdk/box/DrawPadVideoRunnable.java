/*
 * Renders a source video frame by frame through a stack of layers on a background thread, encodes
 * the result, and then joins the encoded video with audio into the output file. The constructors
 * probe the source and build an audio mixer. startDrawPad starts a thread that runs run() and
 * blocks until that thread signals through the runLock handshake. run sets up the encoder and main
 * video layer, then loops: it applies layer changes queued by other threads, drains the encoder,
 * and renders a frame whenever the main layer has a new timestamp. After the loop it releases
 * everything and merges audio and video by passing argument lists to BoxVideoEditor.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields such as padWidth, padHeight, layers, context, checkPadSize, checkBitRate and the bg
 * colour values are not declared here and come from the superclass chain; run() is the render
 * thread.
 */
public class DrawPadVideoRunnable extends DrawPad implements Runnable {
    private String videoPath;
    private final String outputPath;
    /**
     * Created in run and set back to null when released, so it is null before start and after the
     * render loop ends.
     */
    private VideoEncoder encoder;
    /**
     * renderFrame asks this checker about each frame timestamp and skips encoding any frame it
     * rejects.
     */
    private FrameTimer ptsChecker = new FrameTimer(" ");
    /**
     * Holds the extracted audio file when extraction succeeds, otherwise the source video path;
     * muxAudioAndVideo uses it as the audio input.
     */
    private String processedVideoPath;
    /**
     * Target of the encoder whenever audio will be added, so the final file is built from this
     * file after the loop.
     */
    private String tempVideoPath = null;

    /**
     * Zero means run derives a bitrate from the pad area.
     */
    private int encoderBitrate = 0;
    /**
     * Overwritten in run from the probed source frame rate.
     */
    private float frameRate = 25.0f;

    private MediaSource mediaInfo;
    private LanSongFilter videoFilter = null;

    /**
     * Both values are in microseconds; a duration of zero means the rest of the source from
     * startTimeUs.
     */
    private long startTimeUs = 0;
    private long durationTimeUs = 0;

    /**
     * Returned by startDrawPad, so it must be set before the first notifySignal in run.
     */
    private boolean encodeSucceeded = false;

    /**
     * Built in prepareMedia; set to null by setIngoreAudio, at the end of run, or at the start of
     * run when no extra audio layer was added.
     */
    private AudioEncodePad audioMixer = null;

    /**
     * Either a silence layer or the source's own audio track, chosen in prepareMedia.
     */
    private FileAudioLayer mainAudioLayer = null;

    /**
     * Set at the start of run; refreshLayerIndices compares the calling thread against it.
     */
    private Thread runThread;

    /**
     * Decoded source size after the rotation rule in run, passed to the main VideoLayer.
     */
    private int outputWidth;
    private int outputHeight;

    private VideoLayer mainVideoLayer;
    /**
     * Latest positive encoder timestamp; trimAndCopy uses it to cut the final file.
     */
    private long lastPtsUs = 0;

    /**
     * Loop condition of run; other threads clear it to stop, and run clears it on errors or when
     * the duration limit is reached.
     */
    private boolean running = false;
    /**
     * When true at the end of run, muxing and the finish callback are skipped.
     */
    private boolean cancelled = false;
    private long videoPtsUs = -1;
    /**
     * Set by updateVideoPts when the main layer yields a frame and cleared once that frame has
     * been rendered.
     */
    private boolean ptsPending = false;

    /**
     * Passed to every layer this class creates.
     */
    private DrawPadUpdateMode updateMode = DrawPadUpdateMode.ALL_VIDEO_READY;

    /**
     * The source is probed while the object is being built, so the path must be readable at that
     * point.
     */
    public DrawPadVideoRunnable(Context context, String videoPath, int vw, int vh, int bitrate, LanSongFilter filter,
                                String savePath) {
        super(context, vw, vh);
        this.videoPath = videoPath;
        this.pendingRemoveLayers = new ArrayList<Layer>();
        this.pendingAddLayers = new ArrayList<Layer>();
        this.videoFilter = filter;
        this.encoderBitrate = bitrate;
        outputPath = savePath;

        // durationTimeUs is still zero here, so a silent source gets a silence layer that runs
        // from startTimeUs to the end of the file.
        prepareMedia();
    }

    /**
     * Same as the other constructor, but startTimeUs is set before prepareMedia so the audio layer
     * starts at that offset.
     */
    public DrawPadVideoRunnable(Context context, String videoPath, long startTimeUs, int vw, int vh, int bitrate,
                                LanSongFilter filter, String savePath) {
        super(context, vw, vh);
        this.videoPath = videoPath;
        this.pendingRemoveLayers = new ArrayList<Layer>();
        this.pendingAddLayers = new ArrayList<Layer>();
        this.videoFilter = filter;
        this.encoderBitrate = bitrate;
        this.outputPath = savePath;
        this.startTimeUs = startTimeUs;

        prepareMedia();
    }

    /**
     * Has effect only before the pad is running and only when both sizes are positive. For
     * example, a request of 2560x1440 gives 3,686,400, which is more than 2,088,960, so a
     * 1920x1080 pad becomes 960x540 and the requested size is not used.
     */
    public void setScaleValue(int w, int h) {

        if (w > 0 && h > 0) {
            if (isRunning() == false) {
                // Sizes above 1920x1088 halve the current pad size instead
                if (w * h > 1920 * 1088) {
                    padWidth = padWidth / 2;
                    padHeight = padHeight / 2;
                    LSOLog.w(" setScaleValue  size biggeer than 1080P. divide to : " + w + " x " + h + " ===>"
                            + padWidth + " x " + padHeight);
                } else {
                    padWidth = w;
                    padHeight = h;
                }
            }
        }
    }

    public void setEncoderBitrate(int bitrate) {
        encoderBitrate = bitrate;
    }

    /**
     * Values of zero or less are ignored. A later call does not rebuild mainAudioLayer, but run
     * still uses the new value for the video layer start and the audio extraction.
     */
    public void setStartTimeUs(long startUS) {
        if (startUS > 0) {
            startTimeUs = startUS;
        }
    }

    public void setDurationTimeUs(long durationUS) {
        // vDuration is in seconds. For example, a 10 s source with a 2,000,000 µs start accepts
        // durations up to 8,000,000 µs; anything larger or zero or less is ignored.
        if (durationUS > 0 && durationUS <= (mediaInfo.vDuration * 1000000.0f - startTimeUs)) {
            durationTimeUs = durationUS;
        }
    }

    public void setVideoFilter(LanSongFilter filter) {
        videoFilter = filter;
    }


    private Object layerLock = new Object();

    /**
     * Returns true only on the render thread, where run has made the encoder surface current, so
     * layers can be prepared at once; calls from any other thread queue the layer instead.
     */
    private boolean refreshLayerIndices() {
        if (Thread.currentThread() == runThread) {
            return true;
        }
        return false;
    }

    /**
     * A silent source gets a silence layer. For example, a 12,500,000 µs file with a 2,000,000 µs
     * start gives 10,500,000 µs of silence. A source with audio gets its own track from
     * startTimeUs, with aDuration converted from seconds to microseconds.
     */
    private void prepareMedia() {
        mediaInfo = new MediaSource(videoPath);
        mediaInfo.prepare();

        audioMixer = new AudioEncodePad();
        if (mediaInfo.hasAudio() == false) {
            if (durationTimeUs > 0) {
                mainAudioLayer = audioMixer.addSilenceLayer(durationTimeUs);
            } else {
                mainAudioLayer = audioMixer.addSilenceLayer(mediaInfo.getDurationUs() - startTimeUs);
            }
        } else {
            mainAudioLayer = audioMixer.addTrimmedFileLayer(videoPath, startTimeUs, (long) (mediaInfo.aDuration * 1000 * 1000));
        }
    }

    /**
     * Works only before start. With the mixer gone, run still extracts and muxes the source's
     * audio if the source has any.
     */
    public void setIngoreAudio() {
        if (audioMixer != null && isRunning() == false) {
            audioMixer.release();
            audioMixer = null;
        }
    }

    @Override
    public boolean startDrawPad() {
        // Blocks until run's first signal, which comes after setup or after a setup failure, not
        // at the end of encoding; the return value therefore reports setup success.
        if (running == false) {
            setOutFrameEnabled(true);
            // Cleared before the thread starts, so awaitSignal waits for this run's signal and not
            // an older one.
            frameSignaled = false;
            new Thread(this).start();
            awaitSignal();
        }
        return encodeSucceeded;
    }

    /**
     * When started paused, isInputFinished stays true and the loop neither starts the encoder nor
     * renders until the pause is lifted.
     */
    public boolean startDrawPad(boolean isStartRefreshPaused) {
        setRefreshPaused(isStartRefreshPaused);
        return startDrawPad();
    }

    /**
     * Clearing running ends the render loop, and cancelled=true makes run skip muxing and the
     * finish callback; the caller then waits for the last signal from run.
     */
    public void cancelDrawPad() {
        if (running == true) {
            setOutFrameEnabled(false);
            frameSignaled = false;
            running = false;
            cancelled = true;
            awaitSignal();
        }
        padActive = false;
        running = false;

    }

    /**
     * Same wait as cancelDrawPad, but cancelled is false, so run assembles the output file and
     * reports completion.
     */
    @Override
    public void stopDrawPad() {
        if (running == true) {
            setOutFrameEnabled(false);
            frameSignaled = false;
            running = false;
            cancelled = false;
            awaitSignal();
        }
        padActive = false;
        running = false;

    }

    /**
     * Behaves like cancelDrawPad: the partial output is not muxed.
     */
    @Override
    public void releaseDrawPad() {
        if (running == true) {
            setOutFrameEnabled(false);
            frameSignaled = false;
            running = false;
            cancelled = true;
            awaitSignal();
        }
        padActive = false;
        running = false;

    }

    /**
     * Waits for the thread to end without changing cancelled or the out-frame flag.
     */
    @Override
    public void release() {
        if (running == true) {
            frameSignaled = false;
            running = false;
            awaitSignal();
        }
        running = false;
    }

    @Override
    public void setUpdateMode(DrawPadUpdateMode mode, int intFps) {
        synchronized (this) {
        }
    }

    /**
     * Read in the awaitSignal loop and written under runLock, so a signal sent before the wait
     * starts is not lost.
     */
    private volatile boolean frameSignaled = false;
    private final Object runLock = new Object();

    // Blocks the caller until the run thread signals; callers clear frameSignaled before they
    // set the run thread going, so a signal sent before this call is kept
    private void awaitSignal() {
        synchronized (runLock) {
            while (!frameSignaled) {
                try {
                    runLock.wait();
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    /**
     * notify wakes a single waiter; each start or stop call waits for exactly one signal.
     */
    private void notifySignal() {
        synchronized (runLock) {
            frameSignaled = true;
            runLock.notify();
        }
    }

    /**
     * Order of phases: validate inputs, set up encoder and audio extraction, build the main layer,
     * signal the starter, loop over frames, then release and assemble the output file.
     */
    @Override
    public void run() {
        if (videoPath == null) {
            LSOLog.e("videoPath is null! error");
            abortStart();
            return;
        }
        if (outputPath == null) {
            LSOLog.e("videoPath is null! error");
            abortStart();
            return;
        }

        frameRate = mediaInfo.vFrameRate;

        // A zero bitrate or codec size means probing failed; abortStart reports code 1200 and
        // wakes the starter.
        if (mediaInfo.vBitRate == 0 || mediaInfo.vCodecHeight == 0 || mediaInfo.vCodecWidth == 0) {
            LSOLog.e("video do MediaInfo is error");
            abortStart();
            return;
        }
        try {
            if (checkPadSize) {
                padWidth = TimeUtil.alignTo16(padWidth);
                padHeight = TimeUtil.alignTo16(padHeight);
            }
            runThread = Thread.currentThread();

            // With checkBitRate set, the bitrate is always recomputed from the pad area; otherwise
            // only when it is still zero.
            if (checkBitRate) {
                encoderBitrate = TimeUtil.maxBitrate(padWidth * padHeight, encoderBitrate);
            } else {
                if (encoderBitrate == 0) {
                    encoderBitrate = TimeUtil.maxBitrate(padWidth * padHeight, encoderBitrate);
                }
            }
            encoder = new VideoEncoder();

            encoder.init();

            // The mixer is kept only if an addAudioLayer call succeeded before start, so the layer
            // from prepareMedia alone does not keep it.
            if (!audioLayerAdded && audioMixer != null) {
                audioMixer.release();
                audioMixer = null;
            }

            if (audioMixer != null || mediaInfo.hasAudio()) {

                // Encode video to a temp file and copy the source audio track out for muxing later
                tempVideoPath = FileUtils.createVideoPath();
                tempFiles.add(tempVideoPath);
                String _vpath = videoPath;
                String _apath = null;

                // The extension follows the codec: aac gives .aac, pcm_s16le gives .pcm, and any
                // other codec name is passed to createTempPath as it is.
                if (mediaInfo.aCodecName != null) {

                    if (mediaInfo.aCodecName.equals("aac")) {
                        _apath = FileUtils.createTempPath(".aac");
                    } else if (mediaInfo.aCodecName.contains("pcm_s16le")) {
                        _apath = FileUtils.createTempPath(".pcm");
                    } else {
                        _apath = FileUtils.createTempPath(mediaInfo.aCodecName);
                    }
                }

                tempFiles.add(_apath);

                // Builds "-i source [-ss start] [-t duration] -vn -acodec copy -y out", which
                // copies only the audio stream. For example, a 1,500,000 µs start gives "-ss 1.5".
                BoxVideoEditor _videoEditor = new BoxVideoEditor();
                List<String> cmdList = new ArrayList<String>();
                cmdList.add("-i");
                cmdList.add(_vpath);
                if (startTimeUs > 0) {
                    cmdList.add("-ss");
                    cmdList.add(String.valueOf(startTimeUs / 1000000.0f));
                }
                if (durationTimeUs > 0) {
                    cmdList.add("-t");
                    cmdList.add(String.valueOf(durationTimeUs / 1000000.0f));
                }
                cmdList.add("-vn");
                cmdList.add("-acodec");
                cmdList.add("copy");
                cmdList.add("-y");
                cmdList.add(_apath);

                String[] commands = new String[cmdList.size()];
                for (int cmdIndex = 0; cmdIndex < cmdList.size(); cmdIndex++) {
                    commands[cmdIndex] = cmdList.get(cmdIndex);
                }

                // If extraction fails, the source video itself is used as the audio input, and the
                // later mux takes its audio stream through the 0:a map.
                int ret = _videoEditor.executeVideoEditor(commands);
                if (ret == 0) {
                    processedVideoPath = _apath;
                } else {
                    processedVideoPath = _vpath;

                }

                // The frame rate is cut to an int, so 29.97 becomes 29.
                encodeSucceeded = encoder.setup(padWidth, padHeight, encoderBitrate, (int) mediaInfo.vFrameRate,
                        tempVideoPath);

            } else {

                // No mixer and no source audio: the encoder writes the output file directly, with
                // no post step.
                encodeSucceeded = encoder.setup(padWidth, padHeight, encoderBitrate, (int) mediaInfo.vFrameRate, outputPath);

            }

            // Signals the starter so startDrawPad returns false; unlike abortStart, no stop
            // callback is sent here.
            if (encodeSucceeded == false) {

                notifySignal();
                return;
            }

            // Must come before any GL call below, which all draw into the encoder surface.
            encoder.makeCurrent();

            GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

            // Width and height swap for 90/270 degree sources on API 21 and above
            if (mediaInfo.vRotateAngle == 90 || mediaInfo.vRotateAngle == 270) {
                if (Build.VERSION.SDK_INT >= 21) {
                    outputWidth = mediaInfo.vCodecHeight;
                    outputHeight = mediaInfo.vCodecWidth;
                } else {
                    outputWidth = mediaInfo.vCodecWidth;
                    outputHeight = mediaInfo.vCodecHeight;
                }
            } else {
                outputWidth = mediaInfo.vCodecWidth;
                outputHeight = mediaInfo.vCodecHeight;
            }

            // The two branches differ only in the start time passed, which is zero unless
            // startTimeUs is positive.
            if (startTimeUs > 0) {
                mainVideoLayer = new VideoLayer(context, videoPath, startTimeUs, outputWidth, outputHeight, padWidth,
                        padHeight, videoFilter, updateMode);
            } else {
                mainVideoLayer = new VideoLayer(context, videoPath, 0, outputWidth, outputHeight, padWidth, padHeight,
                        videoFilter, updateMode);
            }
            mainVideoLayer.prepare();

            // Below API 21 the layer itself is rotated instead
            if ((mediaInfo.vRotateAngle == 90 || mediaInfo.vRotateAngle == 270) && (Build.VERSION.SDK_INT < 21)) {
                // Turns the layer back by the remaining angle: 90 becomes 270 and 270 becomes 90.
                mainVideoLayer.setRotate(360 - mediaInfo.vRotateAngle);

            }

            // Ends the main audio at start plus duration. For example, a 2,000,000 µs start and a
            // 5,000,000 µs duration trim at 7,000,000 µs.
            if (audioMixer != null && durationTimeUs > 0 && mainAudioLayer != null) {
                mainAudioLayer.setTrim(0, startTimeUs + durationTimeUs);
            }

            // Only a source with the same aspect ratio as the pad is stretched to fill it exactly.
            if (TimeUtil.isSameAspect(padWidth, padHeight, mainVideoLayer.layerWidth,
                    mainVideoLayer.layerHeight)) {
                mainVideoLayer.setScaledValue(padWidth, padHeight);
            }

            addLayer(mainVideoLayer);

            // When not paused, the encoder and mixer start before the loop; when paused, the loop
            // starts them once the pause is lifted.
            if (isInputFinished() == false) {
                if (encoder != null)
                {
                    stopEncoding();
                }
            }

            // Set only after setup, so stop or cancel calls made before this point do not wait.
            running = true;

            encodeSucceeded = true;
            cancelled = false;

            // Wakes startDrawPad with true; the GL state below is set afterwards on this thread.
            notifySignal();
            GlViewport.set(padWidth, padHeight);
            GlViewport.apply();

            GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
            GlUtils.clear(GLES20.GL_COLOR_BUFFER_BIT);

            LayerShader.init();

            lastPtsUs = 0;
            // Ends when the main layer reports decoding finished, or when running is cleared by
            // stop, cancel, an encoder error, an invalid layer check or the duration limit.
            while (mainVideoLayer.updateDecodeState() == false && running == true) {

                updateLayers();

                applyPendingLayerOps();
                if (isInputFinished())
                {
                    // While paused, the loop only keeps applying queued layer changes and polling
                    // the decode state.
                    continue;
                }
                if (encoder != null) {
                    // Handles a start that was deferred because the pad began paused.
                    boolean inputEOS = (encoder.isStarted() == false);
                    if (inputEOS) {
                        stopEncoding();

                    }
                }
                // Wait until every video layer knows its size
                for (Layer layer : layers)
                {
                    if (layer instanceof VideoLayer) {

                        VideoLayer videoLayer = ((VideoLayer) layer);
                        while (videoLayer.isSizeUnset() == true) {

                        }
                    }
                }

                // Drains encoded output before checking for a new frame, which also updates
                // lastPtsUs.
                updateFrameTime();


                {
                    updateVideoPts();
                    // Renders only when the main layer produced a new timestamp and reports the
                    // frame is due; the other layers are advanced first so every layer draws the
                    // same moment.
                    if (ptsPending) {

                        boolean islast = false;
                        if (mainVideoLayer != null)
                        {
                            islast = mainVideoLayer.shouldDrawFrame();
                            mainVideoLayer.updateTextureIfSignaled();
                        }
                        if (islast) {
                            advanceOtherLayers();
                            renderFrame();
                            ptsPending = false;
                            // Skips the second drain so the next pass looks for a frame right
                            // away.
                            continue;
                        }
                    }

                    updateFrameTime();
                }


            }

            LayerShader.shutdown();
            long currentUs = 0;

            // The encoder's end time replaces lastPtsUs when positive, so the trim in trimAndCopy
            // follows the last frame actually written.
            if (encoder != null) {
                currentUs = encoder.getEndTimeUs();

                if (currentUs > 0) {
                    lastPtsUs = currentUs;
                }
            }

            releaseAllLayers();

            if (encoder != null) {
                encoder.release();
                encoder = null;
            }
            // With a mixer, a cancelled run discards the audio; otherwise the temp video and the
            // mixer's output are combined into outputPath.
            if (audioMixer != null && mainAudioLayer != null) {

                if (cancelled) {
                    audioMixer.release();
                    audioMixer = null;

                } else {
                    String aacPath = audioMixer.getOutputPath();
                    trimAndCopy(tempVideoPath, aacPath, outputPath);
                }


            }

            // Without a mixer, the source audio, extracted or not, is muxed with the temp video.
            if (audioMixer == null && cancelled == false) {
                if (mediaInfo.hasAudio() && processedVideoPath != null) {
                    muxAudioAndVideo(tempVideoPath, processedVideoPath, outputPath);
                }
            }

            if (audioMixer != null) {
                audioMixer.release();
                audioMixer = null;

            }
            running = false;
            // Temp files are removed only after the merge commands have read them.
            deleteTempFiles();

            if (cancelled == false) {
                notifyRecordFinished();
            }
            cancelled = false;
            // Wakes a stop, cancel or release call waiting in awaitSignal.
            notifySignal();
        } catch (Exception e) {

            // Any exception during setup or rendering lands here; resources are released, and
            // abortStart wakes whichever caller is waiting.
            LSOLog.e("DrawPad run is error!!!", e);

            LayerShader.shutdown();
            releaseAllLayers();
            try {
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            if (audioMixer != null) {
                audioMixer.release();
                audioMixer = null;
            }
            running = false;
            e.printStackTrace();
            LSOLog.e("DrawPad run printStackTrace!!", e);

            abortStart();
            return;
        }
    }

    /**
     * Marks the start as failed, reports code 1200 and releases the waiting caller.
     */
    private void abortStart() {
        encodeSucceeded = false;
        notifyStopped(1200);
        notifySignal();
    }


    /**
     * Only the last layer set before the next loop pass is moved; the move happens on the render
     * thread.
     */
    public void bringToBack(Layer layer) {
        synchronized (layerLock) {
            bringToBackLayer = layer;
        }
    }

    public void bringToFront(Layer layer) {
        synchronized (layerLock) {
            bringToFrontLayer = layer;
        }
    }

    /**
     * While a change is pending, later requests are dropped until applyPendingLayerOps uses it.
     */
    public void changeLayerPosition(Layer layer, int indexPosition) {
        synchronized (layerLock) {
            if(pendingSwap==null){
                pendingSwap = new LayerPositionChange(layer, indexPosition);
            }

        }
    }

    public void swapTwoLayerPosition(Layer layer1, Layer layer2) {
        synchronized (layerLock) {
            if(pendingSwap==null){
                pendingSwap = new LayerPositionChange(layer1, layer2);
            }
        }
    }

    private Layer bringToBackLayer = null;
    private Layer bringToFrontLayer = null;
    private LayerPositionChange pendingSwap = null;

    private Object lock = new Object();


    public VideoLayer getMainVideoLayer() {
        return mainVideoLayer;
    }

    public AudioLayer getMainAudioLayer() {
        return mainAudioLayer;
    }

    /**
     * Set by a successful addAudioLayer; run drops the mixer when this is still false.
     */
    private boolean audioLayerAdded = false;

    /**
     * Returns null once the mixer is gone, that is after setIngoreAudio or after run dropped it.
     */
    public AudioLayer addAudioLayer(String apath) {

        AudioLayer layer = null;
        if (audioMixer != null) {
            layer = audioMixer.addPcmLayer(apath);
            if (layer != null) {
                audioLayerAdded = true;
            }
        }
        return layer;
    }

    /**
     * Places the file at startPts, from its beginning, and ends it at durationTime.
     */
    public AudioLayer addAudioLayer(String path, long startPts, long durationTime) {

        AudioLayer layer = null;
        if (audioMixer != null) {
            layer = audioMixer.addTrimmedPcmLayer(path, startPts, 0, durationTime);
            if (layer != null) {
                audioLayerAdded = true;
            }
        }
        return layer;
    }

    public AudioLayer addAudioLayer(String path, long insertTime, long inPointUs, long outPointUs) {

        AudioLayer layer = null;
        if (audioMixer != null) {
            layer = audioMixer.addTrimmedPcmLayer(path, insertTime, inPointUs, outPointUs);
            if (layer != null) {
                audioLayerAdded = true;
            }
        }
        return layer;
    }

    /**
     * On the render thread the layer is prepared and added at once; on any other thread it is
     * queued and prepared at the top of the next loop pass.
     */
    @Override
    public BitmapLayer addBitmapLayer(Bitmap bitmap, LanSongFilter filter) {
        BitmapLayer layer = new BitmapLayer(bitmap, padWidth, padHeight, filter, updateMode);
        if(refreshLayerIndices()){
            layer.prepare();
            addLayer(layer);
        }else{
            synchronized (pendingAddLayers) {
                pendingAddLayers.add(layer);
            }
            layer.isReady();
        }

        return layer;
    }


    /**
     * The requested w and h become the layer's data size, and the pad size is passed as the
     * drawing area.
     */
    @Override
    public DataLayer addDataLayer(int w, int h) {
        DataLayer layer = new DataLayer(w, h, padWidth, padHeight, null, updateMode);
        if(refreshLayerIndices()){
            layer.prepare();
            addLayer(layer);
        }else{
            synchronized (pendingAddLayers) {
                pendingAddLayers.add(layer);
            }
            layer.isReady();
        }

        return layer;
    }

    /**
     * Returns null unless the pad is running or the file cannot be probed. Below API 21 a rotated
     * source is turned by its own angle, unlike the main layer, which is turned by 360 minus the
     * angle.
     */
    public VideoLayer addVideoLayer2(String videoPath, LanSongFilter filter) {
        MediaSource info = new MediaSource(videoPath);

        if (running) {
            boolean isOK = info.prepare();
            if (isOK == false) {
                return null;
            }

            int w;
            int h;
            if (info.vRotateAngle == 90 || info.vRotateAngle == 270) {
                if (Build.VERSION.SDK_INT >= 21) {
                    w = info.vCodecHeight;
                    h = info.vCodecWidth;
                } else {
                    w = info.vCodecWidth;
                    h = info.vCodecHeight;
                }
            } else {
                w = info.vCodecWidth;
                h = info.vCodecHeight;
            }

            VideoLayer videoLayer = new VideoLayer(videoPath, w, h, padWidth, padHeight, filter, updateMode);
            if(refreshLayerIndices()){
                videoLayer.prepare();
                addLayer(videoLayer);
            }else{
                synchronized (pendingAddLayers) {
                    pendingAddLayers.add(videoLayer);
                }
                videoLayer.isReady();
            }

            if ((info.vRotateAngle == 90 || info.vRotateAngle == 270) && (Build.VERSION.SDK_INT < 21)) {
                if (info.vRotateAngle == 90) {
                    videoLayer.setRotate(90);
                } else {
                    videoLayer.setRotate(270);
                }

            }
            // The source's audio goes through addAudioLayer, which adds nothing when the mixer no
            // longer exists.
            if (info.hasAudio()) {
                addAudioLayer(videoPath);
            }
            return videoLayer;
        }
        return null;
    }

    /**
     * Any exception while building the asset or layer is printed and gives null.
     */
    public MVLayer addMVLayer(String colorPath, String maskPath) {

        try {
            MaskedVideoAsset av = new MaskedVideoAsset(colorPath, maskPath);

            MVLayer layer = new MVLayer(av, padWidth, padHeight, updateMode);
            if (refreshLayerIndices()) {
                layer.prepare();
                addLayer(layer);
            } else {
                synchronized (pendingAddLayers) {
                    pendingAddLayers.add(layer);
                }
                layer.isReady();
            }
            return layer;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public GifLayer addGifLayer(final String filename) {
        GifLayer layer = new GifLayer(filename, padWidth, padHeight);
        if(refreshLayerIndices()){
            layer.prepare();
            addLayer(layer);
        }else{
            synchronized (pendingAddLayers) {
                pendingAddLayers.add(layer);
            }
            layer.isReady();
        }
        return layer;
    }

    public GifLayer addGifLayer(int drawableId) {
        GifLayer layer = new GifLayer(context, drawableId, padWidth, padHeight);
        if(refreshLayerIndices()){
            layer.prepare();
            addLayer(layer);
        }else{
            synchronized (pendingAddLayers) {
                pendingAddLayers.add(layer);
            }
            layer.isReady();
        }
        return layer;
    }

    @Override
    public CanvasLayer addCanvasLayer() {
        CanvasLayer layer = new CanvasLayer(padWidth, padHeight, null, updateMode);
        if(refreshLayerIndices()){
            layer.prepare();
            addLayer(layer);
        }else{
            synchronized (pendingAddLayers) {
                pendingAddLayers.add(layer);
            }
            layer.isReady();
        }
        return layer;

    }
    /**
     * The layer is only marked and queued here; it is detached and released on the render thread.
     */
    @Override
    public void removeLayer(Layer layer) {
        if (layer != null) {
            layer.markDeletedFromPad();
            synchronized (pendingRemoveLayers) {
                pendingRemoveLayers.add(layer);
            }
        }
    }

    /**
     * Only sets a flag; the next pass clears all layers and drops any queued removals.
     */
    @Override
    public void removeAllLayer() {
        synchronized (pendingRemoveLayers) {
            removeAllRequested = true;
        }
    }

    private boolean removeAllRequested;
    private ArrayList<Layer> pendingRemoveLayers;
    private ArrayList<Layer> pendingAddLayers;

    public boolean isRunning() {

        return running;
    }

    // Applies layer changes requested from other threads
    private void applyPendingLayerOps() {

        // Order: remove all, single removals, additions, then reordering. Removals run backwards
        // so that remove(i) never shifts entries not yet visited.
        synchronized (pendingRemoveLayers) {
            if (removeAllRequested) {
                clearLayers();
                pendingRemoveLayers.clear();
                removeAllRequested = false;
            }
            if(pendingRemoveLayers.size()>0){
                for (int i =  pendingRemoveLayers.size() - 1; i >= 0; i--)
                {
                    final Layer layer = pendingRemoveLayers.get(i);

                    detachLayer(layer);
                    layer.release();
                    pendingRemoveLayers.remove(i);
                }
                pendingRemoveLayers.clear();
            }
        }


        // Queued layers are prepared here because this is the thread holding the GL context.
        synchronized (pendingAddLayers) {
            if (pendingAddLayers.size() > 0) {
                for (int i = 0; i < pendingAddLayers.size(); i++) {
                    final Layer layer = pendingAddLayers.get(i);
                    layer.prepare();
                    addLayer(layer);
                }
                pendingAddLayers.clear();
            }
        }

        // Reordering runs after additions, so a layer added in the same pass can be moved.
        synchronized (layerLock) {
            if (pendingSwap != null) {
                moveLayer(pendingSwap);
                pendingSwap = null;
            }

            if (bringToBackLayer != null) {
                sendLayerToBack(bringToBackLayer);
                bringToBackLayer = null;
            }
            if (bringToFrontLayer != null) {
                bringLayerToFront2(bringToFrontLayer);
                bringToFrontLayer = null;
            }
        }
    }

    /**
     * Layers still queued for adding were never prepared but are released as well; everything runs
     * backwards so the index stays valid after each remove.
     */
    private void releaseAllLayers() {
        if (pendingAddLayers.size() > 0) {
            for (int i =  pendingAddLayers.size() - 1; i >= 0; i--)
            {
                Layer layer = pendingAddLayers.get(i);
                layer.release();
                pendingAddLayers.remove(i);
            }
            pendingAddLayers.clear();
        }

        if (pendingRemoveLayers.size() > 0) {
            for (int i =  pendingRemoveLayers.size() - 1; i >= 0; i--)
            {
                Layer layer = pendingRemoveLayers.get(i);
                layer.release();
                pendingRemoveLayers.remove(i);
            }
            pendingRemoveLayers.clear();
        }

        if (layers.size() > 0) {
            for (int i =  layers.size() - 1; i >= 0; i--)
            {
                Layer layer = layers.get(i);
                layer.release();
                layers.remove(i);
            }
            layers.clear();
        }
    }

    /**
     * A drain result of -2 stops the pad with code 1203; a positive result becomes the new
     * lastPtsUs.
     */
    private void updateFrameTime() {
        VideoEncoder encoder = this.encoder;

        mainVideoLayer.updateDecodeState();
        long currentUs = encoder.drainEncoder();

        // -2 signals an encoder failure
        if(currentUs==-2){
            notifyStopped(1203);
            running=false;
        }
        if (currentUs > 0) {
            lastPtsUs = currentUs;
        }
    }

    /**
     * Despite its name, this starts the encoder and the audio mixer.
     */
    private void stopEncoding() throws Exception {
        // Runs once: before the loop when not paused, otherwise from the loop when the encoder
        // reports not started.
        encoder.start();
        if (audioMixer != null) {
            audioMixer.start();
        }
    }


    /**
     * True while either recording or refresh is paused; callers skip rendering in that case.
     */
    private boolean isInputFinished() {
        if (isRecordPaused() || isRefreshPaused()) {
            return true;
        }

        return false;
    }

    @Override
    protected final void onDraw() {
        for (final Layer layer : layers) {
            final Layer _layer = layer;
            _layer.enableTransform();
            _layer.drawContent();
            _layer.disableTransform();
        }

    }

    private void renderFrame() {
        // A paused frame is dropped without encoding or callbacks.
        if (isRecordPaused()) {
            return;
        }

        if (ptsChecker.shouldRender(videoPtsUs) == false) {
            LSOLog.w("WARNNING::  check video pts Error. ignore this frame");
            return;
        } else {
            long currentUs = videoPtsUs;

            // Every layer is given the main layer's timestamp, so overlays follow the source
            // video's clock.
            for (final Layer layer : layers) {
                layer.setCurrentTimeUs(currentUs);
            }


            notifyThreadProgress(currentUs);
            notifyProgress(currentUs);

            // A failed check stops the pad with code 1204.
            if (LayerShader.isLayerValid(bgRed, bgGreen, bgBlue, bgAlpha, 2) == false) {
                notifyStopped(1204);
                running = false;
                return;
            }
            synchronized (this) {
                if (encoder != null) {
                    for (final Layer layer : layers) {
                        final Layer _layer = layer;

                        _layer.applyAnimations();
                        _layer.drawContent();
                    }
                }
            }

            LayerShader.flushLayers();

            if (encoder != null) {
                // Encodes the drawn frame at the main video timestamp.
                encoder.encodeFrame(currentUs);
            }

            renderOutFrame(currentUs);

            // For example, with a 5,000,000 µs duration the first frame at or after 5,000,000 µs
            // is still encoded, and the loop then stops.
            if (durationTimeUs > 0 && currentUs >= durationTimeUs) {
                running = false;
            }
        }
    }


    /**
     * Only the main layer's timestamp drives rendering; other video layers are polled without
     * affecting it, and MV layers call releaseFilterChain on every pass.
     */
    private void updateVideoPts() {
        long pts = -1;
        for (final Layer layer : layers) {
            final Layer _layer = layer;
            if (_layer instanceof VideoLayer) {

                VideoLayer videolayer = (VideoLayer) _layer;

                pts = videolayer.ensureIoSize();
                if (pts >= 0) {
                    if (videolayer == mainVideoLayer) {
                        videoPtsUs = pts;
                        ptsPending=true;
                    }
                }
            }

            if (_layer instanceof MVLayer) {
                MVLayer video = (MVLayer) _layer;
                video.releaseFilterChain();
            }
        }
    }

    /**
     * The return value comes from the last secondary video layer checked; the render loop ignores
     * it. Canvas layers get onAttached on every rendered frame.
     */
    private boolean advanceOtherLayers() {
        boolean canNowWait = false;
        for (final Layer layer : layers) {
            if (layer != mainVideoLayer) {
                final Layer _layer = layer;
                if (_layer instanceof VideoLayer) {
                    VideoLayer layer2 = (VideoLayer) _layer;
                    canNowWait = layer2.shouldDrawFrame();
                    layer2.updateTextureIfSignaled();
                }

                if(_layer instanceof CanvasLayer){
                    CanvasLayer layer2=(CanvasLayer)_layer;
                    layer2.onAttached();
                }
            }
        }

        return canNowWait;
    }


    /**
     * Takes audio from the first input and video from the second, copying both streams;
     * aac_adtstoasc converts ADTS AAC headers for the container. Returns the tool's exit code.
     */
    private  static int muxAudioAndVideo(String videoPath,String audioPath, String output){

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
        cmdList.add(output);

        String[] commands = new String[cmdList.size()];
        for (int i = 0; i <  cmdList.size(); i++) {
            commands[i] =  cmdList.get(i);
        }

        BoxVideoEditor _videoEditor = new BoxVideoEditor();

        int ret = _videoEditor.executeVideoEditor(commands);
        return ret;
    }



    private int trimAndCopy(String videoPath, String audioPath, String output) {

        List<String> cmdList = new ArrayList<String>();
        cmdList.add("-i");
        cmdList.add(videoPath);
        cmdList.add("-i");
        cmdList.add(audioPath);

        // Cut the output to the last encoded frame time when it is over one second
        if (lastPtsUs > 0) {
            // For example, a lastPtsUs of 8,400,000 gives "-t 8.4", while 900,000 gives 0.9 and
            // adds no -t.
            float trimDuration = (lastPtsUs / 1000000.0f);
            if (trimDuration > 1) {

                cmdList.add("-t");
                cmdList.add(String.valueOf(trimDuration));
            }
        }

        // Both streams are copied without re-encoding; the return code is not checked by run.
        cmdList.add("-vcodec");
        cmdList.add("copy");
        cmdList.add("-acodec");
        cmdList.add("copy");
        cmdList.add("-y");
        cmdList.add(output);

        String[] commands = new String[cmdList.size()];
        for (int i = 0; i <  cmdList.size(); i++) {
            commands[i] =  cmdList.get(i);
        }

        BoxVideoEditor _videoEditor = new BoxVideoEditor();

        int ret = _videoEditor.executeVideoEditor(commands);

        return ret;
    }
}
