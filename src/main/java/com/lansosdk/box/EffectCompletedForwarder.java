/*
 * Holds the render strongly and calls its notifyAddEffectCompleted on whatever thread raises the
 * listener callback, adding no checks or state of its own.
 */
package com.lansosdk.box;

/**
 * 把添加特效完成的事件转给LSOEditPlayerRender.
 */
final class EffectCompletedForwarder implements
        OnLanSongSDKAddEffectCompletedListener {

    private LSOEditPlayerRender render;

    EffectCompletedForwarder(LSOEditPlayerRender previewRender) {
        this.render = previewRender;
    }

    @Override
    public final void onAddEffectCompleted() {
        render.notifyAddEffectCompleted();
    }
}
