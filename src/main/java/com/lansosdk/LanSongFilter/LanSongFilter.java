package com.lansosdk.LanSongFilter;

import android.opengl.GLES20;

import java.util.LinkedList;

/**
 * Base of all filters. A filter holds its shader sources; the renderer builds the program from
 * them (putting "precision mediump float; uniform sampler2D inputImageTexture;" in front of the
 * fragment source), hands it over with init(), and runs the queued uniform writes with
 * runDrawTasks() right after glUseProgram.
 */
public class LanSongFilter {

    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    public static final String NO_FILTER_FRAGMENT_SHADER = "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /**
     * Holds uniform writes queued from any thread until runDrawTasks runs them on the GL thread.
     * All access is synchronized on this list.
     */
    private final LinkedList<Runnable> runOnDraw;
    private final String vertexShader;
    private final String fragmentShader;
    private int programId;
    private boolean isInited;
    protected int mOutputWidth;
    protected int mOutputHeight;

    /**
     * When true, the renderers pass the input texture through unchanged.
     */
    public boolean disableFilter = false;

    /**
     * Number of renderers sharing this filter, see usedRetain and canDestroy.
     */
    private int usedCount = 0;

    /**
     * Time window on the layer in microseconds; FilterRenderer2 passes frames outside it through.
     */
    private long startTimeUs = 0;
    /**
     * Long.MAX_VALUE as the default means a filter with no window set covers the whole layer.
     */
    private long endTimeUs = Long.MAX_VALUE;

    public LanSongFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public LanSongFilter(String vertexShader, String fragmentShader) {
        this.runOnDraw = new LinkedList<Runnable>();
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * Takes over a program the renderer has built from this filter's shaders. Called again after
     * the program was rebuilt.
     */
    public void init(int programId) {
        // Locations are looked up before onInitialized queues the stored values, so those queued
        // writes use real locations instead of -1.
        this.programId = programId;
        onInit(programId);
        onInit();
        // Set before onInitialized, so overrides of onInitialized already see isInited() as true.
        isInited = true;
        onInitialized();
    }

    public void onInit(int programId) {
    }

    public void onInit() {
    }

    public void onInitialized() {
    }

    public boolean isInited() {
        return isInited;
    }

    public int getProgram() {
        return programId;
    }

    public String getVertexShader() {
        return vertexShader;
    }

    public String getFragmentShader() {
        return fragmentShader;
    }

    public void onOutputSizeChanged(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public void onCurrentFrameTime(long timeUs) {
    }

    public void onDrawArraysPre() {
    }

    public void onDrawArraysAfter() {
    }

    public void runDrawTasks() {
        synchronized (runOnDraw) {
            // Holds the lock until the queue is empty. Tasks added during the run are also
            // executed, and runOnDraw from another thread waits until the drain ends.
            while (!runOnDraw.isEmpty()) {
                runOnDraw.removeFirst().run();
            }
        }
    }

    protected void runOnDraw(Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }

    /**
     * The value is captured now and written later, while the program is in use. A task queued with
     * location -1 does nothing.
     */
    protected void setFloat(final int location, final float floatValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    /**
     * The array is captured, not copied. Whatever it holds when the task runs is what gets
     * uploaded.
     */
    protected void setFloatVec2(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(location, 1, arrayValue, 0);
            }
        });
    }

    protected void setFloatVec3(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform3fv(location, 1, arrayValue, 0);
            }
        });
    }

    protected void setFloatVec4(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform4fv(location, 1, arrayValue, 0);
            }
        });
    }

    protected void setUniformMatrix4f(final int location, final float[] matrix) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Uploads the matrix as stored, without transposing it, which is what GLES 2.0
                // requires.
                GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
            }
        });
    }

    /**
     * The program itself belongs to the renderer, which deletes it.
     */
    public void onDestroy() {
        // Clearing drops writes meant for the old program. After the next init() the subclasses
        // queue their stored values again.
        isInited = false;
        synchronized (runOnDraw) {
            runOnDraw.clear();
        }
    }

    public void usedRetain() {
        usedCount++;
    }

    /**
     * Drops one user; true when no renderer uses the filter any more.
     */
    public boolean canDestroy() {
        // The count never goes below zero. A filter that was never retained returns true on the
        // first call.
        if (usedCount > 0) {
            usedCount--;
        }
        return usedCount == 0;
    }

    public long getStartTimeFromLayerUs() {
        return startTimeUs;
    }

    public long getEndTimeFromLayerUs() {
        return endTimeUs;
    }
}
