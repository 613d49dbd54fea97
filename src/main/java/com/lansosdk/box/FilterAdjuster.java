/*
 * Holds a fixed chain of nine adjustment filters, each wrapped in a FilterRenderer2 and disabled
 * at first. Each setter stores a user value on a 0 to 2 scale where exactly 1.0 means unchanged.
 * Most setters map that value onto the filter's own range and then enable or disable the filter.
 * applyFilters passes a texture through every renderer in list order, each output feeding the
 * next, and release destroys the renderers.
 */
package com.lansosdk.box;

import android.content.Context;

import com.lansosdk.LanSongFilter.LanSongBrightnessFilter;
import com.lansosdk.LanSongFilter.LanSongContrastFilter;
import com.lansosdk.LanSongFilter.LanSongExposureFilter;
import com.lansosdk.LanSongFilter.LanSongHueFilter;
import com.lansosdk.LanSongFilter.LanSongSaturationFilter;
import com.lansosdk.LanSongFilter.LanSongSharpenFilter;
import com.lansosdk.LanSongFilter.LanSongVignetteFilter;
import com.lansosdk.LanSongFilter.LanSongWhiteBalanceFilter;

import java.util.ArrayList;
import java.util.List;

public final class FilterAdjuster {
	/**
	 * List order is the draw order in applyFilters: brightness, contrast, saturation, white
	 * balance, hue, exposure, sharpness, vignette, soft brightness. release sets it to null.
	 */
	List<FilterRenderer2> filterNodes=new ArrayList<FilterRenderer2>();
	
	private LanSongBrightnessFilter brightnessFilter;
	private LanSongContrastFilter contrastFilter;
	private LanSongSaturationFilter saturationFilter;
	private LanSongWhiteBalanceFilter whiteBalanceFilter;
	private LanSongHueFilter hueFilter;
	private LanSongExposureFilter exposureFilter;
	private LanSongVignetteFilter vignetteFilter;
	private LanSongBrightnessFilter softBrightnessFilter;
	private LanSongSharpenFilter sharpnessFilter;

	
	/**
	 * User-facing values on a 0 to 2 scale, where 1.0 matches a disabled filter. The getters
	 * return these stored values, not the mapped filter values.
	 */
	private float brightness=1.0f;
	private float contrast=1.0f;
	private float saturation=1.0f;
	private float temperature=1.0f;
	private float hue=1.0f;
	private float exposure=1.0f;
	private float sharpness=1.0f;
	private float vignette=1.0f;
	private float softBrightness=1.0f;
	
	public FilterAdjuster(Context context){
		brightnessFilter=new LanSongBrightnessFilter();
		contrastFilter=new LanSongContrastFilter();
		saturationFilter=new LanSongSaturationFilter();
		whiteBalanceFilter=new LanSongWhiteBalanceFilter();
		hueFilter=new LanSongHueFilter();
		exposureFilter=new LanSongExposureFilter();
		vignetteFilter=new LanSongVignetteFilter();
		softBrightnessFilter=new LanSongBrightnessFilter();
		sharpnessFilter=new LanSongSharpenFilter();
		
		// Every filter starts disabled, matching the 1.0 default of each stored value.
		brightnessFilter.disableFilter=true;
		contrastFilter.disableFilter=true;
		saturationFilter.disableFilter=true;
		whiteBalanceFilter.disableFilter=true;
		hueFilter.disableFilter=true;
		exposureFilter.disableFilter=true;
		vignetteFilter.disableFilter=true;
		softBrightnessFilter.disableFilter=true;
		sharpnessFilter.disableFilter=true;
		
		// Sharpness is added before vignette, unlike the field order, so it runs earlier in the
		// chain.
		filterNodes.add(new FilterRenderer2(context,brightnessFilter));
		filterNodes.add(new FilterRenderer2(context,contrastFilter));
		filterNodes.add(new FilterRenderer2(context,saturationFilter));
		filterNodes.add(new FilterRenderer2(context,whiteBalanceFilter));
		filterNodes.add(new FilterRenderer2(context,hueFilter));
		filterNodes.add(new FilterRenderer2(context,exposureFilter));
		filterNodes.add(new FilterRenderer2(context,sharpnessFilter));
		filterNodes.add(new FilterRenderer2(context,vignetteFilter));
		filterNodes.add(new FilterRenderer2(context,softBrightnessFilter));
	}

	
	protected final void setBrightness(float value) {
		this.brightness = value;
		
		// The comparison is exact, so only 1.0 itself disables. Values below 0 or above 2 update
		// the stored field but leave the filter as it was.
		if(value==1.0f){
			brightnessFilter.disableFilter=true;
		}else if(value<1.0f && value>=0){
			// Lower half maps 0..1 onto minValue..defaultValue. Example: with min -1 and default
			// 0, value 0.5 gives -1 + (0 - -1) * 0.5 = -0.5.
			brightnessFilter.setBrightness(brightnessFilter.minValue+ ((brightnessFilter.defaultValue-brightnessFilter.minValue) *  value)  );
			brightnessFilter.disableFilter=false;
		}else if(value>1.0f && value<=2.0f){
			// Upper half maps 1..2 onto defaultValue..maxValue, so value 2.0 gives maxValue
			// exactly and 1.5 lands halfway.
			brightnessFilter.setBrightness(brightnessFilter.defaultValue+ ((brightnessFilter.maxValue-brightnessFilter.defaultValue) *  (value-1.0f))  );
			brightnessFilter.disableFilter=false;
		}
	}
	public final float getBrightness() {
		return this.brightness;
	}

