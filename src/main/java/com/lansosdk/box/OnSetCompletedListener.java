/*
 * Callback with one method that is handed a success flag for a set.
 */
package com.lansosdk.box;

public interface OnSetCompletedListener {
    void onSuccess(boolean success);
}
