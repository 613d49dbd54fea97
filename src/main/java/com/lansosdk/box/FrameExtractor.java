/*
 * Decodes video frames on its own thread and queues them, after optional rotation, crop and
 * scaling, for a consumer that polls them. startPreview() launches run() and blocks up to two
 * seconds until the first frame is queued. decodeLoop() then keeps about five packets buffered and
 * pushes a final packet with no data once the decoder reports end of file. nextFrame() takes
 * packets under queueLock and polls in 1 ms steps while decoding runs. setSliceRange is refused
 * once running, and the work buffers take their sizes from the first frame. setPreviewFrames
 * additionally feeds evenly spaced frames to a FrameBitmapWorker, whose bitmaps getPreviewBitmap()
 * returns.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * images stream helper class.
 */
public final class FrameExtractor implements Runnable {

	/**
	 * Filled by the decode thread and drained by nextFrame(); offers and polls are made under
	 * queueLock.
	 */
	private Queue<EncodedPacket> frameQueue;
	private Object queueLock = new Object();

	private final Object waitLock = new Object();
	/**
	 * Handshake flag for waitForReady(): the decode thread sets it after the first frame is queued
	 * and again when a cancelled loop ends.
	 */
	private volatile boolean ready = false;

	private AtomicBoolean running = new AtomicBoolean(false);
	private boolean endOfStream;
	private boolean cancelled;

	private ThreadedDecoder decoder;

	// output data info
	private MediaSource mediaInfo;
	private int width;
	private int height;

	// raw frame buffer
	private byte[] rawFrame = null;
	private byte[] rotatedFrame = null;
	private byte[] cropFrame = null;
	private byte[] orientedFrame = null;
	private byte[] outputFrame = null;
	private byte[] scaledFrame = null;

	// crop
	private int cropX = 0;
	private int cropY = 0;
	private int cropWidth;
	private int cropHeight;

	/**
	 * When true, frames are turned by rotateAngle before cropping, and preview bitmaps are then
	 * configured with angle 0.
	 */
	public boolean autoRotate = true;
	private float rotateAngle = 0; // 如果是自动旋转的话, 旋转角度为 ; 0/90/180/270

	/**
	 * -1 means no scaling; setOutputSize only stores a pair in which both values are positive.
	 */
	private int outWidth = -1;
	private int outHeight = -1;

	// preview frames
	private int previewCount = 0;
	private long previewInterval = 0;
	private long durationUs;
	private long frameIntervalUs;
	private long previewTaken = 0;
	private byte[] previewBuffer;
	private FrameBitmapWorker previewGrabber;
	private float previewScale = 1.0f;

	/** last decoded packet's timestamp */
	private long lastTimestamp = 0;

	private boolean finished;

	/**
	 * 构造函数
	 * @param inputInfo  视频信息
	 * @throws IOException 输入为空时
	 */
	public FrameExtractor(MediaSource inputInfo) throws IOException {

		if (inputInfo == null) {
			throw new IOException("input error 40081");
		}
		mediaInfo = inputInfo;

		width = mediaInfo.vWidth;
		height = mediaInfo.vHeight;

		frameQueue = new LinkedList<EncodedPacket>();

		endOfStream = false;

		running.set(false);

		this.rotateAngle = mediaInfo.vRotateAngle;

		// vDuration is multiplied by one million; previewInterval is derived from this value.
		this.durationUs = (long) (mediaInfo.vDuration * 1000000);
		decoder = new ThreadedDecoder(mediaInfo);
	}

	public final void setCropRect(int x, int y, int w, int h) {
		// Crop coordinates refer to the frame after auto-rotation, because enqueueFrame crops the
		// rotated image; cropping runs only when both width and height are positive.
		cropX = TimeUtil.alignEven(x);
		cropY = TimeUtil.alignEven(y);
		cropWidth = TimeUtil.alignEven(w);
		cropHeight = TimeUtil.alignEven(h);
	}

	public final void setOutputSize(int w, int h) {
		if (w > 0 && h > 0) {
			outWidth = w;
			outHeight = h;
		}
	}

	public final void setSliceRange(long start, long end) {
		// The range goes straight to the decoder and is accepted only before the decode thread has
		// set running.
		if (!running.get())
			decoder.setRange(start, end);
		else
			LSOLog.e("error  slice is running...:");
	}

	/**
	 * Optional, grab some frames used for preview into bitmaps
	 */
	public final void setPreviewFrames(int count, float scale) {
		if (count > 0) {
			previewCount = count;
			// Example: 10 s of video and count 5 give previewInterval 2,000,000 us; at 25 fps
			// frameIntervalUs is 40,000 us, so the grabs aim at 0, 2, 4, 6 and 8 s.
			previewInterval = durationUs / previewCount;
			frameIntervalUs = (long) (1000000f / mediaInfo.vFrameRate);
			previewTaken = 0;
			previewScale = scale;
		}
	}

