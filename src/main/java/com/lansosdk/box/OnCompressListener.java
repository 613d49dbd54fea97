package com.lansosdk.box;

/**
 * Percent of a compress step, then whether it succeeded.
 */
public interface OnCompressListener {
    void onPercent(int percent);

    void onSuccess(boolean success);
}
