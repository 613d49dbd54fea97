package com.lansosdk.box;

import android.content.Context;

import java.io.File;

/**
 * Loads the segmentation models from a folder: the model package (a zip with the good and fast
 * model and proto files, as ModelAssetLoader copies from the assets) is unpacked into the cache
 * folder, and ModelAssetLoader keeps the paths that TenLineManager loads.
 */
final class SegmentModelManager {

    /**
     * The quality level set through LSOSegmentPlayerRunnable.setSegmentLevel; above 0 the engine
     * uses fine mode (the good model) until a layer chooses a mode.
     */
    static int segmentLevel = 0;

    private SegmentModelManager() {
    }

    static boolean loadModel(Context ctx, String cachePath, String dir, String modelName) {
        File model = new File(dir, modelName);
        // Returns false when dir/modelName is missing; otherwise the unzip result.
        if (!model.exists()) {
            LSOLog.e("segment model not found: " + model.getPath());
            return false;
        }
        // A null cachePath unpacks into the app's files folder.
        String dstDir = cachePath != null ? cachePath : ctx.getFilesDir().getAbsolutePath();
        return ModelAssetLoader.unzipModels(dstDir, model.getPath());
    }
}