	/**
	 * Same three-way split as setBrightness, against the contrast filter's min, default and max.
	 */
	protected final void setContrast(float contrast) {
		this.contrast=contrast;
		if(contrast==1.0f){
			contrastFilter.disableFilter=true;
		}else if(contrast<1.0f && contrast>=0){
			contrastFilter.setContrast(contrastFilter.minValue+ ((contrastFilter.defaultValue-contrastFilter.minValue) *  contrast)  );
			contrastFilter.disableFilter=false;
		}else if(contrast>1.0f && contrast<=2.0f){
			contrastFilter.setContrast(contrastFilter.defaultValue+ ((contrastFilter.maxValue-contrastFilter.defaultValue) *  (contrast-1.0f))  );
			contrastFilter.disableFilter=false;
		}

	}

	public final float getContrast() {
		return contrast;
	}

	/**
	 * Same split as setBrightness, using the saturation filter's bounds.
	 */
	protected final void setSaturation(float value) {
		this.saturation=value;
		
		if(value==1.0f){
			saturationFilter.disableFilter=true;
		}else if(value<1.0f && value>=0){
			saturationFilter.setSaturation(saturationFilter.minValue+ ((saturationFilter.defaultValue-saturationFilter.minValue) *  value)  );
			saturationFilter.disableFilter=false;
		}else if(value>1.0f && value<=2.0f){
			saturationFilter.setSaturation(saturationFilter.defaultValue+ ((saturationFilter.maxValue-saturationFilter.defaultValue) *  (value-1.0f))  );
			saturationFilter.disableFilter=false;
		}
	}

	public final float getSaturation() {
		return saturation;
	}


	/**
	 * Uses the white balance filter's temperature bounds, with the same 0..1 and 1..2 split.
	 */
	protected final void setTemperature(float value) {
		
		this.temperature=value;
		if(value==1.0f){
			whiteBalanceFilter.disableFilter=true;
		}else if(value<1.0f && value>=0){
			whiteBalanceFilter.setTemperature( whiteBalanceFilter.minTemperatureValue+ ((whiteBalanceFilter.defaultTemperatureValue-whiteBalanceFilter.minTemperatureValue) *  value)  );
			whiteBalanceFilter.disableFilter=false;
		}else if(value>1.0f && value<=2.0f){
			whiteBalanceFilter.setTemperature(whiteBalanceFilter.defaultTemperatureValue+ ((whiteBalanceFilter.maxTemperatureValue-whiteBalanceFilter.defaultTemperatureValue) *  (value-1.0f))  );
			whiteBalanceFilter.disableFilter=false;
		}
	}
	public final float getTemperature() {
		return temperature;
	}

	
	protected final void setHue(float value) {
		this.hue=value;
		
		if(value==1.0f){
			hueFilter.disableFilter=true;
		}else if(value<1.0f && value>=0){
			hueFilter.setHue( exposureFilter.minValue+ ((exposureFilter.defaultValue-exposureFilter.minValue) *  value)  );
			hueFilter.disableFilter=false;
		}else if(value>1.0f && value<=2.0f){
			hueFilter.setHue(exposureFilter.defaultValue+ ((exposureFilter.maxValue-exposureFilter.defaultValue) *  (value-1.0f))  );
			hueFilter.disableFilter=false;
		}
	}
	public final float getHue() {
		return hue;
	}

