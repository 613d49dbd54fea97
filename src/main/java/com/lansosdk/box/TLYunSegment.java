/*
 * Declares static methods implemented in native code, with no Java logic of its own; yun3 and
 * yun31 take image bytes and return arrays of TLYunImageInfo.
 */
package com.lansosdk.box;

import android.content.Context;
import android.content.res.AssetManager;

public class TLYunSegment {


    public native static int yun0(Context context, AssetManager am, String type);
    public native static int yun1(String key, String secur,int imgHei,int imgWidth);
    public native static TLYunImageInfo[] yun3(byte[] bitmap, int width, int height, int channel, boolean onlyMask);
    public native static TLYunImageInfo[] yun31(byte[] bitmap,boolean bgEffect);
    public native static int yun4(byte[] data);
    public native static boolean yun5(String abcd,String dfff);
    public native static int yun12();
    public native static int yun2();

}
