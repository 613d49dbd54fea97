/*
 * Decides for each source whether to use soft decoding. The size must match one of three listed
 * pixel counts or have both sides divisible by 16, and must stay under 1920x1080. A static counter
 * limits how many times it answers yes.
 */
package com.lansosdk.box;

public final class DecodeModeChecker {
    private static int decodeModeCount = 0;

    /**
     *判断是否需要软解, 需要软解的次数达到5次后不再返回true.
     */
    public static boolean shouldUseSoftDecode(MediaSource source) {
        boolean useSoftDecode = false;

        if(((source.vWidth*source.vHeight==944640)   ||  //720X1312
                (source.vWidth*source.vHeight==518400)    ||  //720X720
                (source.vWidth*source.vHeight==522240)    ||
                (source.vWidth%16==0&&source.vHeight%16==0))&&   //宽高都是16的倍数
                ((source.vWidth*source.vHeight<1920*1080))){   //小于1920X1080
            useSoftDecode=true;
        }
        // A qualifying size is still turned down when vPixelFmt is null or
        // TimeUtil.closeNativeHandle returns false for the file path.
        if(useSoftDecode&&(source.vPixelFmt ==null||  (!TimeUtil.closeNativeHandle(source.filePath)))){
            useSoftDecode=false;
        }
        if(useSoftDecode){
            decodeModeCount++;
        }
       // The counter is raised before this test, so only the first four qualifying calls in the
       // process return true.
       if(useSoftDecode&&decodeModeCount<5){
           return true;
       }else{
           return false;
       }
    }
}
