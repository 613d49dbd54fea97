/*
 * Parses the template json and collects the media that LSOVLogPlayerRender needs. prepareAsync
 * reads the json on a new thread and wraps either the parsed VLogComposition or an error message
 * in a VLogEvent. That event is posted to the main looper and handed to a VLogModuleForwarder
 * built on this module. handleVLogEvent stores the composition and reports to the listener. Until
 * a composition loads, the size and duration getters return 0 and the asset list is null. The
 * media setters keep their previous value when a file fails their checks.
 */
package com.lansosdk.box;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;

import com.lansosdk.VLog.LSOVLogAsset;
import com.lansosdk.VLog.VLogComposition;
import com.lansosdk.aex.VLogEvent;
import com.lansosdk.aex.VLogEventListener;
import com.lansosdk.aex.parser.VLogJsonParser;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * A VLog template json with its background video, MV video and music, as added to
 * LSOVLogPlayerRender.
 */
public class LSOVLogModule {
    protected MediaSource videoSource;
    protected MaskedVideoAsset mvSource;
    protected String musicPath;
    protected VLogComposition vlogData;

    private final String jsonPath;
    private OnAexJsonPrepareListener prepareListener;

    public LSOVLogModule(String jsonPath) {
        this.jsonPath = jsonPath;
    }

    /**
     * Parses the json on a background thread; the listener is called on the main thread with
     * (true, this module) or (false, the error message).
     */
    public void prepareAsync(Context context, OnAexJsonPrepareListener listener) {
        // Stored on the module because handleVLogEvent reads the listener from the module, not
        // from the parse thread.
        this.prepareListener = listener;
        final VLogEventListener forwarder = new VLogModuleForwarder(this);
        // Bound to the main looper, so the result reaches the main thread whichever thread called
        // prepareAsync.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                VLogEvent event;
                try {
                    JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(jsonPath)));
                    // If close() throws after a successful parse, the outer catch replaces the
                    // LOADED event with an ERROR event.
                    try {
                        event = new VLogEvent(VLogEvent.LOADED, VLogJsonParser.parse(reader));
                    } finally {
                        reader.close();
                    }
                } catch (Exception e) {
                    LSOLog.e("VLog json parse error: " + jsonPath, e);
                    event = new VLogEvent(VLogEvent.ERROR, "parse json error: " + jsonPath + " " + e.getMessage());
                }
                // Copied into a final local so the posted Runnable can capture it.
                final VLogEvent result = event;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        forwarder.onVLogEvent(result);
                    }
                });
            }
        }).start();
    }

    static void handleVLogEvent(LSOVLogModule module, VLogEvent event) {
        // A LOADED event whose object is not a VLogComposition is treated as a failure, and that
        // object is passed to the listener as is.
        boolean loaded = event.what == VLogEvent.LOADED && event.obj instanceof VLogComposition;
        if (loaded) {
            module.vlogData = (VLogComposition) event.obj;
        }
        if (module.prepareListener != null) {
            module.prepareListener.onPrepared(loaded, loaded ? module : event.obj);
        }
    }

    /**
     * A background video that plays under the template; ignored unless it prepares.
     */
    public void setBackGroundVideo(String path) {
        MediaSource source = new MediaSource(path);
        if (source.prepare()) {
            videoSource = source;
        }
    }

    /**
     * Unless both files exist, mvSource stays as it was and nothing is thrown; the declared
     * exception can only come from the MaskedVideoAsset constructor.
     */
    public void setMvVideo(String colorVideoPath, String maskVideoPath) throws Exception {
        if (FileUtils.fileExist(colorVideoPath) && FileUtils.fileExist(maskVideoPath)) {
            mvSource = new MaskedVideoAsset(colorVideoPath, maskVideoPath);
        }
    }

    /**
     * Music for the template; used only if the file has an audio track.
     */
    public void setAudioPath(String path) {
        MediaSource source = new MediaSource(path);
        if (FileUtils.fileExist(path) && source.prepare() && source.hasAudio()) {
            musicPath = path;
        }
    }

    /**
     * Null until prepareAsync has loaded a composition.
     */
    public List<LSOVLogAsset> getVLogAssetList() {
        return vlogData != null ? vlogData.getAssetList() : null;
    }

    public long getDurationUs() {
        return vlogData != null ? vlogData.getDurationUs() : 0;
    }

    public int getWidth() {
        return vlogData != null ? vlogData.getWidth() : 0;
    }

    public int getHeight() {
        return vlogData != null ? vlogData.getHeight() : 0;
    }
}
