/*
 * Shows a VideoAsset as a layer by decoding it through a ConcatReader. initTransform() prepares
 * the reader on the drawing thread and then sets a ready flag under a lock, which
 * canProcessOnGpu() waits for. Each applyTransform() reads the frame for the layer's own time into
 * a YUV420 buffer. It uploads that buffer through a LazyYuvRenderTarget created on first use and
 * hands the texture to the parent. Cut range, crop, speed, reverse and volume go to the reader,
 * and the display duration follows the reader's cut and speed; thumbnails come from the asset,
 * trimmed at partial seconds on the cut edges.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 视频层;
 */
public class LSOVideoLayer extends LSOLayer {

    /**
     * Guards ready, which initTransform() sets after the reader is prepared and canProcessOnGpu()
     * waits on.
     */
    private Object lock = new Object();
    private volatile boolean ready = false;

    private ConcatReader videoDecoder;

    private String videoPath;
    private VideoAsset videoAsset;

    private LazyYuvRenderTarget textureRenderer = null;
    private byte[] frameBuffer;
    /**
     * False until a first frame has been fed to the render target; passed to every readFrame call
     * afterwards.
     */
    private boolean textureDirty = false;

    private int rotation;

    private List<Bitmap> thumbnails = null;
    private List<Bitmap> reverseThumbnails = null;

    private AtomicBoolean drawn = new AtomicBoolean(false);

    private float volume = 1.0f; // 默认音量0-1.0f 可以设置到1.0-5.0f


    /**
     * 根据视频资源创建图层,并创建解码器.
     * 
     * 
     * @param  videoAsset
     */
    public LSOVideoLayer(VideoAsset videoAsset) {
        super(7, null);

        this.videoDecoder = new ConcatReader(videoAsset);
        this.videoAsset = videoAsset;
        this.videoPath = videoAsset.videoPath;

        // One luma byte per pixel plus quarter-size U and V planes, e.g. 1280x720 gives 1,382,400
        // bytes.
        frameBuffer=new byte[ videoDecoder.getTextureWidth()*videoDecoder.getTextureHeight()*3/2];   //创建一个YUV420格式的数据;

        this.rotation = videoDecoder.getRotation();

        // Source size and duration come from the reader; the display duration starts as the full
        // length until a cut or speed change.
        super.setOriginalSource(videoAsset.videoPath, videoDecoder.getWidth(), videoDecoder.getHeight(), videoDecoder.getDurationUs());
        displayDurationUs = videoDecoder.getDurationUs();
    }


