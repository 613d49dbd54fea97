/*
 * Opens a media file and exposes its width, height and duration, reusing metadata already
 * registered with the ExportHolder for the same path when there is any. For a new file the
 * constructor prepares a MediaSource and accepts it only if it has video, a duration above zero
 * and at most 1800, and passes two further support checks. In that case the VideoMeta is created
 * lazily by getSource.
 */
package com.lansosdk.box;

import com.lansosdk.LanSongAe.loader.AexJsonLoader;

import java.io.IOException;

/**
 * 资源描述类.
 */
public final class MediaAsset {


    protected MediaSource media;
    private VideoMeta source;

    private String path;
    private boolean closed = false;


    /**
     * 预初始化文件,获取视频媒体的宽高,时间等.<br>
     *
     * @param videoPath 文件路径.
     * @throws IOException
     * @throws LSOFileNotSupportException
     */
    public MediaAsset(String videoPath) throws IOException,LSOFileNotSupportException {

        source = ExportHolder.getInstance().findMeta(videoPath);

        if (source != null) {
            source.prepare();
            media = source.source;
        } else {
            media = new MediaSource(videoPath);

            // Failing prepare, having no video or a duration out of range gives IOException;
            // passing these but failing the support checks gives LSOFileNotSupportException.
            if(media.prepare() && media.hasVideo() && media.vDuration>0 && media.vDuration<=1800){
                path = videoPath;

                if(AexJsonLoader.isFileSupported(path) && TimeUtil.closeNativeHandle(path)){
                }else{
                    throw new LSOFileNotSupportException("LSOAsset error.ExtHWBefore not support.. info is : " + media.toString());
                }
            }else{
                throw new  IOException("LSOAsset ERROR. input file error. media Info :" +media);
            }
        }
    }

    public final int getWidth() {
        return media.getWidth();
    }

    public final int getHeight() {
        return media.getHeight();
    }

    public final long getDurationUs(){
        return media.getDurationUs();
    }

    protected final VideoMeta getSource() {
        // Only a freshly opened file reaches here with a null source; the meta is fetched from
        // ExportHolder, prepared once and cached.
        if (source == null) {
            source = ExportHolder.getInstance().getOrCreate(media);
            source.prepare();
        }

        return source;
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
    }
}
