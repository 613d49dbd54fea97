/*
 * Deletes each recorded segment file from disk and then empties recordFiles. It holds recordLock
 * throughout, so code that also locks recordLock sees either the full list or an empty one.
 */
package com.lansosdk.box;

final class CameraDeleteFilesTask implements Runnable {
    private LSOCameraRunnable runnable;

    CameraDeleteFilesTask(LSOCameraRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        synchronized (runnable.recordLock) {
            for (int i=0; i<runnable.recordFiles.size(); ++i) {
                FileUtils.deleteFile(runnable.recordFiles.get(i).path);
            }
            runnable.recordFiles.clear();
        }
    }
}
