/*
 * Joins video clips end to end into one output file by decoding each clip in turn into a GL layer,
 * drawing it between an optional background bitmap and an optional top bitmap, and encoding the
 * result. startDrawPad starts a thread that executes run(), and the caller blocks in waitSignal
 * until run has either failed encoder setup or made the encoder ready. cancelDrawPad and release
 * block again until run finishes. Unless ignored, audio is built separately as silence with each
 * clip's PCM placed at its running offset, then muxed with the encoded video after all clips are
 * drawn.
 */
package com.lansosdk.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.os.Build;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.ArrayList;
import java.util.List;

public class DrawPadConcatVideoRunnable extends DrawPad implements Runnable {
    private final Object lock = new Object();
    private final String outputPath;
    private VideoEncoder yuvEncoder;
    private AudioEncodePad audioTrack;
    private String tempAudioPath = null;
    /**
     * Set by signal and cleared by waitSignal, always under lock.
     */
    private volatile boolean signaled = false;
    private Thread drawThread;
    private boolean running = false;
    private boolean cancelled = false;
    private boolean encoderReady = false;
    private VideoLayer videoLayer;
    /**
     * Added to each frame's decoder pts so timestamps keep rising across clips; drawFrames
     * advances it after each clip.
     */
    private long loopOffsetUs = 0;
    private List<LSOVideoBody> videoBodies = new ArrayList<LSOVideoBody>();
    /**
     * Zero means run derives a bitrate from the pad area.
     */
    private int encoderBitrate = 0;
    /**
     * Sum of clip durations in microseconds; clips of 2.5 s and 4 s give 6,500,000.
     */
    private long totalDurationUs = 0;
    private boolean ignoreAudio = false;
    /**
     * Set when the layer returns a non-negative pts and cleared after each encoded frame, so a
     * fresh pts is read for every frame; it persists across clips.
     */
    private boolean firstFrameReady = false;
    private BitmapLayer bitmapLayer;
    private BitmapLayer backgroundLayer;
    private DrawPadUpdateMode updateMode = DrawPadUpdateMode.ALL_VIDEO_READY;
    private int frameRate = 0;
    private int frameCount = 0;
    private int encodedCount = 0;

    /**
     * 顺序合并 mp4视频文件.
     * 
     * @param vWidth 宽度
     * @param vHeight 合并后视频高度
     * @param path 合并后的视频路径
     */
    public DrawPadConcatVideoRunnable(Context ctx, int vWidth, int vHeight, String path) {
        super(ctx, vWidth, vHeight);
        outputPath = path;
    }

    /**
     * 顺序合并 mp4视频文件.
     * 
     * @param videobodyLists 视频列表描述.
     * @param fileName 合并后的文件路径.
     * 
     */
    public DrawPadConcatVideoRunnable(Context ctx, List<LSOVideoBody> videobodyLists, String fileName) {
        super(ctx, 0, 0);
        outputPath = fileName;
        // The pad takes the first clip's size and later clips are drawn into it; with a null or
        // empty list the pad stays 0x0 and startDrawPad returns false.
        if (videobodyLists != null && videobodyLists.size() > 0) {
            padWidth = videobodyLists.get(0).width;
            padHeight = videobodyLists.get(0).height;
            // The caller's list is kept by reference, so addVideo appends to that same list.
            this.videoBodies = videobodyLists;
        }
        if (videobodyLists != null) {
            for (LSOVideoBody videoBody : videobodyLists) {
                totalDurationUs += (long) (videoBody.getDurationS() * 1000000);
            }
        }
    }
    
    
    /**
     * Drawing happens in drawFrames on the worker thread instead.
     */
    @Override
    protected final void onDraw() {
        
    }
    public void addVideo(LSOVideoBody videoBody) {
        // Clips and layers can only be added before run sets running.
        if (running == false) {
            this.videoBodies.add(videoBody);
            totalDurationUs += (long) (videoBody.getDurationS() * 1000000);
        } else {
            LSOLog.e("add video ERROR   pad is running.");
        }
    }

    /**
     * 取总的视频输出时长,单位us.
     */
    public long getTotalDurationUs() {
        return totalDurationUs;
    }

    public BitmapLayer addBackGroundBitmapLayer(Bitmap bmp) {
        BitmapLayer layer = null;
        if (running == false) {
            // Built at the current pad size; run resizes it after any 16-alignment. Only one
            // background layer is kept, so a second call replaces the first.
            layer = new BitmapLayer(bmp, padWidth, padHeight, null, updateMode);
            backgroundLayer = layer;
        } else {
            LSOLog.e("setBackGroundBitmapLayer   pad is running.");
        }
        return layer;
    }
    
