/*
 * Renders Canvas drawing supplied by callers into an OpenGL ES external texture, then draws that
 * texture as a quad that can be positioned, scaled and rotated. init must run first on a thread
 * with a current GL context: it creates the texture, wraps it in a SurfaceTexture and a Surface,
 * sets up the projection, and then wakes any thread blocked in waitInit. Each draw locks the
 * Surface's canvas, clears it, and lets every registered CanvasRunnable paint into it with the
 * current timestamp. It then posts the canvas and passes the texture to the LayerRenderer with the
 * projection and the texture matrix last read by updateTexImage. The runnable list is shared
 * across threads and guarded by its own monitor.
 */
package com.lansosdk.box;

import com.lansosdk.box.gles.ProgramType;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.graphics.SurfaceTexture.OnFrameAvailableListener;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import java.util.LinkedList;

public class CanvasSprite
        implements OnFrameAvailableListener, ISprite
{

    /**
     * Runnables are called in insertion order on each draw, and the list's own monitor guards
     * every change to it.
     */
    private final LinkedList<com.lansosdk.box.CanvasRunnable> runnables; // 一些runnable..
    private float scale = 1.0f;
    private final VertexBuffer geometry = new VertexBuffer(GlConstants.FULL_SCREEN_BOX);
    private final LayerRenderer transform = new LayerRenderer(geometry);
    private GlRenderState textureProgram; // 纹理
    /**
     * A one-element array, so the GLES calls can write the generated texture name into it; 0 means
     * no texture exists.
     */
    private int[] textureId = new int[1];
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private float[] projMatrix = new float[16];
    private float positionX, positionY; //view的中心点在GL坐标中的位置.

    private final Object lock = new Object(); // 同步初始化. 被创建的方法需要
    private volatile boolean initialized = false;
    final private int width, height;

    private String logId = null;

    private float scaleX = 1.0f, scaleY = 1.0f;

    /**
     * Blocks until init has set initialized; an interrupt is swallowed and the loop keeps waiting,
     * so this returns only after init finishes.
     */
    @Override
    public void waitInit()
    {
        synchronized (lock)
        {
            while (!initialized)
            {
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {

                }
            }
        }
    }

    public CanvasSprite(int w, int h)
    {
        width = w;
        height = h;
        runnables = new LinkedList<>();
    }

    @Override
    public void setLogID(String logID)
    {
        this.logId = logID;
    }

    @Override
    public String getLogID()
    {
        return this.logId;
    }

    /**
     * Must be called on a thread with a current GLES context, because every call below acts on
     * that context's state.
     */
    @Override
    public int init()
    {

        texMatrix = new float[16];
        textureProgram = new GlRenderState(ProgramType.TEXTURE_EXT);

        int[] textures = textureId;

        int[] tempBuffer = new int[1];

        // An external OES texture is needed because a SurfaceTexture can only stream its frames
        // into this texture type.
        int textureType = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);// GLES中，有一系列的纹理Image单元，
        // 通过GL_TEXTURE0、GL_TEXTURE1、GL_TEXTURE2等表示，他们的内部值是递增的。
        GLES20.glGenTextures(1, tempBuffer, 0);
        checkGlError("Texture generate");

        GLES20.glBindTexture(textureType, tempBuffer[0]);
        checkGlError("Texture bind");

        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        textures[0] = tempBuffer[0];

        // The SurfaceTexture, the Surface and the renderer's texture are set up only if generation
        // produced a nonzero name; otherwise they stay null.
        if (textureId[0] > 0)
        {
            surfaceTexture = new SurfaceTexture(textureId[0]);
            // The default buffer size makes canvases locked from the Surface match the sprite's
            // width and height.
            surfaceTexture.setDefaultBufferSize(width, height);
            surface = new Surface(surfaceTexture);

            transform.setTextureId(textureId[0]);
        }

        if (width > 0 && height > 0)
        {
            setViewPort(width, height);
        }

        // Set and notified under the lock after all fields are ready, so a waiter never sees a
        // half-built sprite. notifyAll wakes every waiter.
        synchronized (lock)
        {
            initialized = true;
            lock.notifyAll();
        }
        return 0;
    }

    public SurfaceTexture getTexture()
    {
        return surfaceTexture;
    }

    private float[] texMatrix;
    private long timestampUS = 0l;

    public void updateCurrentTimestampUS(long ts)
    {
        this.timestampUS = ts;
    }

    /**
     * GL can hold several error flags at once, so this loops until GL_NO_ERROR and logs each one
     * under the given operation name.
     */
    public void checkGlError(String op)
    {
        int glGetError;
        while ((glGetError = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
        {
            Log.e("CanvasSprite", new StringBuilder(String.valueOf(op)).append(": glError ")
                    .append(GLUtils.getEGLErrorString(glGetError)).toString());
        }
    }

    @Override
    public int getWidth()
    {
        return width;
    }

    @Override
    public int getHeight()
    {
        return height;
    }

    // ------------------------------------------------------------------------------
    @Override
    public void setScale(int percent)
    {
        scale = percent / 100.0f;
        updateLayout();
    }

    @Override
    public void setRotate(float angle)
    {
        transform.setRotation(angle);
    }

    @Override
    public void setPosition(float x, float y)
    {
        positionX = x;
        positionY = height - y;

        transform.setPosition(positionX, positionY);
    }

    /**
     * Sizes the quad from the shorter side times scale / 2, and stretches the other side by the
     * aspect ratio. Example: 720x1280 with scale 1 gives distance 360 and ratio 0.5625, so the
     * size is 360 x round(360 / 0.5625) = 360x640.
     */
    private void updateLayout()
    {
        float viewWidth = width;
        float viewHeight = height;
        float minSide = Math.min(width, height);
        float distance = minSide * scale * 0.5f;

        final float imageRatio = viewWidth / viewHeight;
        float newWidth, newHeight;
        if (imageRatio < 1.0f)
        {
            newWidth = (float) Math.round(distance);
            newHeight = (float) Math.round(distance / imageRatio);
        }
        else
        {
            newWidth = (float) Math.round(distance * imageRatio);
            newHeight = (float) Math.round(distance);
        }

        transform.setSize((int) newWidth, (int) newHeight);
        // The position is applied again after the resize so the renderer keeps the current center.
        transform.setPosition(positionX, positionY);
    }

    /**
     * Both stored scale factors must be nonzero and at most 1 in magnitude; otherwise the rotation
     * presets below do nothing.
     */
    private boolean isScaleInRange()
    {
        if (Math.abs(scaleX) <= 1.0f && Math.abs(scaleX) > 0 && Math.abs(scaleY) <= 1.0f && Math.abs(scaleY) > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void setRotate0()
    {
        if (isScaleInRange())
        {
            transform.setRotation(0);
            transform.setScale(scaleX, scaleY);
        }
    }

    public void setRotate90()
    {
        if (isScaleInRange())
        {
            transform.setRotation(90);
            // For quarter turns the X and Y scale factors are swapped, since the quad's axes trade
            // places after a 90-degree rotation.
            transform.setScale(-scaleY, -scaleX);
        }
    }

    public void setRotate180()
    {
        if (isScaleInRange())
        {
            // Negating both axes gives the same result as a 180-degree rotation, so the rotation
            // angle stays 0 here.
            transform.setRotation(0);
            transform.setScale(-scaleX, -scaleY);
        }
    }

    public void setRotate270()
    {
        if (isScaleInRange())
        {
            transform.setRotation(270);
            transform.setScale(-scaleY, -scaleX);
        }
    }

    @Override
    public float getScaleX()
    {
        return transform.getScaleX();
    }

    @Override
    public float getScaleY()
    {
        return transform.getScaleY();
    }

    @Override
    public float getRotation()
    {
        return transform.getRotation();
    }

    @Override
    public float getPositionX()
    {
        return transform.getPositionX();
    }

    @Override
    public float getPositionY()
    {
        return transform.getPositionY();
    }

    private boolean viewPortSet = false;

    /**
     * 只设置一次: 以0-width, 0-height建立正交投影(原点在左下角),
     * 并把位置放到视口的中心点.
     */
    @Override
    public void setViewPort(int w, int h)
    {
        if (viewPortSet)
        {
            return;
        }
        viewPortSet = true;
        Matrix.orthoM(projMatrix, 0, 0, (float) width, 0, (float) height, -1, 1);
        // Centers the sprite in the viewport, for example (360, 640) for 720x1280. Because of the
        // flag, later calls leave the position as it is.
        positionX = width / 2.0f;
        positionY = height / 2.0f;

        updateLayout();
    }

    /**
     * The Surface is released before the SurfaceTexture it wraps, and textureId is reset to 0 so a
     * second call skips the texture deletion.
     */
    @Override
    public void release()
    {
        if (surface != null)
        {
            surface.release();
        }
        if (surfaceTexture != null)
        {
            surfaceTexture.release();
        }
        surface = null;
        surfaceTexture = null;

        if (textureId[0] > 0)
        {
            GLES20.glDeleteTextures(1, textureId, 0);
            textureId[0] = 0;
        }
        if (textureProgram != null)
        {
            textureProgram.release();
            textureProgram = null;
        }
        if (runnables != null)
        {
            runnables.clear();
        }
    }

    /**
     * Latches the newest frame posted to the Surface into the texture and reads its transform into
     * texMatrix, which draw passes to the renderer; the SurfaceTexture is null until init creates
     * it.
     */
    @Override
    public void updateTexImage()
    {
        synchronized (surfaceTexture)
        {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);
        }
    }

    @Override
    public boolean isAvailable()
    {
        return true;
    }

    @Override
    public boolean getFrameAvailable()
    {
        return true;
    }

    @Override
    public SurfaceTexture getVideoTexture()
    {
        return this.surfaceTexture;
    }

    public Surface getSurface()
    {
        return null;
    }

    public void addCanvasRunnable(com.lansosdk.box.CanvasRunnable runner)
    {
        synchronized (runnables)
        {
            // Duplicates are ignored, so a runnable is called at most once per draw however often
            // it is added.
            if (!runnables.contains(runner))
            {
                runnables.addLast(runner);
            }
        }
    }

    public void removeCanvasRunnable(com.lansosdk.box.CanvasRunnable runner)
    {
        synchronized (runnables)
        {
            if (runnables.contains(runner))
            {
                runnables.remove(runner);
            }
        }
    }

    /**
     * 清空所有的runnable..
     */
    public void removeAllCanvasRunnable()
    {
        synchronized (runnables)
        {
            runnables.clear();
        }
    }

    public int getCanvasRunnableSize()
    {
        synchronized (runnables)
        {
            return this.runnables.size();
        }
    }

    private Canvas canvas = null;
    private int visibility = View.VISIBLE;
    private boolean willRelease = false;

    /**
     * Once setWillRelease has been called, or while no runnable is registered, nothing is drawn,
     * not even the existing texture.
     */
    @Override
    public void draw()
    {
        if (willRelease)
        {
            return;
        }
        if (runnables.size() == 0)
        {
            return;
        }
        // Posts any canvas still held from an earlier draw before a new one is locked.
        if (canvas != null && surface != null)
        {
            surface.unlockCanvasAndPost(canvas);
        }
        canvas = null;
        canvas = surface.lockCanvas(null);

        if (canvas != null)
        {
            synchronized (runnables)
            {
                Paint paint = new Paint();
                // CLEAR mode wipes every pixel to transparent, so runnables draw on an empty
                // canvas each time.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

                canvas.drawPaint(paint);

                for (com.lansosdk.box.CanvasRunnable r : runnables)
                {
                    r.onDrawCanvas(this, canvas, timestampUS);
                }
            }
        }
        if (canvas != null && surface != null)
        {
            surface.unlockCanvasAndPost(canvas);
        }
        canvas = null;

        // An INVISIBLE sprite still runs its runnables and posts the canvas; only the final GL
        // draw is skipped.
        if (visibility == View.VISIBLE)
        {
            transform.draw(textureProgram, projMatrix, texMatrix);
        }
    }

    @Override
    public boolean awaitFrameAvailable()
    {
        return true;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
    }

    @Override
    public void setVisibility(int visibility)
    {
        // Any value other than VISIBLE or INVISIBLE, such as View.GONE, is stored as VISIBLE.
        if (visibility == View.VISIBLE || visibility == View.INVISIBLE)
        {
            this.visibility = visibility;
        }
        else
        {
            this.visibility = View.VISIBLE;
        }
    }

    @Override
    public int getVisibility()
    {
        return this.visibility;
    }

    @Override
    public void setAlphaPercent(int a)
    {
        // Color and alpha changes have no effect before init creates the program. A percentage
        // maps to a factor, for example 80 becomes 0.8.
        if (textureProgram != null)
        {
            float f = a / 100.0f;
            textureProgram.setAlpha(f);
        }
    }

    @Override
    public void setRedPercent(int r)
    {
        if (textureProgram != null)
        {
            float f = r / 100.0f;
            textureProgram.setRed(f);
        }
    }

    @Override
    public void setGreenPercent(int g)
    {
        if (textureProgram != null)
        {
            float f = g / 100.0f;
            textureProgram.setGreen(f);
        }
    }

    @Override
    public void setBluePercent(int b)
    {
        if (textureProgram != null)
        {
            float f = b / 100.0f;
            textureProgram.setBlue(f);
        }
    }

    @Override
    public void setWillRelease()
    {
        synchronized (this)
        {
            willRelease = true;
        }
    }

    @Override
    public boolean isWillRelease()
    {
        return willRelease;
    }
}
