/*
 * Feeds one video file through an Android MediaPlayer into a SurfaceTexture, so that GL code can
 * sample its frames from a texture. A static list of open paths makes a second source for the same
 * file play a temporary copy instead. The calls are meant to come in this order: deleteFiles sets
 * the data source and begins async preparation, attachTexture routes output to a GL texture,
 * startPlayback starts the player, and updateTexture latches each frame. release hands stop and
 * release to a background task.
 */
package com.lansosdk.box;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MediaPlayerSource extends LSOObject implements SurfaceTexture.OnFrameAvailableListener {

    private boolean usingCopy = false;
    /**
     * Shared by all instances and guarded by its own monitor; holds the original paths that are
     * currently in use.
     */
    private static List<String> openedPaths = new ArrayList<String>();
    
    
    float volume = 0;
    MediaPlayer mediaPlayer;
    SurfaceTexture surfaceTexture;
    /**
     * Set by the frame callback and never cleared in this class, so once true it stays true.
     */
    private AtomicBoolean frameAvailable = new AtomicBoolean(false);
    /**
     * Ensures requestRender fires only for the first frame.
     */
    private boolean listenerNotified;
    private FrameListener2 listener;
    private boolean started = false;
    private boolean prepareStarted;
    private long lastUpdate = 0;
    private String path;
    private final Object lock = new Object();
    /**
     * False until startPlayback has started the player; attachTexture resets it, which lets a
     * later startPlayback start again.
     */
    private AtomicBoolean surfaceReady = new AtomicBoolean(false);

    /**
     * Cleared by release and set again by PlayerReleaseTask2 once a player has been stopped and
     * released.
     */
    public static AtomicBoolean activeFlag = new AtomicBoolean(true);

    public MediaPlayerSource(String absolutePath, FrameListener2 listener, float volume) {
        super();
        mediaPlayer = new MediaPlayer();
        this.volume = volume;
        this.listener = listener;
        this.path = absolutePath;
    }

    /**
     * Runs once, guarded by prepareStarted. A path that is already registered is copied to a temp
     * path and played from there; an unregistered path is registered instead. On IOException the
     * player is set to null, and later calls skip it.
     */
    public final void deleteFiles() {
        if (prepareStarted) {
            return;
        }
        prepareStarted = true;
        try {
        	
            // 同一个文件已被打开时, 复制一份再使用.
            synchronized (openedPaths){
            	if(openedPaths.contains(path)){
            		String filePath=TimeUtil.extractExtension(path);
				    filePath=FileUtils.createTempPath(filePath);
					TimeUtil.copyFileBuffered(path, filePath);
					path=filePath;
					usingCopy=true;
            	}else{
            		openedPaths.add(path);
            	}
            }
        	
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnPreparedListener(new PlayerPreparedListener4(this));
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.prepareAsync();
           
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer = null;
            LSOLog.e(" media player set data source error. path is :" + this.path );
        }
    }

    protected final void attachTexture(int texName) {
        surfaceTexture = new SurfaceTexture(texName);
        surfaceTexture.setOnFrameAvailableListener(this);
        if (mediaPlayer !=null ) {
        	mediaPlayer.setSurface(new Surface(surfaceTexture));
        }
        surfaceReady.set(false);
    }

    public final boolean isFrameAvailable() {
        return frameAvailable.get();
    }

    protected final MediaPlayer getPlayer() {
        return mediaPlayer;
    }

    protected final void updateTexture(float[] texMatrix) {
        if (surfaceTexture !=null ) {
        	// Must run on the GL thread that owns texName: it latches the newest frame and writes
        	// its 4x4 transform into texMatrix.
        	surfaceTexture.updateTexImage();
        	surfaceTexture.getTransformMatrix(texMatrix);
        }
    }

    public final void setVolume(float volume) {
        this.volume = volume;
        // Before playback has started the value is only stored; startPlayback applies it later.
        if (mediaPlayer !=null && started==true) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    protected final void startPlayback() {
        synchronized (lock) {
            if ( !surfaceReady.get() && mediaPlayer!=null) {
            	
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.start();
                surfaceReady.set(true);
                started=true;
            }
        }
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameAvailable.set(true);
        if (!listenerNotified ){
        	if(listener != null){
                listenerNotified = true;
                listener.requestRender();
        	}
        }
    }

    @Override
    public final void release() {
    	// Stopping and releasing the player happen on TaskExecutor rather than on the calling
    	// thread.
    	PlayerReleaseTask2 task=new PlayerReleaseTask2(this);
    	activeFlag.set(false);
    	TaskExecutor.getInstance().submit(task);
    	
        synchronized (openedPaths){
        	// A copy's path was never added to openedPaths, so it goes to logAsync; an original
        	// path is unregistered so that a later source can open the file directly.
        	if(usingCopy){
        		TaskExecutor.getInstance().logAsync(path);
        		usingCopy=false;
        	}else {
        		if(openedPaths.contains(path)){
            		openedPaths.remove(path);
            	}
        	}
        }
    }
}
