/*
 * Callback with one method that is handed a success flag for a removal.
 */
package com.lansosdk.box;

public interface OnRemoveCompletedListener {
    void onSuccess(boolean success);
}
