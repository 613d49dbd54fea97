/*
 * Deletes the file at the option's videoPixelNULLPath, which is read when run executes rather than
 * at construction.
 */
package com.lansosdk.box;

/***
 * 用于开线程, 去删除pixel文件, 释放空间
 *
 */
final class DeletePixelFileTask implements Runnable {
	
	private LSOVideoOption option;
	
	DeletePixelFileTask(LSOVideoOption oo) {
		option=oo;
	}

	@Override
	public final void run() {
		FileUtils.deleteFile(option.videoPixelNULLPath);
	}
}
