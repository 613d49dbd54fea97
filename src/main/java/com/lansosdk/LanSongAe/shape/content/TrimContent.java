package com.lansosdk.LanSongAe.shape.content;

import java.util.ListIterator;

/**
 * Shape content that takes over the contents drawn before it, such as a trim path.
 */
public interface TrimContent extends ShapeContent {
    void absorbContent(ListIterator<ShapeContent> contentsIter);
}
