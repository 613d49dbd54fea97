/*
 * Scales, crops and time-trims one video on its own thread. Each kept frame is decoded into a GL
 * texture, redrawn by a pass-through external-texture shader into the encoder's input surface, and
 * encoded to a new file. The constructor probes the source and sets the default output size, and
 * the setters must be called before start() because run() reads their fields once. Progress and
 * completion go out as messages through a handler bound to the creating thread's looper, and
 * release() stops the loop and then blocks until run() calls signalFinished().
 */
package com.lansosdk.box;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class ScaleExecute extends Thread {
	/**
	 * Monitor shared by release() and signalFinished(); finished is set and waited on only while
	 * holding it.
	 */
	private final Object lock = new Object();

	/**
	 * 进度监听
	 */
	public onScaleProgressListener mProgressListener = null;
	public onScaleCompletedListener mCompletedListener = null;
	/**
	 * When this is null, no progress or completion messages are sent.
	 */
	private ScaleHandler handler;

	private String inputPath = null;
	private String outputPath;
	private MediaSource mediaInfo;

	/**
	 * 参数
	 */
	private int scaleWidth = -1;
	private int scaleHeight = -1;
	private int bitRate = -1;
	private int frameRate = 25;
	private boolean modifyAngle = false;

	/**
	 * crop参数
	 */
	private float cropLeft = 0.0f;
	private float cropRight = 1.0f;
	private float cropTop = 0.0f;
	private float cropBottom = 1.0f;

	/**
	 * cut参数
	 */
	private long cutStart = -1;
	private long cutEnd = 0;

	/**
	 * 是否正在运行
	 */
	private boolean running = false;

	/**
	 * 是否已处理完成
	 */
	private volatile boolean finished = false;

	/**
	 * 初始化
	 * @param context  Context上下文
	 * @param videoPath 视频的绝对路径
	 */
	public ScaleExecute(Context context, String videoPath) {
		inputPath = videoPath;
		ScaleExecute parent = this;
		Looper myLooper;
		// The handler uses the constructing thread's looper if it has one, otherwise the main
		// looper.
		if ((myLooper = Looper.myLooper()) != null) {
			handler = new ScaleHandler(this, parent, myLooper);
		} else if ((myLooper = Looper.getMainLooper()) != null) {
			handler = new ScaleHandler(this, parent, myLooper);
		} else {
			handler = null;
		}

		// The source is probed on the caller's thread, and the output size defaults to the display
		// size, e.g. 1920x1080 with rotation 90 gives 1080x1920.
		mediaInfo = new MediaSource(inputPath, false);
		mediaInfo.prepare();
		scaleWidth = mediaInfo.vWidth;
		scaleHeight = mediaInfo.vHeight;

		if (mediaInfo.vRotateAngle == 90 || mediaInfo.vRotateAngle == 270) {
			scaleWidth = mediaInfo.vHeight;
			scaleHeight = mediaInfo.vWidth;
		}
	}

	/**
	 * 设置输出路径.
	 * @param absoluteOutputPath 绝对路径.
	 */
	public void setOutputPath(String absoluteOutputPath) {
		this.outputPath = absoluteOutputPath;
	}

	/**
	 * 设置缩放后的宽和高.
	 * 
	 * @param width  目标宽度
	 * @param height 目标高度
	 * @param bitRate 目标码率,小于等于零时,使用内部默认码率.
	 */
	public void setScaleSize(int width, int height, int bitRate) {
		scaleWidth = width;
		scaleHeight = height;
		this.bitRate = bitRate;
	}

	/**
	 * 设置裁剪的范围,参数单位是像素.
	 * 
	 * @param left 距离左边的距离
	 * @param right 右边的距离
	 * @param top  距离顶部的距离
	 * @param bottom 底部的距离.
	 */
	public void setCropCut(int left, int right, int top, int bottom) {
		// Pixels are divided by the display-oriented size, so 320 on a 1280-wide display gives
		// 0.25; no range check is made.
		float cw = mediaInfo.vWidth;
		float ch = mediaInfo.vHeight;

		if (mediaInfo.vRotateAngle == 90 || mediaInfo.vRotateAngle == 270) {
			cw = mediaInfo.vHeight;
			ch = mediaInfo.vWidth;
		}
		cropLeft = left / cw;
		cropRight = right / cw;
		cropTop = top / ch;
		cropBottom = bottom / ch;
	}

	/**
	 * 设置剪切的起始和结束时间戳.<br>
	 */
	public void setCutDuration(long startTimes, long endTimes) {
		// An invalid range is only logged, and the previous cut stays in effect.
		if (endTimes > startTimes && startTimes >= 0) {
			cutStart = startTimes;
			cutEnd = endTimes;
		} else {
			Log.e("ScaleExecute", "setCutDuration error");
		}
	}

	/**
	 * 是否快速转换
	 * @param hw  为true时启用编码器的快速模式, 并把码率设为原视频码率的5倍.
	 */
	public void setFastVideo(boolean hw) {
		// fastMode is set on the VideoEncoder class and never cleared here; this method and
		// setScaleSize both write bitRate, so the later call wins.
		if (hw) {
			VideoEncoder.fastMode = true;
			bitRate = mediaInfo.vBitRate * 5;
		}
	}

	/**
	 * 是否采用修改角度的方式
	 * 
	 * @param modify  修改角度的方式
	 */
	public void setModifyAngle(boolean modify) {
		modifyAngle = modify;
	}

	@Override
	public void run() {

		// These early returns leave running and finished false, so release() returns at once
		// without waiting.
		if (inputPath == null || outputPath == null) {
			Log.e("ScaleExecute", "mvideoPath or outputpath is null! error");
			return;
		}

		if (scaleWidth <= 0 || scaleHeight <= 0) {
			Log.e("ScaleExecute", "mScaleWidth or mScaleHeight is zero! error");
			return;
		}

		super.run();

		VideoEncoder encoder = null;
		EglWindowSurface renderer = null;
		GlFilterProgram program = null;
		SurfaceVideoDecoder decoder = null;
		try {
			// The default bitrate follows the output pixel count, e.g. 640x360 = 230400 is above
			// 320*240 but not above 640*480, giving 1,000,000.
			if (bitRate <= 0) {
				if (scaleWidth * scaleHeight <= 176 * 144) {
					bitRate = 500_000;
				} else if (scaleWidth * scaleHeight <= 320 * 240) {
					bitRate = 800_000;
				} else if (scaleWidth * scaleHeight <= 640 * 480) {
					bitRate = 1000_000;
				} else if (scaleWidth * scaleHeight <= 1280 * 720) {
					bitRate = 1800_000;
				} else {
					bitRate = 2_000_000;
				}
			}

			if (running) {
				Log.w("ScaleExecute", "Filter execute is Running....do nothing, return;");
				return;
			}

			running = true;

			/**
			 * 初始化编码器和解码器
			 */
			encoder = new VideoEncoder();
			// The source frame rate is truncated to int and replaces the default of 25.
			frameRate = (int) mediaInfo.vFrameRate;
			encoder.configure(scaleWidth, scaleHeight, bitRate, frameRate, outputPath);

			// Making the encoder-backed EGL surface current sends the GL drawing below into the
			// encoder.
			renderer = new EglWindowSurface(encoder.getInputSurface());
			renderer.makeCurrent();

			program = new GlFilterProgram();
			String fragmentExternalShader = "#extension GL_OES_EGL_image_external : require\n" + "precision mediump float;\n"
					+ "varying vec2 textureCoordinate;\n" + "uniform samplerExternalOES sTexture;\n" + "void main() {\n"
					+ "  gl_FragColor = texture2D(sTexture, textureCoordinate);\n" + "}\n";
			program.setFragmentShader(fragmentExternalShader);
			program.setCrop(cropLeft, cropRight, cropTop, cropBottom);

			// The decoder renders into the program's external texture, which the shader samples.
			decoder = new SurfaceVideoDecoder(program.getTextureId(), inputPath);
			decoder.prepare();

			// Seeking is used only for a positive start, so a start of 0 takes the start() path.
			if (cutStart > 0) {
				decoder.seekTo(cutStart);
			} else {
				decoder.start();
			}

			// With modifyAngle the output rotation is 0; otherwise the source angle is copied.
			if (modifyAngle) {
				encoder.setRotation(0);
			} else {
				encoder.setRotation((int) mediaInfo.vRotateAngle);
			}
			encoder.start();

			FrameTimer timer = new FrameTimer("ScaleExecute");

			/**
			 * 循环处理解码和编码.
			 */
			while (!decoder.isEndOfStream() && running) {
				decoder.feedInput();
				long timeUs = decoder.drainOutput();
				// A frame past cutEnd ends the loop before it is drawn.
				if (cutEnd > 0 && timeUs > cutEnd) {
					break;
				}

				// Only non-negative timestamps that timer.shouldRender accepts are drawn and
				// encoded.
				if (timeUs >= 0 && timer.shouldRender(timeUs)) {
					program.beginDraw();
					program.endDraw();

					encoder.drainEncoder(decoder.isEndOfStream());
					// The timestamp is scaled by 1000, e.g. 40000 becomes 40000000.
					renderer.setPresentationTime(timeUs * 1000);

					renderer.swapBuffers();

					if (handler != null) {
						// The 64-bit timestamp is split into high and low 32-bit halves to fit the
						// message's two int arguments.
						handler.sendMessage(handler.obtainMessage(303, (int) (timeUs >> 32), (int) timeUs));
					}
				}
			}

			// The final end-of-stream drain is skipped when release() stopped the run.
			if (running) {
				encoder.drainEncoder(true);
			}

			program.release();
			renderer.release();
			encoder.release();
			encoder.release();
			decoder.release();

			// Message 304 is posted only for a run that release() did not stop.
			if (handler != null && running) {
				Message m = handler.obtainMessage(304);
				handler.sendMessage(m);
			}

			running = false;
			// If run() throws before this line, the catch block releases what was created and
			// sets finished, so release() does not wait forever.
			signalFinished();

		} catch (Exception e) {
			e.printStackTrace();
			// A failure while releasing is only printed and does not prevent signalFinished.
			try {
				if (program != null) {
					program.release();
				}
				if (renderer != null) {
					renderer.release();
				}
				if (encoder != null) {
					encoder.release();
				}
				if (decoder != null) {
					decoder.release();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			running = false;
			signalFinished();
		}
	}

	/**
	 * 设置运行过程的进度监听
	 * @param listener  运行时进度的监听
	 */
	public void setScaleProgessListener(onScaleProgressListener listener) {
		this.mProgressListener = listener;
	}

	/**
	 * 设置运行结束的监听.
	 * @param lis 结束的监听.
	 */
	public void setScaleCompletedListener(onScaleCompletedListener lis) {
		this.mCompletedListener = lis;
	}

	/**
	 * 释放资源
	 */
	public void release() {

		// Only a running job is waited for: clearing running makes run() leave its loop, and the
		// caller then blocks until finished is set.
		if (running) {
			running = false;
			// 等待处理线程结束.
			synchronized (lock) {
				while (!finished) {
					try {
						// Interrupts are ignored, and the wait goes on until finished is true.
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
		running = false;
	}

	/**
	 * 标记完成
	 */
	private void signalFinished() {
		// Setting finished under the lock before notify means a release() that checks it under the
		// same lock cannot miss the wake-up.
		synchronized (lock) {
			finished = true;
			lock.notify();
		}
	}

	/**
	 * 把进度转发给进度监听.
	 */
	static void notifyProgress(ScaleExecute execute, long timeUs) {
		// The listener fields are public and may be null, so the call is skipped when no listener
		// is set.
		if (execute.mProgressListener != null) {
			execute.mProgressListener.onProgress(execute, timeUs);
		}
	}

	/**
	 * 通知结束监听.
	 */
	static void notifyCompleted(ScaleExecute execute) {
		if (execute.mCompletedListener != null) {
			execute.mCompletedListener.onCompleted(execute);
		}
	}

}
