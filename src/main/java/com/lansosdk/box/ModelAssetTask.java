/*
 * Runs on the thread started by ModelAssetLoader.startCopy: it copies the asset, unzips it into
 * the files directory, then clears loaderThread so a later startCopy can run again.
 */
package com.lansosdk.box;

import android.content.Context;

/**
 * @hide
 * 
 *  从asset里拷贝模型文件并解压;
 */
final class ModelAssetTask  implements Runnable {
    private Context context;
    private String assetName;
    
	ModelAssetTask(Context ctx,String name){
		this.context=ctx;
		this.assetName=name;
	}

	@Override
	public final void run() {
		
		String tmpZipFile=ModelAssetLoader.copyAssetToFiles(context,assetName);
		ModelAssetLoader.unzipModels(context.getFilesDir().getAbsolutePath(),tmpZipFile);
		
		ModelAssetLoader.loaderThread =null;
	}	
}
