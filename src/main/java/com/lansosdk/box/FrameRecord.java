package com.lansosdk.box;

/**
 * Position and time of one frame in the output file of a FrameExtractor2 or FrameCacheBuilder.
 */
final class FrameRecord{
    long  ptsUs;
    private  int   frameIndex;
    private  Object  readerRunnable;

    public FrameRecord(Object extractor,long pts,int index){
        readerRunnable=extractor;
        this.ptsUs=pts;
        this.frameIndex=index;
    }
}
