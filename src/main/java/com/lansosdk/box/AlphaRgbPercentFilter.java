/*
 * Builds a GL filter that multiplies each channel of the sampled pixel by its own uniform: red by
 * redPercent, green by greenPercent, blue by bluePercent and alpha by alphaPercent. The vertex
 * stage passes the position and both coordinate sets through unchanged, and getFragmentShader
 * hands back the same fragment text given to the superclass.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongFilter;

 public class AlphaRgbPercentFilter extends LanSongFilter {

	 public AlphaRgbPercentFilter() {
		 // Worked case: a sample of (0.8, 0.6, 0.4, 1.0) with every factor at 0.5 leaves the
		 // shader as (0.4, 0.3, 0.2, 0.5), while factors of 1.0 keep the pixel as it is.
		 super(	    "attribute vec4 position;\n" +
				    "attribute vec4 inputTextureCoordinate;\n" +
				    "attribute vec4 inputTextureCoordinate2;\n" +
				    " \n" +
				    "varying vec2 textureCoordinate;\n" +
				    "varying vec2 textureCoordinate2;\n" +
				    " \n" +
				    "void main()\n" +
				    "{\n" +
				    "    gl_Position = position;\n" +
				    "    textureCoordinate = inputTextureCoordinate.xy;\n" +
				    "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
				    "}",
				    "varying vec2 textureCoordinate;\n" +
				    "uniform sampler2D inputImageTexture2;\n" +
				    "uniform sampler2D inputImageTexture3;\n" +
				    "uniform sampler2D inputImageTexture4;\n" +
				    " \n" +
			        " uniform lowp float alphaPercent;\n" +
			        " uniform lowp float redPercent;\n" +
			        " uniform lowp float greenPercent;\n" +
					" uniform lowp float bluePercent;\n" +
				    "\n" +
				    "void main() {\n" +
		            "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
		            "    gl_FragColor=vec4(color.r*redPercent,color.g *greenPercent,color.b *bluePercent,color.a*alphaPercent);"+ "}\n");
	 }
	 
	 
	 
	/**
	 * The returned text duplicates the fragment source passed to super, so an edit to one string
	 * must be made to the other or the two will disagree.
	 */
	@Override
	public String getFragmentShader() {
		 return "varying vec2 textureCoordinate;\n" +
			    "uniform sampler2D inputImageTexture2;\n" +
			    "uniform sampler2D inputImageTexture3;\n" +
			    "uniform sampler2D inputImageTexture4;\n" +
			    " \n" +
		        " uniform lowp float alphaPercent;\n" +
		         " uniform lowp float redPercent;\n" +
			        " uniform lowp float greenPercent;\n" +
					" uniform lowp float bluePercent;\n" +
			    "\n" +
			    "void main() {\n" +
		        "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
		        "    gl_FragColor=vec4(color.r*redPercent,color.g *greenPercent,color.b *bluePercent,color.a*alphaPercent);"+ "}\n";
	}
	 
	
 }
