/*
 * Parses an aex json in an AsyncTask. doInBackground runs the parse on a worker thread, and
 * onPostExecute hands the result to the listener on the UI thread. The listener gets a success
 * flag that is false whenever parsing threw.
 */
package com.lansosdk.aex.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.JsonReader;

import com.lansosdk.aex.AexComposition;
import com.lansosdk.aex.parser.AexCompositionParser;
import com.lansosdk.box.LSOLog;
import com.lansosdk.box.OnAexJsonLoadListener;

import java.io.IOException;

/**
 * Parses an aex json off the calling thread and hands the composition to the callback on the
 * main thread.
 */
public class AeJsonLoadTask extends AsyncTask<JsonReader, Void, AexComposition> {
    private final Context context;
    private final OnAexJsonLoadListener callback;

    public AeJsonLoadTask(Context context, OnAexJsonLoadListener callback) {
        this.context = context;
        this.callback = callback;
    }

    public static AexComposition parse(JsonReader reader) throws Exception {
        try {
            return AexCompositionParser.parse(reader);
        } finally {
            // The reader is closed whether parsing returns or throws, so callers of this static
            // form need not close it.
            reader.close();
        }
    }

    @Override
    protected AexComposition doInBackground(JsonReader... readers) {
        try {
            // Only the first reader is parsed. Any exception is logged and becomes a null result,
            // which is then reported as a failed load.
            return parse(readers[0]);
        } catch (Exception e) {
            LSOLog.e("aex json parse error", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(AexComposition composition) {
        if (callback != null) {
            callback.onLoadCompleted(composition != null, composition);
        }
    }
}
