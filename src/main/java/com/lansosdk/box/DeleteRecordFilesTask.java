package com.lansosdk.box;

final class DeleteRecordFilesTask implements Runnable {

    private LSOCameraSegmentRunnable segment;

    DeleteRecordFilesTask(LSOCameraSegmentRunnable runnable) {
        this.segment = runnable;
    }

    @Override
    public final void run() {
        // Holds listLock so the list is not changed while its files are deleted and it is cleared.
        synchronized (segment.listLock) {
            int len = segment.recordFiles.size();
            for (int i = 0; i < len; i++) {
                String p = segment.recordFiles.get(i).path;
                
                FileUtils.deleteFile(p);
            }
            // Clears the list even if a file delete failed, so the paths are dropped either way.
            segment.recordFiles.clear();
        }
    }

}