    @Override
    protected final int initTransform() {
        super.initTransform();
        this.setScaleType(LSOScaleType.VIDEO_SCALE_TYPE);
        videoDecoder.prepare(); // 在绘制线程中提前打开视频解码器.

        // Notifies only after prepare() returns, so a waiting thread never proceeds before the
        // reader is opened.
        synchronized (lock) {
            ready = true;
            lock.notify();
        }
        return 0;
    }
    /**
     * 修改tag,同时设置到解码器中
     * @param tag
     */
    @Override
    public void setTag(String tag){
        this.tag=tag;
        if (videoDecoder!=null){
            videoDecoder.setTag(tag);
        }
    }
    @Override
    protected final boolean canProcessOnGpu() {
        synchronized (lock) {
            // Waits until init has run, polling every 500 ms; an interrupt ends the wait.
            while (!ready) {
                try {
                    lock.wait(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Still false when the wait was ended by an interrupt.
        return this.ready;
    }

    protected final VideoAsset getVideoAsset() {
        return videoAsset;
    }

    @Override
    public final void rewind() {
        super.rewind();
        if (videoDecoder != null) {
            videoDecoder.stop();
        }
    }

    @Override
    public void setAudioVolume(float _volume) {
        // Values above 5 are logged but still stored and applied.
        if (_volume > 5.0f) {
            LSOLog.e("setAudioVolume error. audio volume max value is 5.0f");
        }
        this.volume = _volume;

        if (this.videoDecoder != null) {
            this.videoDecoder.setVolume(_volume);
        }
    }

    @Override
    public float getAudioVolume() {
        return this.volume;
    }

    @Override
    protected final void setForceRender(boolean muted) {
        // The flag given here is forwarded to the reader as its mute state.
        super.setForceRender(muted);
        if (this.videoDecoder != null) {
            this.videoDecoder.setMuted(muted);
        }
    }

    @Override
    protected final void onAttach() {
        if (videoDecoder != null) {
            videoDecoder.pause();
        }
    }

    @Override
    protected final void onDetach() {

        if (videoDecoder != null) {
            videoDecoder.play();
        }
    }

    /**
     * 对于一个视频, 我们仅仅使用一个Texture,
     * <p>
     * 第一次绘制时创建TextureRenderer, 之后每帧把解码数据上传到纹理.
     */
    @Override
    protected final void applyTransform() {
        drawn.set(true);

        // Created lazily on the first draw because it needs the view size; the buffer is
        // reallocated at texture size and its chroma filled gray, replacing the one from the
        // constructor.
        if (textureRenderer == null) {
            int w = videoDecoder.getTextureWidth();
            int h = videoDecoder.getTextureHeight();
            textureRenderer = new LazyYuvRenderTarget(viewWidth, super.viewHeight, w, h);
            frameBuffer = TimeUtil.allocBytes(w* h * 3 / 2);
            TimeUtil.fillChromaGray(frameBuffer, w, h);
            textureDirty = false;
        }

        // Time relative to the layer's start, e.g. a composition time of 5,000,000 us and a start
        // of 2,000,000 us read the frame at 3,000,000 us.
        long  layerTime=currentTimeUs - getStartTimeOfComp();

        boolean bret = videoDecoder.readFrame(layerTime, frameBuffer, textureDirty);

        // When no frame is read nothing is uploaded and the parent transform is skipped for this
        // pass.
        if (bret) {
            // The decoder rotation is undone by turning the other way, e.g. 90 degrees is fed as
            // 270.
            textureRenderer.feedFrame(frameBuffer, 360 - rotation, true, false);
            textureRenderer.render();
            textureDirty = true;

            int textureId = textureRenderer.getTextureId();
            // An id of -1 means no texture exists; the frame is dropped after logging.
            if (textureId == -1) {
                LSOLog.e(" getTextureID ERROR....");
                return;
            }

            updateRenderState(textureId);
            super.applyTransform();
        }
    }

    @Override
    public List<Bitmap> getDisplayThumbnailList() {
        // Rebuilt when flagged for update or when the list is missing or empty, as it is after
        // setVideoReverse().
        if (needsUpdateFlag.get() || thumbnails == null || thumbnails.isEmpty()) {
            getThumbnailList();
            needsUpdateFlag.set(false);
        }
        return thumbnails;
    }

    /**
     * Builds a strip of thumbnails covering the cut range, with the first and last bitmaps cropped
     * to the partial second at each edge; all indices are clamped to the last bitmap fetched.
     */
    public void getThumbnailList() {

        if (videoAsset != null) {

            float start = videoDecoder.getCutStartTimeUs() / 1000000.0f;
            float end = videoDecoder.getCutEndTimeUs() / 1000000.0f;

            int count = TimeUtil.getThumbnailCount(start, end);
            List<Bitmap> bitmaps = videoAsset.getThumbnails(count, videoDecoder.getCutStartTimeUs(), videoDecoder.getCutEndTimeUs());

            // Both ends shift back by the whole seconds of start, e.g. a cut from 2.3 s to 6.7 s
            // becomes 0.3 to 4.7, giving start_index 0 and end_index 4.
            int int_start = (int) start;
            start -= int_start;
            end -= int_start;

            int start_index = (int) start;
            if (start_index < 0) {
                start_index = 0;
            }

            if (start_index >= (bitmaps.size() - 1)) {
                start_index = bitmaps.size() - 1;
            }

            float start_appendix = TimeUtil.fractionalPart(start);
            int end_index = (int) end;
            float end_appendix = TimeUtil.fractionalPart(end);

            if (thumbnails == null) {
                thumbnails = new ArrayList<Bitmap>();
            }
            thumbnails.clear();

            Bitmap bitmap, dstmap;
            // The first bitmap is cropped to (1 - start_appendix) of its width unless
            // start_appendix is 0.98 or more, in which case it is kept whole.
            if (start_appendix < 0.98f) {
                bitmap = bitmaps.get(start_index);
                int showwidth = (int) (bitmap.getWidth() * (1.0 - start_appendix));

                dstmap = TimeUtil.cropBitmap(bitmap, showwidth, bitmap.getHeight());
                thumbnails.add(dstmap);
            } else {
                bitmap = bitmaps.get(start_index);
                thumbnails.add(bitmap);
            }

            // In the 2.3 to 6.7 s example this adds bitmaps 1 to 3 whole.
            for (int i = start_index + 1; i < end_index; i++) {// i必须大于0

            	 int dindex=i;
            	 if(dindex > bitmaps.size()-1){
            		 dindex =  bitmaps.size()-1;
            	 }
                thumbnails.add(bitmaps.get(dindex));
            }

            // A last bitmap, index end_index + 1, is added cropped to end_appendix of its width
            // only when that share is at least 0.02.
            if (end_appendix >= 0.02f) {
                int ei = end_index + 1;
                if (ei >= bitmaps.size() - 1) {
                    ei = bitmaps.size() - 1;
                }
                bitmap = bitmaps.get(ei);
                int showwidth = (int) (bitmap.getWidth() * (end_appendix));

                dstmap = TimeUtil.cropBitmap(bitmap, showwidth, bitmap.getHeight());
                thumbnails.add(dstmap);
            }
        }    
    }

    @Override
    public List<Bitmap> getThumbnailListWithCount(int count) {
        // reverseThumbnails is refetched in the direction from isVideoReverse() whenever
        // thumbnails is null or its size differs from count; otherwise the previous list, possibly
        // empty, is returned.
        if (reverseThumbnails == null) {
            reverseThumbnails = new ArrayList<Bitmap>();
        }

        if (videoAsset != null) {
            if (thumbnails == null || thumbnails.size() != count) {
                reverseThumbnails.clear();
                reverseThumbnails = videoAsset.getThumbnails(count,isVideoReverse());
            }
        }

        return reverseThumbnails;
    }

    @Override
    protected final String getSourcePathInternal() {
        return (videoDecoder != null) ? videoDecoder.getPath() : null;
    }

    /**
     * 裁剪视频的时间段.
     *
     * @param startUs 微秒
     * @param endUs   微秒
     */
    @Override
    public void setCutDurationUs(long startUs, long endUs) {
        // Ignored when end is not after start; the display duration is then taken from the
        // reader's cut values rather than from the arguments.
        if (endUs > startUs && videoDecoder != null) {
            super.setCutDurationUs(startUs, endUs);
            videoDecoder.setCutDuration(startUs, endUs);

            displayDurationUs = videoDecoder.getCutEndTimeUs() - videoDecoder.getCutStartTimeUs();
            notifyDurationChanged();
        }
    }

    /**
     * 设置裁剪区域.
     *
     * @param cropRect, 裁剪的坐标大小.
     **/
    @Override
    public void setCropRect(LSORect cropRect) {
        if (videoDecoder != null) {
            // Coordinates are truncated to whole pixels.
            videoDecoder.setCrop((int) cropRect.x, (int) cropRect.y, (int) cropRect.width,
                    (int) cropRect.height);
        }
    }

    @Override
    public long getCutStartTimeUs() {
        return videoDecoder != null ? videoDecoder.getCutStartTimeUs() : super
                .getCutStartTimeUs();
    }

    @Override
    public long getCutEndTimeUs() {
        return videoDecoder != null ? videoDecoder.getCutEndTimeUs() : super.getCutEndTimeUs();
    }

    /**
     * 设置该视频图层的加速或者减速.
     **/
    @Override
    public void setVideoSpeed(float speed) {

        // Speed changes are refused until the asset has finished compressing, and also outside 0.1
        // to 10 inclusive.
        if (videoAsset != null && videoAsset.isCompressFinished() == false) {
            LSOLog.e("video layer set video speed error. video compress not finish.");
            return;
        }

        if (!(speed >= 0.1f && speed <= 10.0f)) {
            LSOLog.e("VideoLayer  set play speed error. range is 0.1---100.0f");
            return;
        }

        super.setVideoSpeed(speed);

        if (videoDecoder != null) {
            videoDecoder.setSpeed(speed);
        }
        // 注意,需要加上;否则duration还是之前的值.
        this.displayDurationUs = (long) ((getCutEndTimeUs() - getCutStartTimeUs()) / speed);

        // The duration was just set to cut length over speed, e.g. a 10,000,000 us cut at speed 2
        // gives 5,000,000 us.
        notifyDurationChanged();
    }

    @Override
    public float getVideoSpeed() {

        // Reads the reader's speed field, or 1.0 when there is no reader.
        return videoDecoder != null ? videoDecoder.speed : 1.0f;
    }

    /**
     * 设置反向播放.
     **/
    public void setVideoReverse(boolean bool) {
         // Both thumbnail lists are cleared so the next getDisplayThumbnailList() rebuilds them
         // for the new direction.
         if(videoDecoder!=null){
             videoDecoder.setReverse(bool);
         }
        
         if (reverseThumbnails != null) {
             reverseThumbnails.clear();
         }
        
         if (thumbnails != null) {
             thumbnails.clear();
         }
    }

    @Override
    public boolean isVideoReverse() {

        return (videoDecoder != null && videoDecoder.reversed.get()) ? true : false;
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // The reader is nulled so later calls to the methods that check it do nothing.
        if(videoDecoder!=null){
            videoDecoder.release();
            videoDecoder=null;
        }
          // The path's entry leaves AssetCache together with the layer's resources.
          AssetCache.getInstance().remove(this.videoPath);  //释放视频资源.
    }
}
