package com.lansosdk.box;

public interface OnAddPathListener {
    void onSuccess(Object result, boolean success);
    void onPercent(int percent);
}
