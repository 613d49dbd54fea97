/*
 * Runs a texture through an ordered list of filter stages, each stage's output texture feeding the
 * next; construction creates one beauty stage at level 1.0. A shared enabled flag lets process
 * return its input texture untouched, and setBeautyLevel turns it back on. After release the stage
 * list is gone, and process again returns the input unchanged.
 */
package com.lansosdk.box;

import android.content.Context;

import com.lansosdk.LanSongFilter.LanSongBeautyAdvanceFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Beauty filter chain manages a series of beauty-related rendering filters.
 */
public final class BeautyFilterChain {
    List<FilterRenderer2> stages;
    private LanSongBeautyAdvanceFilter beautyFilter;
    /**
     * Atomic, so a change made on another thread is seen by the next process call.
     */
    private AtomicBoolean enabled;

    public BeautyFilterChain(Context context) {
        this.stages = new ArrayList();
        this.enabled = new AtomicBoolean(true);
        LanSongBeautyAdvanceFilter filter;
        (filter = beautyFilter = new LanSongBeautyAdvanceFilter()).setBeautyLevel(1.0F);
        this.stages.add(new FilterRenderer2(context, filter));
    }

    public final void setBeautyLevel(float level) {
        if (this.beautyFilter != null) {
            this.enabled.set(true);
            this.beautyFilter.setBeautyLevel(level);
        }
    }

    public final void disable() {
        this.enabled.set(false);
    }

    protected final int process(int width, int height, int textureId, long timeUs) {
        if (!this.enabled.get()) {
            return textureId;
        } else {
            if (this.stages != null) {
                for(Iterator iterator = this.stages.iterator(); iterator.hasNext(); textureId = ((FilterRenderer2)iterator.next()).drawFrame(width, height, textureId, timeUs)) {
                }
            }

            return textureId;
        }
    }

    /**
     * Destroys each stage and drops the list; the beauty filter reference is kept, so
     * setBeautyLevel still runs but no longer changes the output.
     */
    public final void release() {
        if (this.stages != null) {
            Iterator iterator = this.stages.iterator();

            while(iterator.hasNext()) {
                FilterRenderer2 stage = (FilterRenderer2)iterator.next();
                stage.destroy();
            }

            this.stages.clear();
            this.stages = null;
        }

    }
}