	/**
	 * Same split as setBrightness, using the exposure filter's bounds.
	 */
	protected final void setExposure(float value) {
		this.exposure=value;
		if(value==1.0f){
			exposureFilter.disableFilter=true;
		}else if(value<1.0f && value>=0){
			exposureFilter.setExposure( exposureFilter.minValue+ ((exposureFilter.defaultValue-exposureFilter.minValue) *  value)  );
			exposureFilter.disableFilter=false;
		}else if(value>1.0f && value<=2.0f){
			exposureFilter.setExposure(exposureFilter.defaultValue+ ((exposureFilter.maxValue-exposureFilter.defaultValue) *  (value-1.0f))  );
			exposureFilter.disableFilter=false;
		}
	}

	public final float getExposure() {
		return exposure;
	}

	/**
	 * Same split as setBrightness, using the sharpen filter's bounds.
	 */
	protected final void setSharpness(float value) {
		this.sharpness=value;
		if(value==1.0f){
			sharpnessFilter.disableFilter=true;
		}else if(value<1.0f && value>=0){
			sharpnessFilter.setSharpness( sharpnessFilter.minValue+ ((sharpnessFilter.defaultValue-sharpnessFilter.minValue) *  value)  );
			sharpnessFilter.disableFilter=false;
		}else if(value>1.0f && value<=2.0f){
			sharpnessFilter.setSharpness(sharpnessFilter.defaultValue+ ((sharpnessFilter.maxValue-sharpnessFilter.defaultValue) *  (value-1.0f))  );
			sharpnessFilter.disableFilter=false;
		}
	}
	public final float getSharpness() {
		return sharpness;
	}

	protected final void setVignette(float value) {
		this.vignette=value;
		// Here any value other than 1.0 enables the filter, with no range check.
		if(value==1.0){
			vignetteFilter.disableFilter=true;
		}else{
			// The value is cut to two decimals before use. Example: 0.567 becomes (int)56.7 = 56,
			// then 0.56, which is passed as the vignette start.
			vignetteFilter.setVignetteStart( 1* ((int) (value*100) /100f)  + 0);
			vignetteFilter.disableFilter=false;
		}
	}

	public final float getVignette() {
		return vignette;
	}

	/**
	 * Public, unlike the other setters, which are protected.
	 */
	public final void setSoftBrightness(float value) {
		this.softBrightness=value;
		
		if(value==1.0f){
			softBrightnessFilter.disableFilter=true;
		}else if(value<1.0f && value>=0){
			// The lower half is compressed: realValue only spans 0.8 to 0.83 as value goes from 0
			// to 1. Example: value 0.5 gives 0.815, so the result is min + (default - min) *
			// 0.815.
			float realValue= 0.8f+ value*0.03f;
			softBrightnessFilter.setBrightness(softBrightnessFilter.minValue+ ((softBrightnessFilter.defaultValue-softBrightnessFilter.minValue) *  realValue)  );
			softBrightnessFilter.disableFilter=false;
		}else if(value>1.0f && value<=2.0f){
			// realValue runs from about 1.03 to 1.06 for values just above 1 up to 2. This adds
			// only 3 to 6 percent of the default-to-max span. Example: value 2.0 gives 1.06,
			// adding 0.06 of that span.
			float realValue= 1.0f+ value*0.03f;
			
			softBrightnessFilter.setBrightness(softBrightnessFilter.defaultValue+ ((softBrightnessFilter.maxValue-softBrightnessFilter.defaultValue) * (realValue-1.0f))  );
			softBrightnessFilter.disableFilter=false;
		}
	}
	public final float getSoftBrightness() {
		return softBrightness;
	}

	
	/**
	 * Each renderer gets the previous renderer's output texture id. The returned id is the last
	 * renderer's output at the given width and height.
	 */
	protected final int applyFilters(int width,int height,int textureId,long currentTimeUs){
		for(FilterRenderer2 f : filterNodes){
			textureId=f.drawFrame(width, height, textureId,currentTimeUs);
		}
		return textureId;
	}
	
	/**
	 * Destroys each renderer and then drops the list. The null check makes a second call do
	 * nothing.
	 */
	public final void release(){
		if(filterNodes!=null){
			for(FilterRenderer2 renderer : filterNodes){
				renderer.destroy();
			}
			filterNodes.clear();
			filterNodes=null;
		}
	}
}
