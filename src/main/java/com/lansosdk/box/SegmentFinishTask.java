/*
 * Runnable that closes the pending record segment: it stops it, stores its path and duration as an
 * LSORecordFile, adds the duration to the recorded total, resets the segment fields and then calls
 * signalStart. With no segment pending it does nothing, so a repeated run adds the duration only
 * once.
 */
package com.lansosdk.box;

/*
 * 保存当前分段的录制文件, 累计录制时长.
 */
final class SegmentFinishTask implements Runnable {

    private LSOCameraSegmentRunnable segment;

    SegmentFinishTask(LSOCameraSegmentRunnable s) {
        this.segment = s;
    }

    @Override
    public final void run() {

        if (segment.pendingRecordSegment != null) {

            String path = segment.pendingRecordSegment.stop();
         
            segment.recordFiles.add(new LSORecordFile(segment.pendingRecordSegment.getDuration(), path));
            segment.recordedDurationUs += segment.pendingRecordSegment.getDuration();
           
            
            segment.segmentStartUs = 0;

            segment.pendingRecordSegment = null;

            segment.saveThread = null;

            // Runs last, after the file list, the total and the segment state are updated.
            segment.signalStart();
        }
    }
}
