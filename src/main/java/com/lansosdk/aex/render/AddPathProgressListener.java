/*
 * Adapts an OnAddPathListener to a ProgressCallback so FrameCacheBuilder's decode percentages
 * reach the caller. Success notifications are ignored.
 */
package com.lansosdk.aex.render;

import com.lansosdk.box.OnAddPathListener;
import com.lansosdk.box.ProgressCallback;

final class AddPathProgressListener implements OnAddPathListener
{
    private  ProgressCallback  progress;
    private AexSourceManager manager;

    AddPathProgressListener(AexSourceManager sourceManager, ProgressCallback progressCallback)
    {
        manager = sourceManager;
        progress = progressCallback;
    }
    
    @Override
    public void onSuccess(Object obj, boolean result)
    {

    }

    @Override
    public void onPercent(int pert)
    {
        // progress must be non-null; the constructor does not check it.
        progress.onProgress(pert);
    }
}
