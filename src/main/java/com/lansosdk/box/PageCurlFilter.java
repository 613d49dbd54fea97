/*
 * Draws a page-curl effect from a bitmap using its own GL program. setPageBitmap prepares a
 * vertically flipped copy and flags it. createProgram, on the GL thread, makes the texture and
 * links the curl shaders. drawCurl uploads any pending bitmap, sets the curl uniforms and draws a
 * full-screen quad. onCurrentFrameTime turns the frame time into a target curl position and
 * direction, which drawCurl copies into the current values before drawing. onOutputSizeChanged
 * supplies the width and height that the shaders use as aspect factors, so it must run before
 * drawCurl.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PageCurlFilter extends LanSongFilter {
	private int width;
	private int height;
	private Bitmap pageBitmap;
	private int program;
	private int[] textureIds;
	private ByteBuffer vertexBuffer;
	private float curlPosX;
	private float curlPosY;
	private float curlDirX;
	private float curlDirY;
	/**
	 * Set by setPageBitmap and cleared by drawCurl; being atomic, both sides see a consistent
	 * value even when they run on different threads.
	 */
	private AtomicBoolean bitmapDirty;
	/**
	 * The targets are written by reset and onCurrentFrameTime and copied into the current curl by
	 * drawCurl.
	 */
	private float targetCurlPosX;
	private float targetCurlPosY;
	private float targetCurlDirX;
	private float targetCurlDirY;
	/**
	 * Stays false until the first frame time at or after startTimeMs; at that point
	 * onCurrentFrameTime resets the curl once.
	 */
	private AtomicBoolean animationStarted;
	private final float baseScaleX = 1f;
	private final float baseOffsetX = 0f;
	private final float baseOffsetY = 0f;
	private final float baseScaleY = 1f;
	/**
	 * Lower bound for targetCurlPosX in onCurrentFrameTime.
	 */
	private final float minPosX = -0.81f;
	/**
	 * Upper bound for targetCurlPosY in onCurrentFrameTime.
	 */
	private final float maxPosY = 0.36f;
	/**
	 * Lower bound for targetCurlDirX in onCurrentFrameTime.
	 */
	private final float minPosY = -1.81f;
	/**
	 * Lower bound for targetCurlDirY in onCurrentFrameTime.
	 */
	private final float minScaleY = 0.83f;
	private long startTimeMs = 0;
	private long durationMs = 0;
	private float curlStep = (float) 0.05;

	private boolean backColorEnabled;
	private float backColorR;
	private float backColorG;
	private float backColorB;

	/**
	 * A value of -1 means no frame time is cached, so the next onCurrentFrameTime recomputes the
	 * targets.
	 */
	private long lastFrameTime = -1;

	public PageCurlFilter() {
		// The vertex stage maps clip space to pixel coordinates; with uAspectRatio (720, 1280),
		// clip (1, 1) becomes (720, 1280). It then projects each point onto the curl line through
		// uCurlPos along uCurlDir and mirrors the point across that line. The fragment stage makes
		// a pixel transparent when it lies right of its projection. It shows the mirrored pixel as
		// the back of the page when that pixel falls inside the page, and otherwise shows the
		// unmoved front.
		super(" attribute vec4 aPosition;\n"
						+ "        uniform vec2 uCurlPos;\n"
						+ "        uniform vec2 uCurlDir;\n"
						+ "        uniform vec2 uAspectRatio;\n"
						+ "        varying vec2 vTextureCoord;\n"
						+ "        varying vec2 vTextureCoordProj;\n"
						+ "        varying vec2 vTextureCoordMirrored;\n"
						+ "        void main() {\n"
						+ "            gl_Position = aPosition;\n"
						+ "            vTextureCoord = (gl_Position.xy + 1.0) * 0.5;\n"
						+ "            vTextureCoord *= uAspectRatio;\n"
						+ "            \n"
						+ "            vec2 curlPos = uCurlPos * uAspectRatio;\n"
						+ "            vec2 curlVec = normalize(uCurlDir * uAspectRatio);\n"
						+ "            vec2 projVec = dot(vTextureCoord - curlPos, curlVec) * curlVec;\n"
						+ "            \n"
						+ "            vTextureCoordProj = curlPos + projVec;\n"
						+ "            vTextureCoordMirrored = 2.0 * vTextureCoordProj - vTextureCoord;\n" + "        }",
				" precision highp float;\n"
						+ "        uniform sampler2D sTextureTop;\n"
						+ "        uniform vec2 uAspectRatio;\n"
						+ "        uniform vec2 uAspectRatioInv;\n"
						+ "        varying vec2 vTextureCoord;\n"
						+ "        varying vec2 vTextureCoordProj;\n"
						+ "        varying vec2 vTextureCoordMirrored;\n"
						+ " uniform vec3 backPageColor;\n"
						+ " uniform float backPageColorEnable;\n"
						+ " uniform lowp float gamma;\n"
						+ "        \n" + "        vec4 getPixel(sampler2D sampler, vec2 texCoord) {\n"
						+ "            texCoord *= uAspectRatioInv;\n" + "            texCoord.y = 1.0 - texCoord.y;\n"
						+ "            return texture2D(sampler, texCoord);\n" + "        }\n" + "        \n"
						+ "        void main() {\n" + "            if (vTextureCoord.x > vTextureCoordProj.x) {\n"
						+ "                   gl_FragColor = vec4(0.0,0.0,0.0,0.0);\n"
						+ "            } else {\n" + "                /* Back of front page */\n"
						+ "                if (clamp(vTextureCoordMirrored, vec2(0.0), uAspectRatio) == vTextureCoordMirrored) {\n"
						+ "                    gl_FragColor = getPixel(sTextureTop, vTextureCoordMirrored);\n"
						+ "                   gl_FragColor = vec4(pow(gl_FragColor.rgb, vec3(gamma)), gl_FragColor.w);\n"
						+ "                   if(backPageColorEnable==1.0) {"
						+ "                       gl_FragColor = vec4(backPageColor.r,backPageColor.g,backPageColor.b,1.0);"
						+ "                   };"
						+ "                }\n" + "                /* Front of front page */\n"
						+ "                else {\n"
						+ "                    gl_FragColor = getPixel(sTextureTop, vTextureCoord);\n" + "                }\n"
						+ "            }\n" + "        }");
		this.program = -1;
		this.textureIds = new int[1];
		this.bitmapDirty = new AtomicBoolean(false);
		this.targetCurlPosX = 1.0f;
		this.targetCurlPosY = 0.0f;
		this.targetCurlDirX = 0.0f;
		this.targetCurlDirY = 0.0f;
		this.animationStarted = new AtomicBoolean(false);

		// The four clip-space corners (-1,1), (-1,-1), (1,1), (1,-1), drawn as a triangle strip,
		// cover the whole viewport; they are stored as bytes, so drawCurl reads them as GL_BYTE
		// with a 2-byte stride.
		final byte[] mesh = {-1, 1, -1, -1, 1, 1, 1, -1};
		this.vertexBuffer = ByteBuffer.allocateDirect(mesh.length);
		this.vertexBuffer.position(0);
		this.vertexBuffer.put(mesh);
	}

	public final void setPageBitmap(Bitmap bitmap) {
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();

		Bitmap src = bitmap;

		int w = src.getWidth();
		int h = src.getHeight();
		// The copy is ARGB_8888 at the source's size and is owned by this filter, which recycles
		// it after upload; the caller's bitmap is not recycled here.
		Bitmap newbmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(newbmp);
		Matrix m = new Matrix();
		// The shader's getPixel flips y. Pre-flipping the bitmap vertically makes the two flips
		// cancel.
		m.postScale(1, -1); // 镜像垂直翻转
		// The last argument asks for bilinear filtering while the flipped bitmap is built.
		Bitmap dst = Bitmap.createBitmap(src, 0, 0, w, h, m, true);
		Rect srcR = new Rect(0, 0, dst.getWidth(), dst.getHeight());
		Rect dstR = new Rect(0, 0, width, height);
		cv.drawBitmap(dst, srcR, dstR, null);

		this.pageBitmap = newbmp;
		// The upload is deferred to drawCurl on the GL thread; calling this again before then
		// replaces the pending copy.
		this.bitmapDirty.set(true);
	}

	/**
	 * Only stores the values that drawCurl sends as uniforms; nothing is drawn here.
	 */
	private void setCurl(final float curlPosX, final float curlPosY, final float curlDirX, final float curlDirY) {
		this.curlPosX = curlPosX;
		this.curlPosY = curlPosY;
		this.curlDirX = curlDirX;
		this.curlDirY = curlDirY;
	}

	/**
	 * Puts the curl line at the right edge, x = 1, with direction (0, 1), and clears the cached
	 * frame time so the next frame recomputes.
	 */
	public final void reset() {
		this.targetCurlPosX = 1.0f;
		this.targetCurlPosY = 0.0f;
		this.targetCurlDirX = 0.0f;
		this.targetCurlDirY = 1.0f;
		this.lastFrameTime = -1;
		this.animationStarted.set(false);
	}

	/**
	 * onCurrentFrameTime keeps the curl reset for any frame time before startTimeMs.
	 */
	public final void setTimeRange(long startTimeMs, long durationMs) {
		this.startTimeMs = startTimeMs;
		this.durationMs = durationMs;
	}

	public final void drawCurl() {
		// The pending bitmap is uploaded once into the texture made by createProgram and then
		// recycled; the texture keeps that page until setPageBitmap is called again.
		if (this.bitmapDirty.get()) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, this.pageBitmap, 0);
			this.bitmapDirty.set(false);
			this.pageBitmap.recycle();
			this.pageBitmap = null;
		}
        // The targets overwrite the current curl on every draw.
        setCurl(targetCurlPosX, targetCurlPosY, targetCurlDirX, targetCurlDirY);
		// Culling and depth testing are switched off so the quad draws whatever its winding or the
		// existing depth contents.
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glUseProgram(this.program);
		final int sTextureLoc = GLES20.glGetUniformLocation(this.program, "sTextureTop");
		final int uCurlPosLoc = GLES20.glGetUniformLocation(this.program, "uCurlPos");
		final int uCurlDirLoc = GLES20.glGetUniformLocation(this.program, "uCurlDir");
		final int uAspectRatioLoc = GLES20.glGetUniformLocation(this.program, "uAspectRatio");
		final int uAspectRatioInvLoc = GLES20.glGetUniformLocation(this.program, "uAspectRatioInv");

		int backputil = GlUtils.glGetUniformLocation(this.program, "backPageColor");

		int backELabelhandle = GlUtils.glGetUniformLocation(this.program, "backPageColorEnable");

		// The back colour is sent on every draw, but the shader uses it only when
		// backPageColorEnable is 1.0.
		float[] colorkey = new float[3];
		colorkey[0] = backColorR;
		colorkey[1] = backColorG;
		colorkey[2] = backColorB;
		FloatBuffer colorkeyBuffers = FloatBuffer.wrap(colorkey);

		GlUtils.glUniform3fv(backputil, 1, colorkeyBuffers);

		GLES20.glUniform1f(backELabelhandle, this.backColorEnabled ? 1f : 0f);
		// The gamma uniform is taken from the curl program and is set to
		// curlStep, which is 0.05. The back page is raised to that power.
		GlUtils.glUniform1f(GlUtils.glGetUniformLocation(this.getProgram(), "gamma"), curlStep);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
		GLES20.glUniform1i(sTextureLoc, 0);
		GLES20.glUniform2f(uCurlPosLoc, this.curlPosX, this.curlPosY);
		GLES20.glUniform2f(uCurlDirLoc, this.curlDirX, this.curlDirY);
		// uAspectRatio carries the output size in pixels, so shader coordinates are in pixels;
		// uAspectRatioInv scales them back to 0..1 in getPixel, for example 360 * (1/720) = 0.5.
		GLES20.glUniform2f(uAspectRatioLoc, (float) this.width, (float) this.height);
		GLES20.glUniform2f(uAspectRatioInvLoc, 1.0f / this.width, 1.0f / this.height);
		this.vertexBuffer.position(0);
		final int aPositionLoc = GLES20.glGetAttribLocation(this.program, "aPosition");
		// Two signed bytes per vertex with normalization off, so the values -1 and 1 reach the
		// shader unchanged.
		GLES20.glVertexAttribPointer(aPositionLoc, 2, GLES20.GL_BYTE, false, 2, this.vertexBuffer);
		GLES20.glEnableVertexAttribArray(aPositionLoc);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		// Unbinds the texture and program so that later GL work starts without them bound.
		GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, 0);
		GlUtils.glUseProgram(0);
	}

	/**
	 * Returns 0 without compiling when glCreateShader fails; on a compile error it deletes the
	 * shader and throws with the driver's info log.
	 */
	private static int compileShader(final int unit, final String shaderCode) {
		final int shader = GLES20.glCreateShader(unit);
		if (shader != 0) {
			GLES20.glShaderSource(shader, shaderCode);
			GLES20.glCompileShader(shader);
			int[] iVal = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, iVal, 0);
			if ((iVal[0]) == 0) {
				String  msg = GLES20.glGetShaderInfoLog(shader);
				GLES20.glDeleteShader(shader);
				throw new RuntimeException(msg);
			}
		}
		return shader;
	}

	@Override
	public final void onInit(int programId) {
		super.onInit(programId);
	}

	@Override
	public final void onInit() {
		super.onInit();
	}

	/**
	 * Must be called on the GL thread. Edge clamping is set here so that page bitmaps of any
	 * size sample correctly.
	 */
	public final int createProgram() {
		// GL calls need a current context, which is why the texture is created here and not in the
		// constructor.
		GLES20.glGenTextures(1, this.textureIds, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

		// Both sources match the ones passed to the superclass constructor: the vertex shader
		// produces the curl varyings that the fragment shader reads.
		final String fragmentShaderCode = " precision highp float;\n"
                + "        uniform sampler2D sTextureTop;\n"
                + "        uniform vec2 uAspectRatio;\n"
                + "        uniform vec2 uAspectRatioInv;\n"
                + "        varying vec2 vTextureCoord;\n"
                + "        varying vec2 vTextureCoordProj;\n"
                + "        varying vec2 vTextureCoordMirrored;\n"
				+" uniform vec3 backPageColor;\n"
                +" uniform float backPageColorEnable;\n"
                +" uniform lowp float gamma;\n"
                + "        \n" + "        vec4 getPixel(sampler2D sampler, vec2 texCoord) {\n"
                + "            texCoord *= uAspectRatioInv;\n" + "            texCoord.y = 1.0 - texCoord.y;\n"
                + "            return texture2D(sampler, texCoord);\n" + "        }\n" + "        \n"
                + "        void main() {\n" + "            if (vTextureCoord.x > vTextureCoordProj.x) {\n"
                + "                   gl_FragColor = vec4(0.0,0.0,0.0,0.0);\n"
                + "            } else {\n" + "                /* Back of front page */\n"
                + "                if (clamp(vTextureCoordMirrored, vec2(0.0), uAspectRatio) == vTextureCoordMirrored) {\n"
                + "                    gl_FragColor = getPixel(sTextureTop, vTextureCoordMirrored);\n"
                + "                   gl_FragColor = vec4(pow(gl_FragColor.rgb, vec3(gamma)), gl_FragColor.w);\n"
				+ "                   if(backPageColorEnable==1.0) {"
				+ "                       gl_FragColor = vec4(backPageColor.r,backPageColor.g,backPageColor.b,1.0);"
				+ "                   };"
				+ "                }\n" + "                /* Front of front page */\n"
				+ "                else {\n"
				+ "                    gl_FragColor = getPixel(sTextureTop, vTextureCoord);\n" + "                }\n"
				+ "            }\n" + "        }";
		final String vertexShaderCode = " attribute vec4 aPosition;\n"
                + "        uniform vec2 uCurlPos;\n"
                + "        uniform vec2 uCurlDir;\n"
                + "        uniform vec2 uAspectRatio;\n"
                + "        varying vec2 vTextureCoord;\n"
                + "        varying vec2 vTextureCoordProj;\n"
                + "        varying vec2 vTextureCoordMirrored;\n"
                + "        void main() {\n"
                + "            gl_Position = aPosition;\n"
                + "            vTextureCoord = (gl_Position.xy + 1.0) * 0.5;\n"
                + "            vTextureCoord *= uAspectRatio;\n"
                + "            \n"
                + "            vec2 curlPos = uCurlPos * uAspectRatio;\n"
                + "            vec2 curlVec = normalize(uCurlDir * uAspectRatio);\n"
                + "            vec2 projVec = dot(vTextureCoord - curlPos, curlVec) * curlVec;\n"
                + "            \n"
                + "            vTextureCoordProj = curlPos + projVec;\n"
                + "            vTextureCoordMirrored = 2.0 * vTextureCoordProj - vTextureCoord;\n" + "        }";
		final int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
		final int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
		int programId;
		// If glCreateProgram returns 0, program becomes 0. A link status other than 1 (GL_TRUE)
		// deletes the program and throws with the link log.
		if ((programId = GLES20.glCreateProgram()) != 0) {
			GLES20.glAttachShader(programId, vertexShader);
			GLES20.glAttachShader(programId, fragmentShader);
			GLES20.glLinkProgram(programId);
			final int[] iVal = new int[1];
			GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, iVal, 0);
			if ((iVal[0]) != 1) {
				String  msg = GLES20.glGetProgramInfoLog(programId);
				GLES20.glDeleteProgram(programId);
				throw new RuntimeException(msg);
			}
		}
		this.program = programId;
		return this.program;
	}

	/**
	 * Makes the back of the curled page a flat opaque colour instead of the mirrored,
	 * gamma-adjusted image; nothing in this class clears backColorEnabled afterwards.
	 */
	public final void setBackColor(float r, float g, float b) {
		backColorR = r;
		backColorG = g;
		backColorB = b;
		backColorEnabled = true;
	}

	@Override
	public final void onDrawArraysPre() {
		super.onDrawArraysPre();
	}

	@Override
	public final void onOutputSizeChanged(int width, int height) {
		super.onOutputSizeChanged(width, height);
		// These sizes become uAspectRatio and its inverse in drawCurl; until this runs, both are
		// 0.
		this.width = width;
		this.height = height;
	}

	@Override
	public final void onCurrentFrameTime(long currentFrameTime) {
		super.onCurrentFrameTime(currentFrameTime);

		// Before the start time the curl stays reset and animationStarted stays false, so crossing
		// startTimeMs resets once more and marks the animation as started.
		if (currentFrameTime < this.startTimeMs) {
			this.reset();
			return;
		}
		long relativeTime = (currentFrameTime - this.startTimeMs);
		if (!this.animationStarted.get()) {
			this.reset();
			this.animationStarted.set(true);
		}

		// Integer division advances one step per 30000 units of relative time, for example
		// relativeTime 90000 gives step 3.
		int stepIndex = (int) (relativeTime) / 30000;
		if (lastFrameTime != currentFrameTime) // 同一帧时间只计算一次
		{
			lastFrameTime = currentFrameTime;

			// At step 3, posX = 1 - 0.15 = 0.85, dirX = -0.15 and dirY = 0.95. At step 37, posX
			// would be -0.85 and dirX -1.85, so they clamp to -0.81 and -1.81 and the curl stops
			// moving. posY keeps the 0 set by reset, and dirY of 0.95 stays above the 0.83 floor.
			this.targetCurlPosX = 1.0f - stepIndex * 0.05f;
			this.targetCurlDirX = 0.0f - stepIndex * 0.05f;
			this.targetCurlDirY = 0.95f;

			if(this.targetCurlPosX<minPosX) this.targetCurlPosX=minPosX;
			if(this.targetCurlPosY>maxPosY) this.targetCurlPosY=maxPosY;

			if(this.targetCurlDirX <minPosY) this.targetCurlDirX=minPosY;
			if( this.targetCurlDirY<minScaleY)  this.targetCurlDirY=minScaleY;
			setCurl(this.targetCurlPosX, this.targetCurlPosY, this.targetCurlDirX, this.targetCurlDirY);
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		if (this.textureIds != null) {
			// Deletes the page texture created in createProgram.
			GlUtils.deleteTextures(1, this.textureIds);
		}
	}

	@Override
	public final void onInitialized() {
		super.onInitialized();
	}

}
