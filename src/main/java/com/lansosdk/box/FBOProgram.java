/*
 * Renders one frame from an external (OES) texture into an offscreen framebuffer whose colour
 * output is a regular 2D RGBA texture, with a 16-bit depth renderbuffer attached. The constructor
 * compiles the shader pair through loaderShader and builds the framebuffer. drawFBO then binds
 * that framebuffer, samples the caller's external texture and restores the default framebuffer.
 * getTextureID exposes the resulting 2D texture, and release deletes the program and the three GL
 * objects. Every GL call here needs a current GL context on the calling thread, and calls must
 * follow constructor, drawFBO and getTextureID, then release.
 */
package com.lansosdk.box;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

/**
 * 主要操作过程如下：
 * <p>
 * 1)构造函数加载着色器程序，并生成对应的FBO资源；
 * <p>
 * 2)drawFBO 把每一帧画面绘制到FBO中，结果在getTextureID返回的纹理里；
 * <p>
 * 3)release 释放程序和FBO资源；
 */
public class FBOProgram {
    /**
     * openGL GPU指令集的句柄；
     */
    private int programId;
    /**
     * frame buffer;
     */
    private int[] framebuffer;
    /**
     * texture
     */
    private int[] texture;
    /**
     * render buffer;
     */
    private int[] renderbuffer;


    /**
     * Input frames are bound to the external target because the fragment shader samples a
     * samplerExternalOES, so the TextureId passed to drawFBO must be an external texture such as
     * one from createTextureObject.
     */
    private int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

    private int positionLocation;
    private int textureCoordLocation;

