/*
 * Wraps a parsed AexComposition and forwards size, frame rate, duration, frame count, the
 * image-layer list and image replacement calls to it. Every method checks the composition field
 * first and falls back to a fixed value when it is null: 1000 us duration, 1 frame, 100 for width
 * and height, 15.0 frame rate, a null layer list, and false from both replace methods. release()
 * releases the composition and then drops it, so every later call takes the fallback path.
 */
package com.lansosdk.aex;

import com.lansosdk.LanSongAe.LSOAEVideoSetting;
import com.lansosdk.box.LSOBitmapAsset;

import java.util.ArrayList;

/**
 * 加载json后的Drawable.<br/>
 */
public class LSOAexDrawable {


    private boolean released = false;

    /**
     * Composition that every method forwards to. It is null after release(), which switches all
     * methods to their fallback values.
     */
    public AexComposition aeDrawable;


    public LSOAexDrawable(AexComposition linColorDrawable) {
        aeDrawable = linColorDrawable;
    }

    public long getDurationUS() {
        if (aeDrawable != null) {
            return aeDrawable.getDurationUs();
        } else {
            // With no animation the duration is 1000 us.
            return 1000;
        }
    }

    public int getTotalFrame() {
        if (aeDrawable != null) {
            return aeDrawable.getFrameCount();
        } else {
            return 1;
        }
    }

    /**
     * Returns the field as it is, so callers get null after release().
     */
    public AexComposition getAeDrawable() {
        return aeDrawable;
    }

    public void release() {
        if (aeDrawable != null) {
            aeDrawable.release();
            aeDrawable = null;
        }
    }

    public ArrayList getAllAeImageLayer() {
        if (aeDrawable != null) {
            return aeDrawable.getImages();
        } else {
            return null;
        }

    }

    public int getJsonWidth() {
        if (aeDrawable != null) {
            return aeDrawable.getWidth();
        } else {
            return 100;
        }
    }

    public int getJsonHeight() {
        if (aeDrawable != null) {
            return aeDrawable.getHeight();
        } else {
            return 100;
        }
    }

    public float getJsonFrameRate() {
        if (aeDrawable != null) {
            return aeDrawable.getFrameRate();
        } else {
            return 15.0f;
        }
    }

    /**
     * 更新AEX中某一个图层的bitmap内容.<br/>
     *
     * @param id      json中对应的id值
     * @param bitmap  要更新的bitmap内容.
     */
    public boolean updateImageIdWithBitmap(String id, LSOBitmapAsset bitmap) {

        if (aeDrawable != null) {
            return aeDrawable.replaceImageWithBitmap(id, bitmap);
        } else {
            return false;
        }

    }

    /**
     * 更新AEX中某一张图片的视频内容.<br/>
     *
     * @param id       json中对应的id值
     * @param videoPth 要更新的视频地址
     * @param release  视频源对象
     * @return 视频地址为null时返回false
     */
    public boolean updateImageIdWithVideo(String id, String videoPth, LSOAEVideoSetting release) {

        // A null video path is rejected here before it reaches the composition, but the id and
        // setting are passed through unchecked.
        if (aeDrawable != null && videoPth != null) {
            return aeDrawable.replaceImageWithVideo(id, videoPth, release);
        } else {
            return false;
        }

    }

    @Override
    public String toString() {
        return super.toString();
    }

}
