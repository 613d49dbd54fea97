package com.lansosdk.box;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Works out a view size that keeps the video's aspect ratio within the measure specs; read the
 * result with getMeasuredWidth and getMeasuredHeight.
 */
public final class ViewSizeMeasurer {

	private int offset = 0;

	private int videoWidth;
	private int videoHeight;
	private int sarNum;
	private int sarDen;
	private int rotation;

	private int measuredWidth;
	private int measuredHeight;

	private WeakReference<View> viewRef;

	public ViewSizeMeasurer(View view) {

		viewRef = new WeakReference<View>(view);
	}

	public final void setVideoSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;
	}

	public final void resetAspectRatio() {
		sarNum = 1;
		sarDen = 1;
	}

	public final void resetRotation() {
		rotation = 0;
	}

	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.getDefaultSize(videoWidth, widthMeasureSpec);
		int height = View.getDefaultSize(videoHeight, heightMeasureSpec);

		// Until a video size is known, the default sizes are kept as they are.
		if (videoWidth > 0 && videoHeight > 0) {

			int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
			int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
			int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
			int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);

			if (widthSpecMode == View.MeasureSpec.AT_MOST
					&& heightSpecMode == View.MeasureSpec.AT_MOST) {
				// Both dimensions are bounded, so the video is fitted inside. Spec 1080x1920 with
				// 1920x1080 video: 1.78 > 0.56, giving width 1080 and height 607.
				float specAspectRatio = (float) widthSpecSize
						/ (float) heightSpecSize;
				float displayAspectRatio = (float) videoWidth
						/ (float) videoHeight;
				// sarNum and sarDen start at 0 and are set only by resetAspectRatio, so the sample
				// aspect ratio is ignored until then.
				if (sarNum > 0 && sarDen > 0) {
					displayAspectRatio = displayAspectRatio * sarNum / sarDen;
				}

				final boolean shouldBeWider = displayAspectRatio > specAspectRatio;

				if (shouldBeWider) {
					// too wide, fix width
					width = widthSpecSize;
					height = (int) (width / displayAspectRatio);
				} else {
					// too high, fix height
					height = heightSpecSize;
					width = (int) (height * displayAspectRatio);
				}
			} else if (widthSpecMode == View.MeasureSpec.EXACTLY
					&& heightSpecMode == View.MeasureSpec.EXACTLY) {
				// the size is fixed
				width = widthSpecSize;
				height = heightSpecSize;

				// for compatibility, we adjust size based on aspect ratio
				if (videoWidth * height < width * videoHeight) {
					width = height * videoWidth / videoHeight;
				} else if (videoWidth * height > width * videoHeight) {
					height = width * videoHeight / videoWidth;
				}
			} else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
				// only the width is fixed, adjust the height to match aspect
				// ratio if possible
				width = widthSpecSize;
				// Integer division truncates, so the height can be up to one pixel short.
				height = width * videoHeight / videoWidth;
				if (heightSpecMode == View.MeasureSpec.AT_MOST
						&& height > heightSpecSize) {
					// couldn't match aspect ratio within the constraints
					height = heightSpecSize;
				}
			} else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
				// only the height is fixed, adjust the width to match aspect
				// ratio if possible
				height = heightSpecSize;
				width = height * videoWidth / videoHeight;
				if (widthSpecMode == View.MeasureSpec.AT_MOST
						&& width > widthSpecSize) {
					// couldn't match aspect ratio within the constraints
					width = widthSpecSize;
				}
			} else {
				// neither the width nor the height are fixed, try to use actual
				// video size
				width = videoWidth;
				height = videoHeight;
				// The height limit is applied before the width limit, so the result fits both
				// bounds.
				if (heightSpecMode == View.MeasureSpec.AT_MOST
						&& height > heightSpecSize) {
					height = heightSpecSize;
					width = height * videoWidth / videoHeight;
				}
				if (widthSpecMode == View.MeasureSpec.AT_MOST
						&& width > widthSpecSize) {
					width = widthSpecSize;
					height = width * videoHeight / videoWidth;
				}
			}
		}

		measuredWidth = width;
		measuredHeight = height;
	}

	public final int getMeasuredWidth() {
		return measuredWidth;
	}

	public final int getMeasuredHeight() {
		return measuredHeight;
	}

	public final void resetOffset() {
		offset = 0;
	}
}
