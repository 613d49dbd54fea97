/*
 * Callback with one method that takes no arguments, run on resume.
 */
package com.lansosdk.box;

public interface OnResumeListener {
    void onResume();
}
