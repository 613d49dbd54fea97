/*
 * Runs background work such as log writing and file deletion on a pool of ten threads fed by an
 * unbounded queue. A lazily created shared instance backs logAsync and deleteFileAsync, which
 * submit to it even when they are called on another instance.
 */
package com.lansosdk.box;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {

	private final ExecutorService executor;
	
	private static TaskExecutor instance=null;
	public static TaskExecutor getInstance(){
		if(instance==null){
			instance=new TaskExecutor();
		}
		return instance;
	}
	public TaskExecutor(){
        int maxConcurrentTasks = 10;

        // Core and maximum size are both 10 and the queue is unbounded, so at most ten tasks run
        // at once and the rest wait in the queue.
        executor = new ThreadPoolExecutor(maxConcurrentTasks, maxConcurrentTasks,
                60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}
	
	public void submit(Runnable mRunnable){
        executor.submit(mRunnable);
	}
	
	
	/*******************************************
	 * 异步的log日志功能
	 * @param mLog
	 *****************************************/
	public void logAsync(String mLog){
		// A null message submits nothing.
		if(mLog!=null){
			 getInstance().submit(new LogTask(this,mLog));
		}
	}

	/**
	 * 异步删除文件
	 * @param path
	 */
	public void deleteFileAsync(final String path){
		// A null path submits nothing.
		if(path!=null){
			getInstance().submit(new Runnable() {
				@Override
				public void run() {
					FileUtils.deleteFile(path);
				}
			});
		}
	}
}
