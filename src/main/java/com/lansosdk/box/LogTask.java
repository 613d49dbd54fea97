/*
 * Runnable that writes one message through FileUtils.writeLog when an executor thread runs it.
 */
package com.lansosdk.box;

/**
 * 
 * 将log放到异步中做.
 * 
 *
 */
final class LogTask implements Runnable{
    private String message;
    private TaskExecutor owner;
	LogTask(TaskExecutor mAvTaskExecutor,String mLog){
		owner=mAvTaskExecutor;
		message=mLog;
	}
	@Override
	public void run() {
		FileUtils.writeLog(message);
	}
}