    public BitmapLayer addBitmapLayer(Bitmap bmp) {
        BitmapLayer layer = null;
        if (running == false) {
            layer = new BitmapLayer(bmp, padWidth, padHeight, null, updateMode);
            bitmapLayer = layer;
        } else {
            LSOLog.e("addBitmapLayer   pad is running.");
        }
        return layer;
    }

    /**
     * Filtered bitmap layers are not supported here.
     */
    @Override
    public BitmapLayer addBitmapLayer(Bitmap bmp, LanSongFilter filter) {
        return null;
    }
    
    
    @Override
    public void removeLayer(Layer layer) {
        //nothing
    }

    @Override
    public void removeAllLayer() {
        // nothing
    }

    /**
     * 设置编码器的视频码率.
     */
    public void setEncoderBitrate(int bitrate) {
        this.encoderBitrate = bitrate;
    }

    /**
     * 忽略掉音频.
     */
    public void setIngoreAudio() {
        this.ignoreAudio = true;
    }

    @Override
    public void setUpdateMode(DrawPadUpdateMode mode, int fps) {
        // Mode and fps are ignored; run computes the frame rate from the clips.
        synchronized (this) {
        }
    }

    @Override
    public boolean startDrawPad() {
        if (videoBodies.size() == 0) {
            LSOLog.e("no video added.concat video error.");
            return false;
        }
        // Blocks until run signals once; run sets encoderReady true only after encoder setup
        // succeeds. If already running, returns the current flag without starting a thread.
        if (running == false) {
            encoderReady = false;
            (new Thread(this)).start();
            waitSignal();
        }
        return encoderReady;
    }

    @Override
    public void stopDrawPad() {
        //nothing.this is auto stop
    }


    public void cancelDrawPad() {
        // Clearing running stops the clip loop and drawFrames; cancelled makes run skip muxing and
        // the finish notification. The wait pairs with run's last signal.
        if (running) {
            running = false;
            cancelled = true;
            waitSignal();
        }
        padActive = false;
        running = false;
    }

    @Override
    public void release() {
        // Like cancel, but cancelled stays false, so run still muxes what was encoded and reports
        // finish.
        if (running) {
            running = false;
            waitSignal();
        }
        running = false;
    }
    
    @Override
    public void releaseDrawPad() {
        //nothing,use release.
    }
    
    /**
     * Blocks the caller until the draw thread calls signal(). The flag is reset as the wait takes
     * it, so each wait pairs with one signal, also one sent before it. A caller also waits forever
     * if the draw thread never signals.
     */
    private void waitSignal() {
        synchronized (lock) {
            while (signaled == false) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
            signaled = false;
        }
    }

    private void signal() {
        synchronized (lock) {
            signaled = true;
            lock.notify();
        }
    }

