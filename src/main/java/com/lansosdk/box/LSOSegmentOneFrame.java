/*
 * Checks the shared TimeUtil.busy flag and the path type before creating a SegmentBitmapTask, then
 * forwards the listener and start calls to it. The constructor throws when busy is set or the path
 * is neither an image nor a video file, so a constructed object always has a task.
 */
package com.lansosdk.box;

import android.app.Activity;

public class LSOSegmentOneFrame{

    private SegmentBitmapTask segmentTask;

    /**
     * 针对图片或视频执行分割.
     * @param context  activity
     * @param path  图片或视频名称
     * @throws Exception   运行错误.
     */
    public LSOSegmentOneFrame(Activity context, String path)throws  Exception{
        if(TimeUtil.busy.get()){
            throw new Exception("LSOSegmentBitmap error. only one instance. segment bitmap is running... ");
        }else if (TimeUtil.isImageFile(path) || TimeUtil.isVideoFile(path)){
            segmentTask=new SegmentBitmapTask(context,path);
        }else{
            throw new Exception("LSOSegmentBitmap error. not support this path "+path);
        }
    }

    public  void setOnSegmentBitmapListener(OnSegmentBitmapListener listener){
        if(segmentTask!=null){
            segmentTask.setListener(listener);
        }
    }

    /**
     *  启动
     * @return  只有成功或失败.
     */
    public boolean start(){
        if(segmentTask!=null){
            return segmentTask.start();
        }
        return false;
    }


}
