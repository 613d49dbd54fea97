/*
 * Applies a chain of filters to a layer's texture during this animation's time window, and each
 * frame tells a listener how far through the window it is (0 to 1) so the filter parameters can be
 * adjusted. On the first in-range draw it builds one offscreen renderer per filter, or two for the
 * blur types, sized from the frame or else the texture. applyFilters feeds each renderer's output
 * texture into the next. releaseResources frees the renderers, and the next draw builds them
 * again.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongBlurFilter;
import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongGaussianBlurFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * 调整型动画, 在指定时长内对画面执行所设置的滤镜, 并通过监听回调当前进度.
 * <p>
 * 但需要注意各个滤镜之间的顺序,他们会依次执行..
 */
public class LSOAdjustAnimation extends LSOAnimationOld {
	/**
	 * The order of this list is the order in which the filters are drawn.
	 */
	private List<LanSongFilter> filters;
	// 利用这些渲染器来依次渲染滤镜
	private ArrayList<OffscreenFilterRenderer> filterStages;

	/**
	 * Output of the last stage, or the input texture itself when there are no stages.
	 */
	private int outputTexture;

	private OnLanSongSDKAdjustAnimationListener adjustListener;
	// 帧的宽高, 为0时使用纹理的宽高.
	private int frameWidth;
	private int frameHeight;
	// 纹理的宽高.
	private int textureWidth;
	private int textureHeight;
	/**
	 * Latches true once the last 40 ms of the window is reached, and is reset when a frame falls
	 * outside the window.
	 */
	private boolean done = false;


	public LSOAdjustAnimation(long duration) {
		this.durationUs = duration;
		filters = new ArrayList<LanSongFilter>();
	}


	public LSOAdjustAnimation(LanSongFilter filter, long duration) {
		if (filter != null) {
			this.durationUs = duration;
			filters = new ArrayList<LanSongFilter>();
			filters.add(filter);
		}
	}

	public LSOAdjustAnimation(List<LanSongFilter> flter, long duration) {
		this.durationUs = duration;
		this.filters = flter;
	}

	public void setFilters(List<LanSongFilter> flter) {
		if (flter != null) {
			// Replacing the list after the first draw does not rebuild the renderers until
			// releaseResources clears them.
			this.filters = flter;
		}
	}

	public void setFilter(LanSongFilter flter) {
		if (flter != null) {
			if (this.filters == null) {
				this.filters = new ArrayList<LanSongFilter>();
			}
			this.filters.add(flter);
		}
	}

	/*
	 * 设置帧和纹理的宽高.
	 */
	@Override
	protected final void setFrameInfo(int frameW, int frameH, int textureW, int textureH) {
		frameWidth = frameW;
		frameHeight = frameH;
		textureWidth = textureW;
		textureHeight = textureH;
	}

	public void setOnLanSongSDKAdjustAnimationListener(OnLanSongSDKAdjustAnimationListener listener) {
		this.adjustListener = listener;
	}

	/**
	 * 循环应用各个滤镜
	 */
	private void applyFilters(int inputTexture) {
		// An input of -1 leaves outputTexture holding its previous value.
		if (inputTexture != -1) {
			outputTexture = inputTexture;
			if (filterStages != null && filterStages.size() > 0) {
				for (int i = 0; i < filterStages.size(); i++) {
					OffscreenFilterRenderer r = filterStages.get(i);
					// Each stage reads the previous stage's texture, so filters compound in list
					// order.
					r.drawFrame(outputTexture);
					outputTexture = r.getTextureId();
				}
			}
		}

	}

	@Override
	public int draw(int tex, Layer layer, long timeUs) {
		// Outside the window the frame passes through unchanged.
		if (!isInTimeRange(timeUs)) {
			done = false;
			return tex;
		}
		// 初始化各个滤镜
		if (filterStages == null) {
			releaseResources();
			filterStages = new ArrayList<OffscreenFilterRenderer>();

			for (LanSongFilter filter : filters) {
				// Both blur types are split into two passes, each with its own renderer.
				if (filter instanceof LanSongGaussianBlurFilter) { // 高斯模糊的需要拆成两个渲染器.
					LanSongGaussianBlurFilter blur = (LanSongGaussianBlurFilter) filter;
					if (filterStages != null && blur != null) {
						OffscreenFilterRenderer of1;
						OffscreenFilterRenderer of2;
						initFrameSize();
						of1 = new OffscreenFilterRenderer(frameWidth, frameHeight, textureWidth, textureHeight);
						of1.setFilter(blur.getBlurBody1());
						of2 = new OffscreenFilterRenderer(frameWidth, frameHeight, textureWidth, textureHeight);
						of2.setFilter(blur.getBlurBody2());
						filterStages.add(of1);
						filterStages.add(of2);
					}

				} else if (filter instanceof LanSongBlurFilter) { // 模糊的也需要拆成两个渲染器.
					LanSongBlurFilter blur = (LanSongBlurFilter) filter;
					if (filterStages != null && blur != null) {
						OffscreenFilterRenderer of1;
						OffscreenFilterRenderer of2;
						initFrameSize();
						of1 = new OffscreenFilterRenderer(frameWidth, frameHeight, textureWidth, textureHeight);
						of1.setFilter(blur.getBlurBody1());
						of2 = new OffscreenFilterRenderer(frameWidth, frameHeight, textureWidth, textureHeight);
						of2.setFilter(blur.getBlurBody2());
						filterStages.add(of1);
						filterStages.add(of2);
					}

				} else {
					OffscreenFilterRenderer of;
					initFrameSize();
					of = new OffscreenFilterRenderer(frameWidth, frameHeight, textureWidth, textureHeight);
					of.setFilter(filter);
					filterStages.add(of);
				}
			}
		}

		// 计算百分比
		float percent = 1.0f;

		// With start 1,000,000 and duration 2,000,000, a time of 2,000,000 gives 0.5; from
		// 2,960,000 on, percent is 1 and done latches for the rest of the window.
		if (!done && (timeUs <= (this.startTimeUs + durationUs - 40000))) {
			long curr = timeUs - this.startTimeUs;
			// 防止百分比超过1
			percent = (float) (curr) / durationUs;
			if (percent > 1) {
				percent = 1;
			}
		} else {
			done = true;
		}

		// 通知当前进度
		if (this.adjustListener != null) {
			// The listener is called on every in-range frame, including with 1.0 after done has
			// latched.
			this.adjustListener.onAdjustAnimation(this.filters, percent);
		} else {
			LSOLog.e("LSOAdjustAnimation is not OnLanSongSDKAdjustAnimationListener. MUST SET!!!");
		}
		applyFilters(tex);
		return outputTexture;
	}


	/**
	 * 如果frameWidth,frameHeight 为0， 则使用纹理的宽高做为帧的宽高.用于规整后生成渲染器
	 */
	private void initFrameSize() {
		// With a frame size of 0x720 and a 1280x720 texture, both values become 1280x720.
		if (frameWidth == 0 || frameHeight == 0) {
			frameWidth = textureWidth;
			frameHeight = textureHeight;
		}
	}

	@Override
	protected final void releaseResources() {
		if (filterStages != null && filterStages.size() > 0) {
			for (OffscreenFilterRenderer stage : filterStages) {
				stage.release();
			}
			filterStages.clear();
			filterStages = null;
		}
	}
}
