package com.lansosdk.box;

import com.lansosdk.aex.LSOAexText;

/**
 * Told when a touch selects a text of an aex template, or selects none.
 */
public interface OnAexTextSelectedListener {
    void onSelected(LSOAexText text);

    void onCancel();
}