    /**
     * width and height size both the colour texture and the depth renderbuffer. The constructor
     * returns with this framebuffer and renderbuffer still bound.
     */
    public FBOProgram(int width, int height) {
        loaderShader();

        if (framebuffer != null) {
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
            framebuffer = null;
        }
        if (texture != null) {
            GLES20.glDeleteTextures(1, texture, 0);
            texture = null;
        }
        if (renderbuffer != null) {
            GLES20.glDeleteRenderbuffers(1, renderbuffer, 0);
            renderbuffer = null;
        }


        // buffer
        framebuffer = new int[1];
        // texture
        texture = new int[1];
        // render buffer
        renderbuffer = new int[1];

        // 实例化frame buffer
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        // 实例化render buffer
        GLES20.glGenRenderbuffers(1, renderbuffer, 0);

        // 实例化texture
        GLES20.glGenTextures(1, texture, 0);

        // 绑定frame buffer到OPENGL FRAMEBUFFER上，与GL_FRAMEBUFFER等价
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        // 激活纹理单元0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // 绑定输出纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        // 分配空内存, 纹理格式为RGBA
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // 设置S轴（横向）的填充方式为拉伸到边缘
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        // 设置T轴（纵向）的填充方式为拉伸到边缘
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // 设置放大过滤为线性过滤，通过加权平均算法得到需要绘制的像素颜色
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // 设置缩小过滤为使用纹理中坐标最接近的若干个颜色，通过加权平均算法得到需要绘制的像素颜色
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // 将纹理与frame buffer 进行绑定 (这样就能直接输出纹理)
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture[0], 0);
        // 绑定render buffer到 OPENGL RENDERBUFFER上，与GL_RENDERBUFFER等价
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffer[0]);
        // render buffer 内存分配与纹理内存大小配置一致
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
        // render buffer作为深度附着到 frame buffer上
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER, renderbuffer[0]);
        // 检查frame buffer的配置是否正确
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // An incomplete framebuffer is only logged; the object is still built, and later drawFBO
        // calls render into it regardless.
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e("lansosdk", ": Failed to set up render buffer with status " + status +
                    " and error " + GLES20.glGetError());
        }
    }

    /**
     * vertexCount is passed as the number of position components per vertex, and vertexStride as
     * the byte stride. For example, tightly packed 2D positions use vertexCount 2 and vertexStride
     * 8. width and height are used only by the draw call below.
     */
    public void drawFBO(FloatBuffer vertexBuffer, int width, int height,
                        int vertexCount, int vertexStride, FloatBuffer mTextureCoordinateBuffer, int TextureId, int texStride) {

        //绑定FBO缓存
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        // Colour is cleared to fully transparent black and depth is cleared too, so nothing from
        // the previous frame stays in the output texture.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);


        GlUtils.checkGlError("drawFBO");
        //glUseProgram把程序对象并将其作为当前渲染状态的一部分引用。
        GLES20.glUseProgram(programId);
        GlUtils.checkGlError("drawFBO");

        //选择激活纹理单元GL_TEXTURE0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        //绑定纹理对象
        GLES20.glBindTexture(textureTarget, TextureId);

        //使能顶点属性
        GLES20.glEnableVertexAttribArray(positionLocation);
        GlUtils.checkGlError("drawFBO");
        //顶点坐标，不使用VBO，直接传入
        GLES20.glVertexAttribPointer(positionLocation, vertexCount, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        GlUtils.checkGlError("drawFBO");

        //使能顶点属性
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        // Texture coordinates are always read as 4 floats per vertex, and the shader keeps only
        // .xy. With tightly packed data, texStride would be 16.
        GlUtils.checkGlError("drawFBO");
        //纹理坐标，传入
        GLES20.glVertexAttribPointer(textureCoordLocation, 4, GLES20.GL_FLOAT, false, texStride, mTextureCoordinateBuffer);

        // The draw must stay between the binding steps above and the unbinding steps below,
        // because it relies on the program, texture and attribute arrays being current.
        GlUtils.checkGlError("drawFBO");

        //运行指令集。 绘制
        LayerShader.gxo2(width, height);
        GlUtils.checkGlError("drawFBO");


        //禁止顶点数组的句柄
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        //解绑纹理
        GLES20.glBindTexture(textureTarget, 0);
        //解绑程序GPU
        GLES20.glUseProgram(0);

        // Rebinding framebuffer 0 sends later draws by other code to the default framebuffer
        // instead of this texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

    }

    /**
     * The vertex shader passes position straight to gl_Position, so positions are expected in clip
     * space (-1 to 1). The attribute locations cached here are reused on every drawFBO call, and
     * the program handle is both stored and returned.
     */
    public int loaderShader() {
        //在GPU中创建着色器程序，返回程序句柄
        programId = GlHelper.createProgram("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\nvoid main() {\n    gl_Position = position;\n    textureCoordinate = (inputTextureCoordinate).xy;\n}\n",
                "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 textureCoordinate;\nuniform samplerExternalOES inputImageTexture;\nvoid main() {\n    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}\n");

        positionLocation = GLES20.glGetAttribLocation(programId, "position");
        GlUtils.checkLocation(positionLocation, "position");
        //输入纹理坐标。
        textureCoordLocation = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        GlUtils.checkLocation(textureCoordLocation, "inputTextureCoordinate");
        return programId;
    }

    /**
     * 得到FBO中，color0的texture;
     */
    public int getTextureID() {
        // This holds the output of the most recent drawFBO. After release the array is null, so
        // calling this throws a NullPointerException.
        return texture[0];
    }

    /**
     * 释放相关资源;
     */
    public void release() {
        Log.i("lansosdk", "deleting program " + programId);
        GLES20.glDeleteProgram(programId);
        // Setting the handle to -1 marks the program as deleted. The null checks below make a
        // second release skip the already-deleted buffers.
        programId = -1;

        if (framebuffer != null) {
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
            framebuffer = null;
        }

        if (texture != null) {
            GLES20.glDeleteTextures(1, texture, 0);
            texture = null;
        }
        if (renderbuffer != null) {
            GLES20.glDeleteRenderbuffers(1, renderbuffer, 0);
            renderbuffer = null;
        }

    }

    /**
     * Creates the external texture that drawFBO expects as its input. Its minify filter is
     * nearest, its magnify filter is linear, and both axes clamp to the edge.
     */
    public static int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtils.checkGlError("createTextureObject");
        int texId = textures[0];
        int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        GLES20.glBindTexture(textureTarget, texId);
        new StringBuilder().append("glBindTexture ").append(texId);
        GlUtils.checkGlError("createTextureObject");
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtils.checkGlError("createTextureObject");
        return texId;
    }
}