	public final Bitmap getPreviewBitmap() {
		if (previewGrabber != null) {
			return previewGrabber.pollBitmap();
		} else {
			return null;
		}
	}
	
	public final boolean startPreview(){
		if (!running.get()) {			
			new Thread(this).start();
			// Blocks until decodeLoop signals the first queued frame or two seconds pass; the
			// return value tells whether the decode thread is still running.
			waitForReady();
		}else{
			LSOLog.e("startPreview framePool error. is Decodering ...");
		}
		return running.get();
	}

	/**
	 * check if there are decoded frames.
	 */
	public final boolean hasFrames() {
		if(frameQueue.size()>0){
			return true;
		}else{
			return false;
		}
	}

	public final EncodedPacket nextFrame() {
		EncodedPacket packet;
		synchronized (queueLock) {
			// Fast path: a queued packet is returned at once, and its keyFrame flag is copied into
			// endOfStream and finished.
			if (frameQueue.size() > 0) {
				packet = frameQueue.poll();
				endOfStream = packet.keyFrame;
				finished = packet.keyFrame;
				return packet;
			}
		}

		if (running.get()) {
			// wait for incoming frames
			while (running.get() && frameQueue.size() == 0) {
				TimeUtil.sleepMillis(1);
			}
		}

		synchronized (queueLock) {
			// Still null when decoding ended with an empty queue, and the caller then gets null.
			packet = frameQueue.poll();
			if (packet != null) {
				endOfStream = packet.keyFrame;
				finished = packet.keyFrame;
			}
		}
		return packet;
	}

	@Override
	public final void run() {
		try {
			decodeLoop();
		} catch (Exception e) {
			// A decode failure ends the thread with running cleared, so a nextFrame() that is
			// polling stops waiting.
			e.printStackTrace();
			running.set(false);
		}
	}

