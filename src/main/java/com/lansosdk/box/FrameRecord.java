package com.lansosdk.box;

/**
 * Position and time of one frame in the FrameExtractor2 output file.
 */
final class FrameRecord{
    long  ptsUs;
    private  int   frameIndex;
    private  FrameExtractor2  readerRunnable;

    public FrameRecord(FrameExtractor2 extractor,long pts,int index){
        readerRunnable=extractor;
        this.ptsUs=pts;
        this.frameIndex=index;
    }
}
