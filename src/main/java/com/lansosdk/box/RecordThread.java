/*
 * Moves timestamped audio buffers from the AudioLine's queue into its encoder, one per pass, while
 * the line's recording flag is set, sleeping 5 ms when the queue is empty or no encoder exists.
 * Once recording stops it drains whatever is left. A failing feedInput is printed and skipped.
 */
package com.lansosdk.box;

/**
 * 将音频队列中的数据送入编码器。 Audio record thread.
 */
final class RecordThread  extends Thread{
	private AudioLine audioLine;

	RecordThread(AudioLine audioLine) {
		super();
		this.audioLine=audioLine;
	}

	@Override
	public final void run() {
		
		 
		TimestampedData data; 
		
		while (audioLine.recording.get()) {
			if(!audioLine.audioQueue.isEmpty() && audioLine.encoder!=null){ //不停的获取音频buffer.
					data = audioLine.audioQueue.poll(); //每次反回第一个buffer.
					 try {
						 audioLine.encoder.feedInput(data.data);
					} catch (Exception e) {
						e.printStackTrace();
					}
					  
			}else{
					try {
		                Thread.sleep(5);
		            } catch (InterruptedException ie) {
		            	ie.printStackTrace();
		            }
			}
				 
					 
		}
		
		while( !audioLine.audioQueue.isEmpty() && audioLine.encoder!=null ){
				data = audioLine.audioQueue.poll(); //每次反回第一个buffer.
				 
				try {
					audioLine.encoder.feedInput(data.data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				 
		}
		 
	}
}
