/*
 * Writes each PCM block passed to samplesInput into a CacheFileWriter on path. Blocks arriving
 * before start() or after close() are dropped, because no writer exists then.
 */
package com.lansosdk.box;

/**
 * 保存SampleManager混合后的PCM数据到文件.
 */
public class SampleSave implements IAudioLayerInput {

    private String path;
    private CacheFileWriter writer;

    public SampleSave(String path) {
        this.path = path;
    }

    /**
     * 打开文件, 在混合开始前调用.
     */
    public void start() {
        if (writer == null) {
            writer = new CacheFileWriter(path);
        }
    }

    @Override
    public void samplesInput(byte[] samples, long ptsUs) {
        if (writer != null) {
            writer.write(samples);
        }
    }

    /**
     * 关闭文件, 返回保存的路径.
     */
    public String close() {
        if (writer != null) {
            writer.close();
            // Clearing the writer makes repeated close() calls harmless and lets a later start()
            // open a new writer.
            writer = null;
        }
        return path;
    }
}
