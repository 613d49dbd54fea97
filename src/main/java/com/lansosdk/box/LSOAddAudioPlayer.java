/*
 * Plays a video with MediaPlayer onto this layout's SurfaceTexture, keeps a list of LSOAudio
 * tracks that start, pause and release together with the video, and exports a mix on a background
 * thread. onCreateAsync parses the file with MediaSource and prepares the player asynchronously.
 * After that, start() starts the player and every audio and posts state notifications through the
 * view's Handler. Lifecycle hooks rebind the player to the layout's texture, or rebuild it when
 * that texture changes. The package-level static helpers let the separate task and listener
 * classes update shared fields such as currentTimeUs, exportProgress and exportDone and post their
 * results to the UI thread.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 支持播放一个视频和多个音频对象, 并支持导出.
 */
public class LSOAddAudioPlayer extends LSOFrameLayout {
    Context context;
    /**
     * 设置给MediaPlayer的SurfaceTexture, 如果它变化了, 就需要重新把mediaPlayer的surface设置一遍
     */
    private SurfaceTexture playerSurfaceTexture = null;
    /**
     * Created by the first startGetThumbnailAsync call only; while it is non-null, later requests
     * fail at once.
     */
    ThumbnailGenerator thumbnailGenerator=null;
    /**
     * Halved, together with thumbHeight, by recreatePlayer.
     */
    int thumbWidth;
    int thumbHeight;


    MediaPlayer mediaPlayer;
    /**
     * Set true by onResumeAsync and false by syncPlayState.
     */
    boolean active = true;

    /**
     * Each entry is played, paused and released together with the video; addAudio refuses new
     * entries once more than 3 are held.
     */
    List<LSOAudio> audioList = new ArrayList<>();
    String videoPath;

    private MediaSource mediaInfo;
    /**
     * Package-visible default of 1000 µs, returned by getDurationUs as it stands.
     */
    long durationUs = 1000;
    float volume = 1.0f;
    /**
     * Written by seekToTimeUs and syncPosition; read by getCurrentTimeUs.
     */
    long currentTimeUs;

    /**
     * One shared Runnable that syncPosition posts on each position update.
     */
    Runnable progressTask = new PlayProgressTask(this); // 播放进度任务

    OnErrorListener errorListener = null;
    OnPlayProgressListener progressListener = null;
    OnPlayCompletedListener completedListener = null;



    OnLanSongSDKExportProgressListener exportProgressListener;
    OnLanSongSDKExportCompletedListener exportCompletedListener;
    OnLanSongSDKStateChangedListener stateChangedListener;

    LSOAudio audio;
    /**
     * Holds the listener of the latest addAudio call, so a second call made before the first load
     * finishes replaces it.
     */
    OnAddAudioCompletedListener addAudioListener;

    /**
     * Once set, startExport returns without doing anything, so each player runs at most one
     * export.
     */
    Thread exportThread;
    //==================export
    String exportPath;
    /**
     * Reset to 0 by resetExport.
     */
    int exportProgress = 0;
    /**
     * Delay in ms that refreshExport uses between progress ticks.
     */
    int exportDelayMs;
    /**
     * Set by finishExport, even when no completion callback could be posted.
     */
    AtomicBoolean exportDone = new AtomicBoolean(false);
    /**
     * The single ticker Runnable that refreshExport posts and that resetExport and finishExport
     * remove.
     */
    Runnable exportCheckTask = new ExportProgressTask(this);

    public LSOAddAudioPlayer(Context context) {
        super(context);
        this.context = context;
    }

