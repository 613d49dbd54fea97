/*
 * Gaussian blur pass along one axis, horizontal or vertical as chosen at construction. setLevel
 * rebuilds the vertex and fragment shader source for the new level and raises the changed flag.
 * The new source can then be read through getFirstKey and getSecondKey, and the flag is reset with
 * clearChanged.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 模糊滤镜
 *
 */
public final class BlurFilter extends LanSongFilter {
	private float level;
	private boolean vertical=false;  //是否是垂直方向.
	/**
	 * Holds the current vertex shader source; secondKey holds the fragment shader source.
	 */
	private String firstKey = null;
	private String secondKey = null;
	private boolean dirty=false;
	private AtomicBoolean changed = new AtomicBoolean(false);
	public BlurFilter(boolean isVertical) {
		//默认设置为8 和 16的高斯
		super(TimeUtil.buildGaussianVertexShader(16L, 8.0f), 
				TimeUtil.buildGaussianFragmentShader(16, 8.0f));
		
		firstKey = TimeUtil.buildGaussianVertexShader(16L, 8.0f);
		secondKey = TimeUtil.buildGaussianFragmentShader(16, 8.0f);
		level = 8.0f;
		this.vertical=isVertical;
	}
	@Override
	public final void onOutputSizeChanged(int width,int height){
		super.onOutputSizeChanged(width, height);
		
		int texelWidthLocation = GlUtils.glGetUniformLocation(getProgram(), "texelWidthOffset");
		int texelHeightLocation= GlUtils.glGetUniformLocation(getProgram(), "texelHeightOffset");
		
		 if (!vertical) {
			 // Steps one texel across and none vertically, e.g. 1/720 ≈ 0.00139 for a
			 // 720-pixel-wide output.
			 setFloat(texelWidthLocation, 1.0f / mOutputWidth);
			 setFloat(texelHeightLocation, 0.0f);
        } else {
        	 setFloat(texelWidthLocation, 0.0f);
        	 setFloat(texelHeightLocation, 1.0f / mOutputHeight);
        }
	}
	
	/**
	 * 设置模糊的级别
	 * 
	 * @param level
	 */
	public final void setLevel(float level) {
		synchronized (this) {
			// The level is rounded before comparing, so 7.6 becomes 8, matches the default and
			// changes nothing.
			int intLevel = Math.round(level);
			if (intLevel != this.level) {
				String vertextSource      = null;
				String fragmentTextSource = null;
				this.level = intLevel;

				long kernelSize = TimeUtil.blurKernelSize(this.level);

				vertextSource = TimeUtil.buildGaussianVertexShader(kernelSize,this.level);
				// A null result keeps the previous vertex source; the same holds for the fragment
				// source below.
				if (vertextSource != null) {
					this.firstKey = vertextSource;
				}
				fragmentTextSource = TimeUtil.buildGaussianFragmentShader((int)kernelSize,this.level);
				if(fragmentTextSource!=null){
					this.secondKey = fragmentTextSource;
				}
				// The AtomicBoolean lets isChanged and clearChanged run without taking the lock
				// that guards the shader strings.
				changed.set(true);	
			}
		}
	}
	protected final boolean isChanged() {
		return changed.get();
	}

	protected final void clearChanged() {
		changed.set(false);
	}

	protected final synchronized String getFirstKey() {
		return this.firstKey;
	}

	protected final synchronized String getSecondKey() {
		return this.secondKey;
	}
}