	private void decodeLoop() throws Exception {

		frameQueue.clear();

		finished = false;

		running.set(true);
		endOfStream = false;

		// One frame in this 4:2:0 layout takes width * height * 3 / 2 bytes; for example,
		// 1920x1080 needs 3,110,400.
		rawFrame = TimeUtil.allocBytes(width * height * 3 / 2);
		
		long pts;
		decoder.startDecoding();
		// The first frame is queued even if the read fails, with its timestamp forced to 0, so
		// startPreview() is woken either way.
		if ((pts = decoder.readFrame(rawFrame)) < 0)
			pts =0;
			
		enqueueFrame(pts, rawFrame, false);
		synchronized (waitLock) {
			ready = true;
			waitLock.notify();// 通知图片提取器 可以调用了.
		}

		while (running.get()) {
			// A result of -1 together with decoder EOF ends the loop and queues an end packet with
			// no buffer. Other negative results are skipped, and so is a frame whose timestamp
			// equals the previous one.
			if ((pts = decoder.readFrame(rawFrame)) == -1 && decoder.isEof()) {
				running.set(false);
				endOfStream = true;
				enqueueFrame(pts, null, true);
			} else if (pts >= 0 && pts != lastTimestamp) {
				lastTimestamp = pts;
				enqueueFrame(pts, rawFrame, false);
			}
			// Back-pressure: while five or more packets are waiting, the loop sleeps 5 ms at a
			// time, so the consumer's pace limits decoding.
			while (frameQueue.size() >= 5 && running.get()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		if (decoder != null) {
			decoder.stop();
			decoder = null;
		}

		running.set(false);
		if (previewGrabber != null) {
			previewGrabber.stop();
		}
		// stop() waits on waitLock, so a cancelled loop signals it here after the decoder and
		// preview worker are stopped.
		if (cancelled) {
			synchronized (waitLock) {
				ready = true;
				waitLock.notify();
			}
			return;
		}
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void stop() {
		// Clearing running ends decodeLoop; the call then blocks up to two seconds for the loop's
		// signal before dropping the buffers and the queue.
		frameQueue.clear();
		if (running.get()) {
			cancelled = true;
			running.set(false);
			waitForReady();
		}

		rawFrame = null;
		cropFrame = null;
		orientedFrame = null;
		endOfStream = true;
		frameQueue = null;
	}

	public final void releasePreview() {
		if (previewGrabber != null) {
			previewGrabber.abort();
			previewGrabber = null;
		}		
	}

	/**
	 * 转换yuv数据
	 */
	private void enqueueFrame(long timestamp, byte[] buf, boolean bend) {

		EncodedPacket packet;

		if (buf != null) {
			int fw = width;
			int fh = height;
			int ow = fw;
			int oh = fh;
			byte[] tempBuf = buf;
			int angle = (int) rotateAngle;

			boolean scaled = false;

			// Every transform works on the converted copy, so the input goes once through
			// convertNv12ToI420 into rotatedFrame, and scaled marks that the reverse conversion
			// runs at the end.
			if (autoRotate || (cropHeight > 0 && cropWidth > 0) || (outHeight > 0 && outWidth > 0)) {
				if (rotatedFrame == null) {
					rotatedFrame = new byte[fw * fh * 3 / 2];
				}
				AexJsonLoader.convertNv12ToI420(tempBuf, fw, rotatedFrame, fw, fw, fh);
				tempBuf = rotatedFrame;
				scaled = true;
			}

			// rotate frame
			if (autoRotate) {
				if (orientedFrame == null) {
					orientedFrame = new byte[fw * fh * 3 / 2];
				}

				// Only 90, 180 and 270 rotate. For 90 and 270, width and height swap, e.g.
				// 1920x1080 becomes 1080x1920; any other angle leaves the frame as it is.
				if (rotateAngle == 90) {
					AexJsonLoader.rotate90(tempBuf, orientedFrame, fw, fh);
					ow = height;
					oh = fw;
					tempBuf = orientedFrame;
				} else if (rotateAngle == 180) {
					AexJsonLoader.rotate180(tempBuf, orientedFrame, fw, fh);
					ow = fw;
					oh = fh;
					tempBuf = orientedFrame;
				} else if (rotateAngle == 270) {
					AexJsonLoader.rotate270(tempBuf, orientedFrame, fw, fh);
					ow = height;
					oh = fw;
					tempBuf = orientedFrame;
				}
				// 画面已旋转, 预览图不再旋转
				angle = 0;
				fw = ow;
				fh = oh;
			}

			// crop frame to target size
			if (cropHeight > 0 && cropWidth > 0) {
				// Each work buffer is allocated on first use from that frame's sizes and reused
				// for every later frame.
				if (cropFrame == null) {
					cropFrame = new byte[cropWidth * cropHeight * 3 / 2];
				}
				AexJsonLoader.crop(tempBuf, cropFrame, fw, fh, cropX, cropY, cropWidth, cropHeight);
				fw = cropWidth;
				fh = cropHeight;
				tempBuf = cropFrame;
			}

			// resize frame if required
			if (outHeight > 0 && outWidth > 0) {
				if (outputFrame == null) {
					outputFrame = new byte[outHeight * outWidth * 3 / 2];
				}
				AexJsonLoader.scale(tempBuf, outputFrame, fw, fh, outWidth, outHeight);
				fw = outWidth;
				fh = outHeight;
				tempBuf = outputFrame;
			}

			try {
				// output frame (copy)
				if (scaled == true) {
					if (scaledFrame == null) {
						scaledFrame = new byte[fw * fh * 3 / 2];
					}
					AexJsonLoader.convertI420ToNv12(tempBuf, fw, scaledFrame, fw, fw, fh);
					tempBuf = scaledFrame;
				}

				packet = new EncodedPacket(timestamp, tempBuf, fw, fh, bend);

				// pack bitmap and save to queue
				if (previewCount > 0 && previewTaken < previewCount) {
					// A frame fills preview slot previewTaken when it lies within one frame
					// interval of previewTaken * previewInterval; slot 0 takes the first frame
					// seen. Example: slot 1 targets 2,000,000 us and accepts a frame at 1,980,000
					// us, since 20,000 < 40,000.
					long ptsDiff = previewTaken * previewInterval;
					if (ptsDiff == 0 || TimeUtil.absLong(ptsDiff - timestamp) < frameIntervalUs) {
						if (previewBuffer == null) {
							previewBuffer = new byte[fw * fh << 2];
						}
						if (previewGrabber == null) {
							// Created once from the first grabbed frame's size, with bitmaps
							// scaled by previewScale; for example, 1080x1920 at 0.25 gives
							// 270x480.
							previewGrabber = new FrameBitmapWorker(fw, fh);
							previewGrabber.configure(angle, (int) (fw * previewScale), (int) (fh * previewScale));
							previewGrabber.start();
						}

						if (previewGrabber != null) {
							previewGrabber.enqueueFrame(tempBuf);
						}
						previewTaken++;
					}
				}

				synchronized (queueLock) {
					frameQueue.offer(packet);
				}

			} catch (OutOfMemoryError om) {
				om.printStackTrace();
				LSOLog.e("framePool get memory error. ingore this frame.");
				return;
			}
		} else {// empty frame
			// The end packet carries no data and the source size.
			packet = new EncodedPacket(timestamp, null, width, height, bend);
			synchronized (queueLock) {
				frameQueue.offer(packet);				
			}
		}
	}

	/**
	 * Clears ready and waits on waitLock for up to 2000 ms; the result tells whether a signal set
	 * ready within that time.
	 */
	private boolean waitForReady() {
		synchronized (waitLock) {
			ready = false;
			try {
				waitLock.wait(2000);
			} catch (InterruptedException e) {
				LSOLog.e("wait startPreview time out .... wait(2000)");
			}
		}
		return ready;
	}

}
