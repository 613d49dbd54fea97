/*
 * Takes a parsed Aex composition for an LSOAexModule, stores it as the module's aexHandle and
 * answers the module's prepareListener with success, or with failure and a reason. More than 50
 * images fails preparation. Images above 1920x1920 pixels only log a warning and still succeed.
 */
package com.lansosdk.box;

import com.lansosdk.aex.AexComposition;
import com.lansosdk.aex.LSOAexImage;
import com.lansosdk.aex.ProgressHandler;

final class AexJsonParseCallback implements ProgressHandler {
    private LSOAexModule tempAexJsonInfo;

    AexJsonParseCallback(final LSOAexModule tempAexJsonInfo) {
        this.tempAexJsonInfo = tempAexJsonInfo;
    }

    @Override
    public final void onJsonLoaded(final AexComposition aexJsonInfo) {

        if (aexJsonInfo != null && this.tempAexJsonInfo.prepareListener != null) {

            this.tempAexJsonInfo.aexHandle = aexJsonInfo;
            // The handle is already stored when this check fails, so a rejected module still holds
            // the composition.
            if (aexJsonInfo.getImages().size() > 50) {
                this.tempAexJsonInfo.prepareListener.onPrepared(false,
                        "json image max size is 50. here is : " + aexJsonInfo.getImages().size());
                return;
            }
            for (final LSOAexImage imageLayer : aexJsonInfo.getImages()) {
                // Compares pixel area, so 3840x960 (exactly 1920*1920) passes and any larger
                // product warns.
                if (imageLayer.width * imageLayer.height > 1920 * 1920) {
                    LSOLog.w("解析错误,图片的分辨率不能大于1920x1920 path:" + this.tempAexJsonInfo.filePath + " size :"
                            + imageLayer.width + " x " + imageLayer.height);
                }
            }
            this.tempAexJsonInfo.prepareListener.onPrepared(true, null);
            return;
        }
        LSOLog.e("parse json path error.(解析json文件错误)");
        // A null prepareListener reaches this line too; it is then only logged.
        if (this.tempAexJsonInfo.prepareListener != null) {
            this.tempAexJsonInfo.prepareListener.onPrepared(false, "parse json path error.(解析json文件错误)");
        }
    }
}
