package com.lansosdk.box;

/**
 * 音频层: 在AudioLayerBase上增加时长, 以及准备, 处理, 开始和释放的步骤.
 */
public abstract class AudioLayer extends AudioLayerBase {

    protected long durationUs;
    protected boolean mixed = false;
    protected byte[] mixBuffer = new byte[4096];
    /** 音量或循环被用户改过. */
    volatile boolean changed = false;

    @Override
    public void setVolume(float volume) {
        super.setVolume(volume);
        changed = true;
    }

    @Override
    public void setLooping(boolean looping) {
        super.setLooping(looping);
        changed = true;
    }

    protected boolean prepare() {
        return true;
    }

    protected void processSource() {
    }

    public void start() {
        processSource();
    }

    public void release() {
    }
}
