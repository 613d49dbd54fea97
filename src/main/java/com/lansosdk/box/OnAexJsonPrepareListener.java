package com.lansosdk.box;

/**
 * Told when a template module is prepared. info is the module, an error message, or null.
 */
public interface OnAexJsonPrepareListener {
    void onPrepared(boolean isSuccess, Object info);
}
