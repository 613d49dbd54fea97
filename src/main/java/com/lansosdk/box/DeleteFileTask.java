package com.lansosdk.box;

/**
 * Deletes a file off the caller's thread.
 */
final class DeleteFileTask implements Runnable {
    private String path;
    private TaskExecutor owner;

    DeleteFileTask(TaskExecutor executor, String path) {
        owner = executor;
        this.path = path;
    }

    @Override
    public void run() {
        FileUtils.deleteFile(path);
    }
}
