package com.lansosdk.LanSongAe.shape.content;

import android.graphics.Path;

/**
 * Shape content that gives a path.
 */
public interface PathContent extends ShapeContent {
    Path getPath();
}
