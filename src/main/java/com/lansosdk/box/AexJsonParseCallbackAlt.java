/*
 * Checks a parsed Aex composition for an LSOAexModule using early returns. A null composition or a
 * missing prepareListener logs an error. More than 50 images fails preparation, oversized images
 * only warn, and otherwise preparation succeeds with the composition kept as the module's
 * aexHandle.
 */
package com.lansosdk.box;

import com.lansosdk.aex.AexComposition;
import com.lansosdk.aex.LSOAexImage;
import com.lansosdk.aex.ProgressHandler;

final class AexJsonParseCallbackAlt implements ProgressHandler {
    private LSOAexModule tempAexJsonInfo;

    AexJsonParseCallbackAlt(final LSOAexModule tempAexJsonInfo) {
        this.tempAexJsonInfo = tempAexJsonInfo;
    }

    @Override
    public final void onJsonLoaded(final AexComposition aexJsonInfo) {

        // A null prepareListener also leads here; it is then only logged.
        if (aexJsonInfo==null || this.tempAexJsonInfo.prepareListener == null) {
            LSOLog.e("parse json path error.(解析json文件错误)");
            if (this.tempAexJsonInfo.prepareListener != null) {
                this.tempAexJsonInfo.prepareListener.onPrepared(false, "parse json path error.(解析json文件错误)");
            }
            return;
        }
        // Stored before the image-count check, so the handle stays set even when preparation then
        // fails.
        this.tempAexJsonInfo.aexHandle = aexJsonInfo;
        if (aexJsonInfo.getImages().size() > 50) {
            this.tempAexJsonInfo.prepareListener.onPrepared(false,
                    "json image max size is 50. here is : " + aexJsonInfo.getImages().size());
            return;
        }
        for (final LSOAexImage imageLayer : aexJsonInfo.getImages()) {
            // Area test: 2000x1800 = 3,600,000 is under 1920*1920 = 3,686,400 and passes without a
            // warning.
            if (imageLayer.width * imageLayer.height > 1920 * 1920) {
                LSOLog.w("解析错误.图片的分辨率不能大于1920x1920  path:" + this.tempAexJsonInfo.filePath + " size :"
                        + imageLayer.width + " x " + imageLayer.height);
            }
        }
        this.tempAexJsonInfo.prepareListener.onPrepared(true, null);
    }
}