    @Override
    public void run() {
        // Clips with audio count their audio duration and clips without audio count their video
        // duration; a 3 s audio clip plus a 2 s silent clip give 5 s.
        float audioTime = 0.0f;
        int allfrate = 0;

        for (LSOVideoBody vb : videoBodies) {
            allfrate += vb.frameRate;
            if (vb.hasAudio) {
                audioTime += vb.aDurationS;
            } else {
                audioTime += vb.vDurationS;
            }
        }
        if (!ignoreAudio) {
            audioTrack = new AudioEncodePad();
            // Silence spans the whole length so silent clips leave gaps that keep later PCM
            // aligned.
            audioTrack.addSilenceLayer((long) (audioTime * 1000 * 1000));

            long offset_time = 0;
            for (LSOVideoBody vb : videoBodies) {
                if (vb.hasAudio) {
                    // Each clip's whole track (trim 0 to Long.MAX_VALUE) is placed at its running
                    // offset.
                    audioTrack.addTrimmedPcmLayer(vb.videoPath, offset_time, 0, Long.MAX_VALUE);
                    offset_time += (long) (vb.aDurationS * 1000 * 1000);
                } else {
                    offset_time += (long) (vb.vDurationS * 1000 * 1000);
                }
            }
        }
        // Average clip frame rate with a floor of 15; 25 and 30 give 27, while 10 and 12 give 11,
        // raised to 15.
        frameRate = allfrate / videoBodies.size();
        if (frameRate < 15) {
            frameRate = 15;
        }

        try {
			if (checkPadSize) {
				padWidth = TimeUtil.alignTo16(padWidth);
				padHeight = TimeUtil.alignTo16(padHeight);
			}

         
			if (bitmapLayer != null) {
				bitmapLayer.onPadSizeChanged(padWidth, padHeight);
			}
			if(backgroundLayer!=null){
                backgroundLayer.onPadSizeChanged(padWidth, padHeight);
            }
			drawThread = Thread.currentThread();
			if (encoderBitrate == 0) {
				encoderBitrate = TimeUtil.maxBitrate(padWidth * padHeight, encoderBitrate);
			}
			yuvEncoder = new VideoEncoder();
			yuvEncoder.init();
			// Without audio the encoder writes straight to outputPath; otherwise it writes to a
			// temp file, recorded in tempFiles, that is muxed later.
			if (ignoreAudio) {
				encoderReady = yuvEncoder.setup(padWidth, padHeight, encoderBitrate, frameRate, outputPath);
			} else {
				tempAudioPath = FileUtils.createTempPath();
				tempFiles.add(tempAudioPath);
				encoderReady = yuvEncoder.setup(padWidth, padHeight, encoderBitrate, frameRate, tempAudioPath);
			}

			// Signalling here unblocks startDrawPad, which then returns false.
			if (encoderReady == false) {
				LSOLog.e("startPreview setup yuvEncoder error.XDrawPadConcatVideo.");
				signal();
				return;
			}
			if (audioTrack != null) {
				audioTrack.start();
			}
			yuvEncoder.makeCurrent();
			GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
			GlUtils.clear(GLES30.GL_COLOR_BUFFER_BIT);
			yuvEncoder.makeCurrent();

			running = true;
			encoderReady = true;
			cancelled = false;
			// From here cancel and release can stop the loop; their wait pairs with the signal at
			// the end of run.
			signal();
            GlViewport.set(this.padWidth,this.padHeight);
            GlUtils.clearColor(bgRed, bgGreen, bgBlue, bgAlpha);
            GlUtils.clear(GLES30.GL_COLOR_BUFFER_BIT);
            
			LayerShader.init();
            
			loopOffsetUs = 0;
			
			if (bitmapLayer != null) {
			    bitmapLayer.prepare();
			}
			if(backgroundLayer!=null){
			    backgroundLayer.prepare();
			    backgroundLayer.setScaledValue(padWidth, padHeight);
			}
			
			// Each clip gets a fresh VideoLayer after the previous one is released; once running
			// is cleared the remaining clips are skipped.
			for (LSOVideoBody vb : videoBodies) {
				if (running) {
					if (videoLayer != null) {
					    videoLayer.release();
						videoLayer = null;
					}
					videoLayer = new VideoLayer(context, vb, padWidth, padHeight, updateMode);
					videoLayer.prepare();

					// Below API 21, clips rotated 90 or 270 degrees get the opposite rotation (360
					// minus the angle).
					if ((vb.rotateAngle == 90 || vb.rotateAngle == 270) && Build.VERSION.SDK_INT < 21) {
						videoLayer.setRotate(360 - vb.rotateAngle);
					}
					float layRatio=(float)videoLayer.layerWidth/videoLayer.layerHeight;
					float padRatio=(float)videoLayer.padWidth/videoLayer.padHeight;
					// Stretches the clip to the pad only when aspect ratios differ by at most
					// 0.35; 1280x720 in a 1920x1080 pad is scaled, while 720x1280 (0.5625 against
					// 1.778) is logged and left at its own size.
					if(TimeUtil.absFloat(layRatio-padRatio)<=0.35){
					    videoLayer.setScaledValue(videoLayer.padWidth, videoLayer.padHeight);
					}else{
	                    LSOLog.e("layRatio: "+layRatio+" padRatio:"+padRatio);
	                }
					drawFrames();
				}
			}
			if (bitmapLayer != null) {
				bitmapLayer.release();
				bitmapLayer = null;
			}
			if(backgroundLayer!=null){
			    backgroundLayer.release();
			    backgroundLayer = null;
			}
			LayerShader.shutdown();

			long endtime = 0;
			if (yuvEncoder != null) {
				endtime = yuvEncoder.getEndTimeUs();
				if (endtime > 0) {
					loopOffsetUs = endtime;
				}
			}
			if (yuvEncoder != null) {
				yuvEncoder.release();
				yuvEncoder = null;
			}
			// On cancel the audio is dropped; otherwise the encoded video and the audio pad's
			// output are muxed into outputPath and the audio file is deleted.
			if (audioTrack != null) {
				if (cancelled) {
					audioTrack.release();
					audioTrack = null;
				} else {
					String tempOutPath = audioTrack.getOutputPath();
					muxMappedAudioVideo(tempAudioPath, tempOutPath, outputPath);
					FileUtils.deleteFile(tempOutPath);
				}
			}
			if (audioTrack != null) {
				audioTrack.release();
				audioTrack = null;
			}

			running = false;
			super.release();
			// The finish callback fires only for runs that were not cancelled.
			if (cancelled == false) {
				notifyRecordFinished();
			}
			cancelled = false;
			signal();
		} catch (Exception e) {
			LSOLog.e("DrawPadConcatVideoRunnable run is error!!!" + e);
			LayerShader.shutdown();
			try {
				if (yuvEncoder != null) {
					yuvEncoder.release();
					yuvEncoder = null;
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			super.release();
			running = false;
			e.printStackTrace();
			encoderReady = false;
			notifyError(1200);
			signal();
		}
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Loops until the decoder reports the clip done or running is cleared, and drains the encoder
     * on every path so its output keeps moving.
     */
    private void drawFrames() {
        boolean getFrame = false;
        long startPts = 0, intVideoPts = 0;
        while (!videoLayer.updateDecodeState() && running) {

            // Spins without sleeping until the layer reports its size.
            while (videoLayer.isSizeUnset()) {
            }
            if (firstFrameReady == false) {
                intVideoPts = videoLayer.ensureIoSize();
                if (intVideoPts >= 0) {
                    firstFrameReady = true;
                    startPts = intVideoPts;
                }
            }
            if (firstFrameReady) {
            	if (videoLayer != null) {
					getFrame = videoLayer.canDraw();
				} else {
					getFrame = false;
				}

				if (getFrame) {
					videoLayer.onAttached();
					pollEncoder();
					// With loopOffsetUs 5,000,000 and pts 40,000 the frame is stamped 5,040,000.
					long usetime = loopOffsetUs + intVideoPts;
					videoLayer.setCurrentTimeUs(usetime);
					notifyProgress(usetime);

					// When the check fails an error is reported and no layers are drawn, but the
					// frame is still encoded.
					if (!LayerShader.isLayerValid(bgRed, bgGreen, bgBlue, bgAlpha, 2)) {
						notifyError(1204);
					} else {
						// Layers are drawn back to front: background, clip, then top bitmap.
						synchronized (this) {

							if (backgroundLayer != null) {
								backgroundLayer.applyAnimations();
								backgroundLayer.drawContent();
							}
							
							if (yuvEncoder != null) {
								videoLayer.applyAnimations();
								videoLayer.drawContent();
							}
						
							if (bitmapLayer != null) {
								bitmapLayer.applyAnimations();
								bitmapLayer.drawContent();
							}
							
						}
						LayerShader.flushLayers();
					}
					frameCount += 1;
					// A result of -1 undoes the frame count.
					if (yuvEncoder.encodeFrame(usetime) == -1) {
						frameCount -= 1;
					}
					firstFrameReady = false;
				}else{
				    pollEncoder();
				}
			}else{
			    pollEncoder();
			}
        }
        
		// startPts is overwritten on every pts read, so it holds the clip's last pts; with
		// 3,960,000 the offset grows by 3,990,000, leaving a 30 ms gap before the next clip.
		if (startPts > 0) {
			loopOffsetUs += startPts + 30 * 1000;
		}

    }

    /**
     * -2 from the drain reports an error and stops drawing; a non-negative pts counts one encoded
     * frame.
     */
    private void pollEncoder() {
        long ptsUSec = 0;
        if ((ptsUSec = yuvEncoder.drainEncoder()) == -2) {
            notifyError(1203);
            running = false;
        }
        if (ptsUSec >= 0) {
            encodedCount += 1;
        }
    }

    /**
     * Builds ffmpeg-style arguments that stream-copy without re-encoding, using the first input's
     * audio and the second input's video, and overwrite outPath. Because run passes the encoded
     * video as audioPath and the audio pad output as videoPath, the video comes from the encoder
     * and the audio from the audio pad.
     */
    private static int muxMappedAudioVideo(String audioPath, String videoPath, String outPath) {
        List<String> command = new ArrayList<String>();
        command.add("-i");
        command.add(videoPath);
        command.add("-i");
        command.add(audioPath);
        command.add("-map");
        command.add("0:a");
        command.add("-map");
        command.add("1:v");
        command.add("-acodec");
        command.add("copy");
        command.add("-vcodec");
        command.add("copy");

        command.add("-absf");
        // aac_adtstoasc rewrites ADTS AAC headers so the copied audio fits an MP4 container.
        command.add("aac_adtstoasc");
        command.add("-y");
        command.add(outPath);

        String[] cmds = new String[command.size()];
        for (int i = 0; i < command.size(); i++) {
            cmds[i] = command.get(i);
        }

        int ret = -1;
        BoxVideoEditor editor = new BoxVideoEditor();
        // run ignores the editor's return value.
        ret = editor.executeVideoEditor(cmds);
        return ret;
    }






}
