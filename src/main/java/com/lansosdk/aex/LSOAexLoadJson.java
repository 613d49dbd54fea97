/*
 * Static helpers that parse Aex animation JSON, read from a file path or an InputStream, with
 * AeJsonLoadTask. The sync variants call AeJsonLoadTask.parse on the caller's thread and wrap its
 * result in an LSOAexDrawable, letting parse and file-open exceptions reach the caller. The async
 * variants wrap the input in a JsonReader and run an AeJsonLoadTask on AsyncTask's shared thread
 * pool. The result reaches the listener later, and the boolean return only says whether the task
 * was started.
 */
package com.lansosdk.aex;

import android.content.Context;
import android.os.AsyncTask;
import android.util.JsonReader;

import com.lansosdk.aex.loader.AeJsonLoadTask;
import com.lansosdk.box.LSOLog;
import com.lansosdk.box.OnAexJsonLoadListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 加载Json的工具类。
 */
public class LSOAexLoadJson {

    /**
     * 异步加载Json文件的静态函数。
     *
     * @param context    上下文
     * @param jsonUri    json文件地址.
     * @param cb         异步加载的回调函数
     * @return  true 开始异步加载 false 参数错误不能异步加载
     */
    public static boolean loadJsonPathAsync(Context context, String jsonUri, OnAexJsonLoadListener cb) {
        if (jsonUri != null) {
            AeJsonLoadTask asyncLoader = new AeJsonLoadTask(context, cb);
            try {
                // The file is opened here on the caller's thread, so a missing file is caught
                // below and returned as false rather than reported through the listener.
                asyncLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new JsonReader(new InputStreamReader(new FileInputStream(jsonUri))));
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }

        } else {
            LSOLog.e("LSOLoadAeJsons  loadAsync error. file not exist:" + jsonUri);
            return false;
        }
    }


    /**
     * 同步加载JSON数据流, 解析为 Aex动画.
     */
    public static LSOAexDrawable loadJsonStreamSync(InputStream inputstr) throws Exception {

        new AexComposition();
        JsonReader json = new JsonReader(new InputStreamReader(inputstr));


        return new LSOAexDrawable(AeJsonLoadTask.parse(json));

    }

    /**
     * 加载json Stream的异步方法。
     *
     * @return stream为null时返回false
     */
    public static boolean loadJsonStreamAsync(Context context, InputStream istr, OnAexJsonLoadListener cb) {
        if (istr != null) {
            AeJsonLoadTask asyncLoader = new AeJsonLoadTask(context, cb);
            // The stream is only wrapped here, and no bytes are read before the task runs on the
            // pool.
            asyncLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new JsonReader(new InputStreamReader(istr)));
            return true;
        } else {
            return false;
        }
    }

    /**
     * 同步加载JSON文件, 解析为 Aex动画.
     */
    public static LSOAexDrawable loadJsonPathSync(String jsonPath) throws Exception {

        // A missing file throws FileNotFoundException straight to the caller, unlike
        // loadJsonPathAsync, which returns false in that case.
        JsonReader json = new JsonReader(new InputStreamReader(new FileInputStream(jsonPath)));

        return new LSOAexDrawable(AeJsonLoadTask.parse(json));

    }
}
