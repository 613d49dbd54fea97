/*
 * Applies green-screen keying to an OpenGL ES texture through a lazily built chain of three
 * stages: the matting filter, a pass-through, and a bitmap stage loaded with a black bitmap. Each
 * stage's output texture feeds the next, and renderOnGPU returns the last one. A shared singleton
 * keeps the level setting and pushes it into the matting filter. releaseOnGPU destroys the stages
 * and clears the singleton, so the next getInstance builds a fresh object. The GL calls here need
 * a current context on the calling thread.
 */
package com.lansosdk.box;

import android.content.Context;
import android.opengl.GLES20;

import com.lansosdk.box.matting.BitmapFilter;
import com.lansosdk.box.matting.GreenMattingFilter;
import com.lansosdk.box.matting.PassThroughFilter;

import java.util.ArrayList;

public class LSOGreenMatting {
    private int greenLevel = 70;
    private static LSOGreenMatting instance;
    private static Object lock = new Object();
    private boolean initialized = false;
    private GreenMattingFilter mattingFilter;
    private ArrayList<FilterRenderer2> filters = new ArrayList<FilterRenderer2>();

    /**
     * 设置绿幕抠图(绿幕合成)的颜色范围。<br>
     * 绿幕的抠图颜色范围值,默认值为70,只有大于0的值才会生效。
     *
     * @param value color range
     */
    public void setGreenMattingLevel(int value) {
        // Zero and negative values are ignored. A level set before the first render is stored and
        // applied when the filter is created.
        if (value > 0) {
            greenLevel = value;
            if (mattingFilter != null) {
                mattingFilter.setLevel(greenLevel);
            }
        }
    }

    /**
     * 获取当前设置的绿幕抠图的颜色范围值。
     *
     * @return 颜色范围值
     */
    public int getGreenMattingLevel() {
        return greenLevel;
    }

    /**
     * 将颜色范围设置为默认的70。
     */
    public void setGreenMatting() {
        setGreenMattingLevel(70);
    }

    /**
     * 设置颜色保持范围,从0到指定的值。
     *
     * @param value color range
     */
    public void setGreenMattingHoldValue(int value) {
        setGreenMattingColorHoldRange(0, value);
    }

    /**
     * 设置颜色保持范围。<br>
     * 某些片子根据抠图颜色范围,会导致物体发生原色问题,所以通过此方法,可以适当的保持原有物体的颜色。
     *
     * @param from : 开始色
     * @param to   ：结束色
     */
    public void setGreenMattingColorHoldRange(int from, int to) {
        // Before the first renderOnGPU the filter does not exist yet, so the range is dropped here
        // rather than stored, unlike the level.
        if (mattingFilter != null) {
            mattingFilter.setColorHoldRange(from, to);
        }
    }

    /**
     * Creates the instance at most once, until releaseOnGPU sets it back to null.
     */
    public static synchronized LSOGreenMatting getInstance() {
        LSOGreenMatting result;
        synchronized (lock) {
            if (instance == null) {
                instance = new LSOGreenMatting();
            }
            result = instance;
        }
        return result;
    }

    /**
     * 在GPU上对输入纹理做绿幕抠图,返回处理后的纹理ID;出错时返回输入的纹理ID。
     *
     * @param context context
     * @param textId texture id
     * @param width  width
     * @param height  height
     * @return texture id
     */
    public int renderOnGPU(Context context, int textId, int width, int height) {
        // glGetError returns and clears one pending error flag before rendering starts.
        GLES20.glGetError();
        try {
            // The chain is built on the first call, and again after releaseOnGPU has emptied the
            // list.
            if (!initialized || filters.isEmpty()) {
                initialized = true;
                if (filters.isEmpty()) {
                    mattingFilter = new GreenMattingFilter();
                    mattingFilter.setLevel(greenLevel);
                    FilterRenderer2 stage = new FilterRenderer2(context, mattingFilter);
                    filters.add(stage);

                    stage = new FilterRenderer2(context, new PassThroughFilter());
                    filters.add(stage);

                    BitmapFilter bmpFilter = new BitmapFilter();
                    bmpFilter.setBitmapOnGPU(TimeUtil.createBlackBitmap(), true);
                    stage = new FilterRenderer2(context, bmpFilter);
                    filters.add(stage);

                }
                LSOLog.d(getClass().getName() + " init...");
            }

            int id = textId;
            for (int i = 0; i < filters.size(); ++i) {
                // Each drawFrame receives the previous stage's texture id, at the same width and
                // height and with timestamp 0.
                id = filters.get(i).drawFrame(width, height, id, 0L);// 依次调用滤镜，获取纹理ID
            }
            return id;
        } catch (Exception e) {
            return textId;
        }
    }

    public void releaseOnGPU() {
        if (!filters.isEmpty()) {
            for (FilterRenderer2 filter : filters) {
                filter.destroy();
            }
            filters.clear();
        }
        initialized = false;
        // After this, getInstance returns a new object whose level is back at 70.
        instance = null;
        LSOLog.d(getClass().getName() + " release...");
    }

}
