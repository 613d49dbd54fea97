/*
 * Producer thread for AudioPlayer2: it pulls chunks from the source through the LayerShader2
 * handle and pushes each one into the player's ring buffer until the data ends or the player
 * stops.
 */
package com.lansosdk.box;

final class AudioDecodeThread extends Thread{
	
	private AudioPlayer2 player;
	AudioDecodeThread(AudioPlayer2 pl){
		player=pl;
	}
	@Override
	public final void run(){
		
		long handle=LayerShader2.foxA1(player.sourcePath);

		byte[] audioBuffer=new byte[4608];

		while (player.running) {
			int audioByteNum=LayerShader2.foxA2(handle,0, audioBuffer);
			if(LayerShader2.foxA4(handle)){//如果到达结尾.则最后一帧是无效的.不处理.
				break;
			}
			
			if (audioByteNum > 0) {
				// When the buffer is full, the chunk is retried every 10 ms instead of being
				// dropped.
				while (player.running) {
					if(player.audioBuffer.writeChunk(audioBuffer)){
						break;
					}else{
						TimeUtil.sleepMillis(10);
					}
				}
			}
			if(audioByteNum<=0){
				break;
			}
		} // end while
		LayerShader2.foxA3(handle);
	}
}
