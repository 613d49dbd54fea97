package com.lansosdk.box;

public class AudioMix { 
	
	/**
	 * 调节pcm的音量大小.
	 * 
	 * 注意:
	 * FLT格式时,
	 *     保持length不变,音量大于1表示调整音量, <1表示降低音量.
	 * 如果FLT格分解成S16或者U8时,<1可以降低音量,但都>1,可能造成溢出而让声音变小.
	 * 
	 * @param format  AV_SAMPLE_FMT_U8/AV_SAMPLE_FMT_S16/AV_SAMPLE_FMT_FLT
	 * @param buf1  主PCM数据
	 * @param vol1  音数大小
	 * @param output 合成后的PCM
	 * 
	 * @return  合成后的PCM长度
	 */
	public native static int adjustSampleVolume(int format , byte[] buf1, float vol1, byte[] output);

	/**
	 * 核心方法, 完成PCM的混音.
	 * 
	 * @param format -AV_SAMPLE_FMT_U8 -AV_SAMPLE_FMT_S16//AV_SAMPLE_FMT_FLT//AV_SAMPLE_FMT_S32//AV_SAMPLE_FMT_FLTP
	 * 
	 * @param buf1    IN/OUT主音频对应的pcm数据
	 * @param buf2    IN次音频对应的PCM数据 
	 * @param vol1    IN第一个参数的pcm音量大小,从0开始.
	 * @param vol2    in 第2个参数对应的音量大小.
	 * @param output  out 混音后的PCM
	 * 
	 * @return 混音后的PCM长度,和format有关.
	 */
	public native static int audioSampleMix(int format , byte[] buf1, byte[] buf2, float vol1, float vol2,byte[] output);

	/**
	 * 以格式值2混合两段PCM, 第二段的音量固定为1.
	 * 
	 * @param par1   IN/OUT 主音频的PCM数据
	 * @param par2   IN 次音频的PCM数据
	 * @param vol1   主音频的音量
	 * @param output 混音后的PCM
	 * @return 混音后的PCM长度
	 */
	public static int mixAudio(byte[] par1,byte[] par2, float vol1, byte[] output){
		// Format value 2 is passed as a bare number, and vol2 is fixed at 1.0, so only the main
		// track is scaled. The return value is the native mix length and depends on the format.
		return audioSampleMix(2,	par1,par2,vol1,1.0f,output);
	}  
	 
}
