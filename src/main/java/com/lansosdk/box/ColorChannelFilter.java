/*
 * Multiplies the red, green, blue and alpha of each sampled pixel by four float uniforms. The
 * vertex shader passes the position and texture coordinates through unchanged. onInit looks up the
 * uniform locations and then sets all of them to 0.8 through setVolume, so right after init a
 * pixel (1.0, 0.5, 0.2, 1.0) comes out as (0.8, 0.4, 0.16, 0.8).
 */
package com.lansosdk.box;

import com.lansosdk.LanSongFilter.LanSongFilter;

/**
 * Scales each color channel by a per-channel uniform. The percent uniforms are looked up and set
 * here.
 */
public class ColorChannelFilter extends LanSongFilter {
	/**
	 * Uniform handles; they hold valid locations only after onInit has run on the linked program.
	 */
	private int scaleLocation;
	private int alphaLocation;
	private int redLocation;
	private int greenLocation;
	private int blueLocation;

	public ColorChannelFilter() {
		// The vertex stage copies position to gl_Position and the xy of both texture coordinates
		// into varyings; the fragment stage does the per-channel multiply.
		super("attribute vec4 position;\n" +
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
						"    gl_FragColor=vec4(color.r*redPercent,color.g *greenPercent,color.b *bluePercent,color.a*alphaPercent);"+
						"}\n");
	}

	@Override
	public String getFragmentShader() {
		// Returns the same fragment source that the constructor passes to the superclass.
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
				"    gl_FragColor=vec4(color.r*redPercent,color.g *greenPercent,color.b *bluePercent,color.a*alphaPercent);"+
				"}\n";
	}

	@Override
	public void onInit(int programId) {
		// Locations are looked up only after the superclass init, once the program exists;
		// setVolume(0.8f) then sets the starting factors.
		super.onInit(programId);
		scaleLocation = GlUtils.glGetUniformLocation(getProgram(), "scale");
		alphaLocation = GlUtils.glGetUniformLocation(getProgram(), "alphaPercent");
		redLocation = GlUtils.glGetUniformLocation(getProgram(), "redPercent");
		greenLocation = GlUtils.glGetUniformLocation(getProgram(), "greenPercent");
		blueLocation = GlUtils.glGetUniformLocation(getProgram(), "bluePercent");
		setVolume(0.8f);
	}

	@Override
	public void onInit() {
		super.onInit();
		// Same lookups and starting factor as the overload that takes a program id.
		scaleLocation = GlUtils.glGetUniformLocation(getProgram(), "scale");
		alphaLocation = GlUtils.glGetUniformLocation(getProgram(), "alphaPercent");
		redLocation = GlUtils.glGetUniformLocation(getProgram(), "redPercent");
		greenLocation = GlUtils.glGetUniformLocation(getProgram(), "greenPercent");
		blueLocation = GlUtils.glGetUniformLocation(getProgram(), "bluePercent");
		setVolume(0.8f);
	}

	@Override
	public void onInitialized() {
		super.onInitialized();
	}

	/**
	 * Values of zero or below are ignored. The setter writes the value to "scale" and to all four
	 * percent uniforms.
	 */
	public void setVolume(float videoVolume) {
		// Example: setVolume(0.5f) halves every channel and alpha, while setVolume(0f) leaves the
		// previous factors in place.
		if (videoVolume > 0.0f) {
			this.setFloat(scaleLocation, videoVolume);
			this.setFloat(alphaLocation, videoVolume);
			this.setFloat(redLocation, videoVolume);
			this.setFloat(greenLocation, videoVolume);
			this.setFloat(blueLocation, videoVolume);
		}
	}
}
