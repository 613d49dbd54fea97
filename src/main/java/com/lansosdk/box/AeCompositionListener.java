/*
 * Binds the render's media paths into the first drawable of a loaded AE composition, adds that
 * drawable as a layer to whichever pad the render holds, and reports the outcome once, as a
 * boolean, through the render's resultListener. The listener keeps no state of its own; it reads
 * everything from the LSOAeExecuteRender given to the constructor.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongAe.LSOAeDrawable;
import com.lansosdk.LanSongAe.OnLSOAeJsonLoadedListener;

import java.util.Locale;

final class AeCompositionListener implements OnLSOAeJsonLoadedListener
{
    private LSOAeExecuteRender aeRender;
    
    AeCompositionListener(final LSOAeExecuteRender aeRender) {
        this.aeRender = aeRender;
    }
    
    @Override
    public final void onCompositionsLoaded(final LSOAeDrawable[] array) {
        // A null or empty array reports failure to resultListener.
        if (array != null && array.length > 0) {
            final LSOAeDrawable drawable = array[0];
            // Path i is bound to the key "image_i", so list order must match the composition's
            // numbered images; for example, the third path fills "image_2". A path that is neither
            // video nor image is skipped.
            for (int i = 0; i < this.aeRender.imagePaths.size(); ++i) {
                final String format = String.format(Locale.ROOT, "image_%d", i);
                final String s = this.aeRender.imagePaths.get(i);
                if (TimeUtil.isVideoFile(s)) {
                    drawable.updateVideoBitmap(format, s);
                }
                else if (TimeUtil.isImageFile(s)) {
                    drawable.updateBitmap(format, s);
                }
            }
            AEJsonLayer addAeLayer = null;
            // aeDrawPad wins; aeRenderPad is used only when aeDrawPad is null. If both are null,
            // addAeLayer stays null and failure is reported.
            if (this.aeRender.aeDrawPad != null) {
                // The drawable is added once overall, after all image paths are bound.
                addAeLayer = this.aeRender.aeDrawPad.addAeLayer(drawable);
            }
            else if (this.aeRender.aeRenderPad != null) {
                addAeLayer = this.aeRender.aeRenderPad.addAeLayer(drawable);
            }
            if (addAeLayer == null) {
                // Reports failure just once.
                this.aeRender.resultListener.onSuccess(false);
                return;
            }
            this.aeRender.resultListener.onSuccess(true);
        }
        else {
            this.aeRender.resultListener.onSuccess(false);
        }
    }
}
