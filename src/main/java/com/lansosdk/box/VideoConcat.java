/*
 * Joins MP4 clips end to end by copying their compressed samples into one MediaMuxer output,
 * without decoding. executeConcatMP4 opens the muxer and runs concatTrack on each clip in list
 * order, passing each clip's end time in as the next clip's offset. concatTrack finds the clip's
 * tracks and lets addTrack create muxer tracks from the first formats seen and start the muxer; it
 * then copies the video samples, then the audio samples. The muxer is stopped only if it was
 * started. checkFirstFrameIsKey separately reads the flags of a file's first video sample.
 */
package com.lansosdk.box;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * 对视频和音频进行拼接.
 */
public class VideoConcat { 

	
	private  int videoTrack=-1;
	private int audioTrack=-1;
	
	private MediaMuxer muxer; 
	private String outputPath=null;
	
	private MediaFormat trackFormat;
	private String mimeType=null;
	private  boolean muxerStarted=false;
	
	/**
	 * 检测第一帧是否是个关键帧
	 * 
	 * @param videoPath
	 * @return true 为关键帧, false 非关键帧
	 */
	public static boolean checkFirstFrameIsKey(String videoPath) {
 
		boolean isKey = false;
		MediaExtractor extractor = new MediaExtractor();
		try {
			extractor.setDataSource(videoPath);
		} catch (Exception e) {
			LSOLog.e("error videoPath",e);
		}

		// With several video tracks, the last one found is used, and its max-input-size sizes the
		// read buffer.
		int videoTrack = -1;
		int nTrackCount = extractor.getTrackCount();
		int maxBufferSize = 0;
		for (int i = 0; i < nTrackCount; ++i) { // 查找视频轨
			try {
				MediaFormat trackFormat = extractor.getTrackFormat(i);
				String strTrackMime = trackFormat.getString(MediaFormat.KEY_MIME);
				if (strTrackMime.startsWith("video/")) {
					videoTrack = i;
					maxBufferSize = trackFormat.getInteger("max-input-size");
				}
			} catch (Exception e) {
				LSOLog.e(" read error ", e);
			}

		}

		if( videoTrack!=-1){
			ByteBuffer inputBuffer = ByteBuffer.allocate(maxBufferSize);
			extractor.selectTrack(videoTrack); // 选择视频
			MediaCodec.BufferInfo trackBufferInfo = new MediaCodec.BufferInfo();
			trackBufferInfo.presentationTimeUs = 0;
			extractor.readSampleData(inputBuffer, 0);
			// True only when the whole flag word equals SAMPLE_FLAG_SYNC.
			if( extractor.getSampleFlags() == MediaExtractor.SAMPLE_FLAG_SYNC){
				 isKey =true;
			}else{
				 isKey =false;	
			}
			extractor.release();
			return isKey;
		}else{
			LSOLog.e("not found video track. get frist frame key  error");
			return false; 
		}
 
	}

	
	/**
	 * 把多个视频依次拼接成一个新视频.
	 * @param videoList 要拼接的视频路径
	 * @param newVideoPath 输出的视频路径
	 * @return 输出路径为null时返回false
	 */
	public boolean executeConcatMP4(List<String> videoList,
			String newVideoPath) { 
		 
		muxerStarted=false;
		videoTrack=-1;
		audioTrack=-1;
		
		if(newVideoPath!=null){
			
			// Any existing file at the output path is deleted before the muxer opens it.
			FileUtils.deleteFile(newVideoPath);
			this.outputPath=newVideoPath;
			
			try {
					muxer = new MediaMuxer(this.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			
			// Each clip's timestamps are shifted by the end of the previous clip: its last
			// timestamp plus that sample's duration. For example, if the first clip's last sample
			// is at 4,966,667 us and its samples are 33,333 us apart, the second clip's sample at 0
			// is written at 5,000,000.
			long endVideoTimeUs=0;
			 
			for(String entry : videoList){
				endVideoTimeUs=concatTrack(entry,endVideoTimeUs); 
			}
			
			// 停止合成器
			if ( muxer != null ) {
				// stop is called only after start, because MediaMuxer throws on stop in any other
				// state.
				if (muxerStarted) {
					muxer.stop();
					muxerStarted = false;
				}
				muxer.release();
				muxer = null;
			} 
				
	    	return true;
			 
		}else{
			return false;
		}
	} 
	
	
	 /**
	  * 把一段视频写入合成器, 返回这一段结束时的时间戳.
	  * @param videoPath 这一段视频的路径
	  * @param videoTimeOffsetUs 前面各段的时长偏移
	  */
	 private long concatTrack(  final String videoPath , long videoTimeOffsetUs ) {
 
		 
		long endAudioTimeUs=0; 
		
		MediaExtractor extractor = new MediaExtractor();

		try {
			extractor.setDataSource(videoPath);
		} catch (Exception e) {
			LSOLog.e("error videoPath",e);
		}

		int nTrackCount = extractor.getTrackCount();
		int audioTrack = -1;
		int videoTrack = -1;
	
		int maxBufferSize = 0;
		for (int i = 0; i < nTrackCount; ++i) { // 查找视频轨
			try {
				// trackFormat and mimeType are fields. addTrack reads the trackFormat field, so it
				// gets the format just fetched here.
				trackFormat = extractor.getTrackFormat(i); // 返回对应道.
				this.mimeType = trackFormat.getString(MediaFormat.KEY_MIME);
				
				// Every clip offers its formats, but addTrack creates each muxer track at most
				// once. So later clips' samples go into tracks made from the first formats seen.
				if (mimeType.startsWith("video/")) {
					videoTrack = i;
					maxBufferSize = trackFormat.getInteger("max-input-size");
					addTrack(trackFormat,true);
				} else if (mimeType.startsWith("audio/")) {
					audioTrack = i;
					addTrack(trackFormat,false);
				}
			} catch (Exception e) {
				LSOLog.e(" read error ", e);
			}

		}

		
		
		// 只有视频没有音频的情况下.
		if( audioTrack == -1 &&videoTrack>=0 && this.videoTrack>=0){
			if(!muxerStarted){
				muxer.start();
				muxerStarted=true;
			}
		} 

		// One buffer, sized by the video track's max-input-size, holds both the video and the
		// audio samples.
		ByteBuffer inputBuffer = ByteBuffer.allocate(maxBufferSize);

		long endTimeUs=0;
		// 存在视频
		if (videoTrack >=0) {
			
			extractor.selectTrack(videoTrack); // 选择视频
			MediaCodec.BufferInfo trackBufferInfo = new MediaCodec.BufferInfo();
			trackBufferInfo.presentationTimeUs = 0;
			long lastPresentationTime=-1;
			long presentationTime; 
			long sampleDurationUs=0; // the gap to the previous sample, taken as the last sample's duration
			
			int sampleSize=0;
			while((sampleSize = extractor.readSampleData(inputBuffer, 0)) >= 0){
				 
				presentationTime=extractor.getSampleTime();
				// Samples whose time is not after the last kept one are dropped, so the written
				// timestamps strictly increase within the clip.
				if( presentationTime >lastPresentationTime){
					if(lastPresentationTime>=0){
						// For a clip with a single sample the gap stays 0, so the clip ends at
						// that sample's time.
						sampleDurationUs=presentationTime-lastPresentationTime;
					}
					lastPresentationTime=presentationTime;
					
					int flags = extractor.getSampleFlags();
					trackBufferInfo.offset = 0;
					trackBufferInfo.size = sampleSize;
					trackBufferInfo.presentationTimeUs = videoTimeOffsetUs+presentationTime;
					endTimeUs=trackBufferInfo.presentationTimeUs+sampleDurationUs;  //保存这一帧结束的时间, 同时也是下一次的offset时间.
					trackBufferInfo.flags = flags; 
					
					muxer.writeSampleData(this.videoTrack, inputBuffer, trackBufferInfo); 
				}else{
					LSOLog.e("current presentation time < last presentation time. drop this video frame");
				}
				
				extractor.advance();
			}

			extractor.unselectTrack(videoTrack);
			
			if (audioTrack != -1) {

				extractor.selectTrack(audioTrack); // 选择音频
				MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
				audioBufferInfo.presentationTimeUs = 0;
				boolean findFirstNoZoreFrame=true;
				lastPresentationTime=-1;
				sampleDurationUs=0;
				while (true) {
					sampleSize = extractor.readSampleData(inputBuffer, 0);
					// The first 2-byte sample anywhere in the track is skipped, once. The flag
					// clears only when such a skip happens.
					if (findFirstNoZoreFrame && sampleSize == 2) { // 跳过大小为2的第一帧数据.
						findFirstNoZoreFrame=false;
						extractor.advance();
						continue;
					}
					if(sampleSize<0)// 读取结束
					{
						extractor.unselectTrack(audioTrack);
						break;
					}
					presentationTime=extractor.getSampleTime();
					if(presentationTime>lastPresentationTime){
						if(lastPresentationTime>=0){
							sampleDurationUs=presentationTime-lastPresentationTime;
						}
						lastPresentationTime=presentationTime;
						audioBufferInfo.offset = 0;
						audioBufferInfo.size = sampleSize;
						//加上前面各段的时长偏移.
						audioBufferInfo.presentationTimeUs = videoTimeOffsetUs+presentationTime;
						endAudioTimeUs=audioBufferInfo.presentationTimeUs+sampleDurationUs;
						
						muxer.writeSampleData(this.audioTrack, inputBuffer, audioBufferInfo); // 写入音频信息
					}else{
						LSOLog.w("last frame presentation > current frame presentation.drop this audio frame");
					}
					extractor.advance();
				}
			}
		
			extractor.release();
			// The clip ends where its later track ends. For example, video ending at 5,000,000 us
			// and audio at 5,021,333 us give 5,021,333 as the next offset.
			return Math.max(endTimeUs, endAudioTimeUs);
		}

		extractor.release();
		// A clip without a video track writes nothing and leaves the offset unchanged.
		return videoTimeOffsetUs;
 	}

	 
	private void addTrack(MediaFormat trackF ,boolean isVideo ){
		if(trackF!=null){
			// Each index is set at most once per run; executeConcatMP4 resets both to -1 before
			// the first clip.
			if(isVideo && this.videoTrack==-1){ 
				this.videoTrack = muxer.addTrack(trackFormat);
			}else if( this.audioTrack==-1 ){ 
				this.audioTrack = muxer.addTrack(trackFormat);
			}
			
			if(this.videoTrack>=0 && this.audioTrack>=0){
	             if(!muxerStarted){  
	             	muxer.start();
	             	muxerStarted=true;
	             }
	        }
		}
	}
}
