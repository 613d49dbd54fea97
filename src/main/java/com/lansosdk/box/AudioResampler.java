/*
 * Holds a native handle from LayerShader.st1() and passes byte buffers to LayerShader.st2 at a
 * fixed 44100 rate. close() or finalize() passes the handle to st3 once and then zeroes it.
 */
package com.lansosdk.box;

public final class  AudioResampler {

    private long handle=0;
    private int sampleRate=0;

    public AudioResampler(){
        handle= LayerShader.st1();
        sampleRate=44100;
    }

    public final int process(byte[] input, int length, float factor){
        if(handle!=0){
            // Both factor and its reciprocal are passed, so 2.0 sends 2.0 and 0.5. After close()
            // this returns 0.
            return LayerShader.st2(handle, input, factor, 1.0f/factor, length, 2, 2, sampleRate);
        }
        return 0;
    }
    public final void close(){
        if(handle!=0){
            LayerShader.st3(handle);
            handle=0;
        }
    }
    @Override
    protected final void finalize()  throws  Throwable{
        super.finalize();
        if(handle!=0){
            LayerShader.st3(handle);
            handle=0;
        }
    }
}
