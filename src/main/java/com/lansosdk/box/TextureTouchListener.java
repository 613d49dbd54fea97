/*
 * Passes each touch to the layout's onTextureViewTouchEvent and returns its result, which tells
 * the view whether the event was consumed.
 */
package com.lansosdk.box;

import android.view.MotionEvent;
import android.view.View;

/**
 * LSOFrameLayout 的 拥有一个TextureView, 该TextureView的 Touch事件触发函数会调用此类.
 *
 */
final class TextureTouchListener implements View.OnTouchListener {

    private LSOFrameLayout layout;

    TextureTouchListener(LSOFrameLayout frameLayout) {
        this.layout = frameLayout;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return layout.onTextureViewTouchEvent(motionEvent);
    }
}