    public LSOAddAudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public LSOAddAudioPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }


    @Override
    protected void sendOnCreateListener() {
        // When the player already exists, it is bound to the current texture before listeners hear
        // of creation, and playerSurfaceTexture records which texture that was so
        // sendOnResumeListener can detect a change.
        if (mediaPlayer != null && getSurfaceTexture() != null) {
            playerSurfaceTexture = getSurfaceTexture();
            mediaPlayer.setSurface(new Surface(getSurfaceTexture())); // 并重新设置.
        }
        super.sendOnCreateListener();

    }

    /**
     * 异步方式获取一组缩略图.
     */
    public void startGetThumbnailAsync(OnLanSongSDKThumbnailBitmapListener listener){
        // A null listener is ignored, with no generator created.
        if(listener==null){
            return;
        }
        // Only the first call builds a generator from mediaInfo and the view's Handler, so this
        // must follow onCreateAsync; every later call gets onCompleted(false).
        if(thumbnailGenerator==null){
            thumbnailGenerator=new ThumbnailGenerator(getHandler(),mediaInfo);
            thumbnailGenerator.setListener(listener);
            thumbnailGenerator.start();
        }else{
            listener.onCompleted(false);
        }
    }
    @Override
    public void sendOnResumeListener() {
        super.sendOnResumeListener();
        // surfaceTexture变化后, 重新创建MediaPlayer并设置新的surface
        if (playerSurfaceTexture != null && getSurfaceTexture() != playerSurfaceTexture) {
            // The old player is bound to a texture that no longer exists, so it is released and a
            // new one is built and prepared synchronously on this thread.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            LSOLog.d("AudioPlayer  resume surface changed.");
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(this.videoPath);
                mediaPlayer.prepare();
                // The callbacks are attached again only for listeners already set.
                if (completedListener != null) {
                    mediaPlayer.setOnCompletionListener(new PlayerCompletionListener(this));
                }
                if (errorListener != null) {
                    mediaPlayer.setOnErrorListener(new PlayerErrorListener(this));
                }
                playerSurfaceTexture=getSurfaceTexture();
                mediaPlayer.setSurface(new Surface(getSurfaceTexture()));

                // The rebuilt player starts playing at once, muted, whatever the stored volume.
                mediaPlayer.setVolume(0,0);
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                LSOLog.e("media player error. ", e);
                if(errorListener!=null){
                    // A failed rebuild is reported with error code 1200, and mediaPlayer keeps the
                    // new unprepared instance.
                    errorListener.onErrorCode(1200);
                }
            }
         }
    }

    @Override
    public boolean onTextureViewTouchEvent(MotionEvent event) {
        super.onTextureViewTouchEvent(event);
        // Returning true consumes every touch event on the texture view.
        return true;
    }

    /**
     * 异步创建: 解析视频并准备MediaPlayer
     */
    public void onCreateAsync(String videoPath, OnCreateListener listener) {
        this.videoPath = videoPath;

        this.mediaInfo = new MediaSource(videoPath);
        // Only a file that parses and has a video track goes on; anything else still calls the
        // listener, and no player is created.
        if (this.mediaInfo.prepare() && mediaInfo.hasVideo()) {
            // Texture updates from the layout are routed to this player through
            // PlayerTextureListener.
            setOnLanSongSDKTextureUpdateListener(new PlayerTextureListener(this));
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(this.videoPath);
                // The caller's listener is handed to PlayerPreparedListener3, which runs when the
                // asynchronous prepare finishes.
                mediaPlayer.setOnPreparedListener(new PlayerPreparedListener3(this,listener));
                mediaPlayer.prepareAsync(); //异步准备.
            } catch (IOException e) {
                e.printStackTrace();
                // On an IOException here the listener is called at once, and start() will keep returning false.
                mediaPlayer = null;
                listener.onCreate();
            }
        } else {
            LSOLog.e(this.getClass().getName() + " onCreate error input is " + this.mediaInfo);
            listener.onCreate();
        }

    }

    @Override
    public void onResumeAsync(OnResumeListener listener) {
        super.onResumeAsync(listener);
        active = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the view also pauses every added audio.
        pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resources are freed player first, then each audio; the list is cleared so later pause or
        // start calls find no released audio.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        for (LSOAudio p : audioList) {
            p.release();
        }
        audioList.clear();
    }

    public long getCurrentTimeUs() {
        return currentTimeUs;
    }

    public void setOnPlayProgressListener(OnPlayProgressListener listener) {
        this.progressListener = listener;
    }

    public void setOnPlayCompletedListener(OnPlayCompletedListener listener) {
        // The listener is stored only when a player exists; set before onCreateAsync has built
        // one, it is dropped.
        if (mediaPlayer != null) {
            this.completedListener = listener;
            mediaPlayer.setOnCompletionListener(new PlayerCompletionListener(this));
        }
    }

    public void setOnErrorListener(OnErrorListener listener) {
        // Stored even when no player exists yet, so sendOnResumeListener can attach it to a
        // rebuilt player.
        this.errorListener = listener;
        if (mediaPlayer != null) {
            mediaPlayer.setOnErrorListener(new PlayerErrorListener(this));
        }
    }


    public void setOnLanSongSDKExportProgressListener(OnLanSongSDKExportProgressListener listener) {
        this.exportProgressListener = listener;
    }

    public void setOnLanSongSDKExportCompletedListener(OnLanSongSDKExportCompletedListener listener) {
        this.exportCompletedListener = listener;
    }

    public void setOnLanSongSDKStateChangedListener(OnLanSongSDKStateChangedListener listener) {
        this.stateChangedListener = listener;
    }



    public void setVolume(float vol) {
        this.volume = vol;
        if (mediaPlayer != null) {
            // The 1.0 cap applies only to the value passed to the player here; volume keeps the
            // value exactly as given.
            if (vol > 1.0f) {
                vol = 1.0f;
            }
            mediaPlayer.setVolume(vol, vol);
        }
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public boolean start() {
        super.start();
        if (mediaPlayer != null) {
            // The stored volume is applied again on each start, because a rebuilt player may have
            // been muted.
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.start();
            for (LSOAudio p : audioList) {
                p.play();
            }
            Handler handler = getHandler();
            if (handler != null) {
                // PlayingNotifier runs on the UI thread; when the view is detached and
                // getHandler() is null, no notification is sent.
                handler.post(new PlayingNotifier(this));
            }
            return true;
        } else {
            LSOLog.d("start error media player is null");
            return false;
        }
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        for (LSOAudio p : audioList) {
            p.pause();
        }
        // getHandler() can be null when the view is detached; the notification is skipped in that state.
        Handler handler = getHandler();
        if (handler != null) {
            handler.post(new PausedNotifier(this));
        }
    }

    public void seekToTimeUs(long seekTimeUs) {
        // A seek always pauses video and audios first, and only the video is moved.
        pause();
        this.currentTimeUs = seekTimeUs;
        if (mediaPlayer != null) {
            // MediaPlayer takes milliseconds, so 2,500,000 µs becomes seekTo(2500).
            mediaPlayer.seekTo((int) (seekTimeUs / 1000));
        }
    }


    /**
     * 是否正在播放
     */
    public boolean isPlaying() {
        // Reflects the video player only, not the added audios.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            return true;
        } else {
            return false;
        }
    }

    public long getDurationUs() {
        return durationUs;
    }

    public void addAudio(String audioPath, OnAddAudioCompletedListener listener) {
        // Rejects when more than 3 audios are already held, and only when a listener is given to
        // hear the failure.
        if (audioList.size() > 3 && listener != null) {
            LSOLog.e("add audio error. max size is 3");
            listener.onSuccess(null, false);
            return;
        }
        // Playback is paused before loading, and the load itself runs off the calling thread on
        // the shared TaskExecutor.
        pause();
        this.addAudioListener = listener;
        TaskExecutor.getInstance().submit(new AudioLoadTask(this, audioPath));

    }

    public void addAudio(String audioPath, long setStartTimeUs, long setEndTimeUs, OnAddAudioCompletedListener listener) {
        if (audioList.size() > 3 && listener != null) {
            LSOLog.e("add audio error. max size is 3");
            listener.onSuccess(null, false);
            return;
        }
        pause();
        this.addAudioListener = listener;
        // Same as the two-argument form, but the audio is loaded for the given start and end times
        // in µs.
        TaskExecutor.getInstance().submit(new CutAudioLoadTask(this, audioPath, setStartTimeUs, setEndTimeUs));

    }

    /**
     * 删除这个音频对象, 并释放它
     */
    public void removeAudio(LSOAudio item) {
        pause();
        // Only an item held in this list is released, so a null item or one from elsewhere is left
        // untouched.
        if (audioList != null && item != null && audioList.contains(item)) {
            item.release();
            audioList.remove(item);
        }
    }



    public void startExport(){
        if(exportThread!=null){
            return;
        }
        // Preview playback is paused before the mix thread starts.
        this.pause();
        this.exportThread=new Thread(new AudioMixTask(this));
        this.exportThread.start();
    }

    /**
     * Releases a player whose video is larger than 1920x1088.
     */
    static void releaseOversizedPlayer(LSOAddAudioPlayer player) {
        if (player.mediaPlayer != null) {
            player.mediaPlayer.release();
            player.mediaPlayer = null;
        }
    }

    /**
     * Builds the player again, prepared at once, with the frame size halved.
     */
    static void recreatePlayer(LSOAddAudioPlayer player) {
        // Integer halving, so 1920x1080 becomes 960x540 and an odd 1081 becomes 540.
        player.thumbWidth /= 2;
        player.thumbHeight /= 2;
        try {
            player.mediaPlayer = new MediaPlayer();
            player.mediaPlayer.setDataSource(player.videoPath);
            // Prepared synchronously; on IOException the failure is logged and mediaPlayer keeps
            // the new unprepared instance.
            player.mediaPlayer.prepare();
        } catch (IOException e) {
            LSOLog.e("media player error. ", e);
        }
    }

    /**
     * After the first frame following a resume the player stays paused until start().
     */
    static void syncPlayState(LSOAddAudioPlayer player) {
        player.active = false;
    }

    /**
     * Stores the playback position and reports it on the UI thread.
     */
    static void syncPosition(LSOAddAudioPlayer player, long timeUs) {
        player.currentTimeUs = timeUs;
        Handler handler = player.getHandler();
        if (handler != null) {
            // The same progressTask instance is posted each time, and it reads currentTimeUs when
            // it runs.
            handler.post(player.progressTask);
        }
    }

    /**
     * Reports an add-audio result to the listener on the UI thread; audio is null on failure.
     */
    static void notifyAudioLoaded(LSOAddAudioPlayer player, LSOAudio audio, boolean success) {
        Handler handler = player.getHandler();
        if (handler != null) {
            // When the view is detached, the result is dropped and the add-audio listener never
            // hears it.
            handler.post(new AudioSuccessNotifier(player, audio, success));
        }
    }

    /**
     * Stops a running progress ticker and counts again from 0.
     */
    static void resetExport(LSOAddAudioPlayer player) {
        player.exportProgress = 0;
        Handler handler = player.getHandler();
        if (handler != null) {
            // Removing the pending tick stops the delayed chain started by refreshExport.
            handler.removeCallbacks(player.exportCheckTask);
        }
    }

    /**
     * Posts the next progress tick, exportDelayMs from now.
     */
    static void refreshExport(LSOAddAudioPlayer player) {
        Handler handler = player.getHandler();
        if (handler != null) {
            // Each tick is posted once; the chain continues only if refreshExport is called again.
            handler.postDelayed(player.exportCheckTask, player.exportDelayMs);
        }
    }

    /**
     * Stops the ticker, marks the export done and reports the exported path on the UI thread.
     */
    static void finishExport(final LSOAddAudioPlayer player) {
        // exportDone is set before the Handler check, so it is true even when the view is detached
        // and no completion callback can be posted.
        player.exportDone.set(true);
        Handler handler = player.getHandler();
        if (handler != null) {
            handler.removeCallbacks(player.exportCheckTask);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (player.exportCompletedListener != null) {
                        // exportPath is read when the callback runs on the UI thread, not when
                        // finishExport is called.
                        player.exportCompletedListener.onLanSongSDKExportCompleted(player.exportPath);
                    }
                }
            });
        }
    }
}
