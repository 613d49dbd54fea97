package com.lansosdk.box;

public interface OnAddPathListener {
    void onSuccess(Object result, boolean success);
    void onPercent(int percent);
    /** An LSOError code; by default nothing is done. */
    default void onError(int errorCode) {
    }
}
