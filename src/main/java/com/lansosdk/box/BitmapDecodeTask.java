/*
 * Runs AsyncBitmap's decode on a background thread under the shared AsyncBitmap lock, stores the
 * result in the owner, then clears the owner's thread handle.
 */
package com.lansosdk.box;

final class BitmapDecodeTask implements Runnable {
    private AsyncBitmap owner;
    BitmapDecodeTask(AsyncBitmap bitmapInfo) { this.owner = bitmapInfo; }

    @Override
    public final void run() {
        Object obj = AsyncBitmap.LOCK; ;
        synchronized (obj) {
          this.owner.bitmap = this.owner.decodeBitmap(this.owner.path);
        }
        
        this.owner.decodeThread = null;
      }
}
