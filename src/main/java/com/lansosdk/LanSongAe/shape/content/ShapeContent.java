package com.lansosdk.LanSongAe.shape.content;

import java.util.List;

/**
 * A piece of a shape layer's content tree.
 */
public interface ShapeContent {
    void addChildren(List<ShapeContent> newContent, List<ShapeContent> existingContent);
}
