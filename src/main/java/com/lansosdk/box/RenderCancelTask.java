/*
 * Runnable that blocks in waitForPause and only after it returns clears the static renderThread
 * and logs the cancel.
 */
package com.lansosdk.box;

final class RenderCancelTask implements Runnable {

    private LSOEditPlayerRender render;

    RenderCancelTask(LSOEditPlayerRender editRender) {
        this.render = editRender;
    }

    @Override
    public final void run() {
        render.waitForPause();
        LSOEditPlayerRender.renderThread = null;

        LSOLog.d("LSOEditPlayerRender canceled ...");
    }
}
