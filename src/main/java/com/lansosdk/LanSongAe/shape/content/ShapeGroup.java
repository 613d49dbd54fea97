/*
 * Groups a list of shape contents built from models and applies an optional animated transform to
 * all of them. The constructor builds the children, takes the first AnimatableTransform model as
 * the group transform, and lets trim contents absorb their neighbours. getPath, draw and getBounds
 * then walk the children from last to first using one shared matrix that includes the transform.
 * Transform changes call invalidate(), which asks the owning drawable to redraw.
 */
package com.lansosdk.LanSongAe.shape.content;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.lansosdk.LanSongAe.AeDrawable;
import com.lansosdk.LanSongAe.layer.animatable.AnimatableTransform;
import com.lansosdk.LanSongAe.layer.image.BaseLayer;
import com.lansosdk.LanSongAe.layer.shape.ShapeGroupModel;
import com.lansosdk.LanSongAe.shape.keyframe.AnimationListener;
import com.lansosdk.LanSongAe.shape.keyframe.TransformKeyframeAnimation;
import com.lansosdk.box.ProcessorFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a group of shape contents with an optional transform.
 */
public final class ShapeGroup implements DrawableContent, PathContent, AnimationListener {
    /**
     * Shared scratch matrix that getPath, draw and getBounds each overwrite at the start of the
     * call.
     */
    private final Matrix matrix = new Matrix();
    /**
     * getPath returns this same object, so each call rebuilds it and overwrites the previous
     * result.
     */
    private final Path path = new Path();
    private final String name;
    private final AeDrawable drawable;
    private final List<ShapeContent> contents;

    private TransformKeyframeAnimation transform;

    /**
     * Models whose createProcessor returns null produce no child, so the list can be shorter than
     * the model list.
     */
    private static List<ShapeContent> createContents(AeDrawable drawable, BaseLayer layer, List<ProcessorFactory> contentModels) {
        List<ShapeContent> contents = new ArrayList<>(contentModels.size());
        for (int i = 0; i < contentModels.size(); i++) {
            ProcessorFactory contentModel = contentModels.get(i);
            ShapeContent content = contentModel.createProcessor(drawable, layer);
            if (content != null) {
                contents.add(content);
            }
        }
        return contents;
    }

    /**
     * Only the first transform model counts; any later ones are ignored.
     */
    private static AnimatableTransform findTransform(List<ProcessorFactory> contentModels) {
        for (int i = 0; i < contentModels.size(); i++) {
            ProcessorFactory contentModel = contentModels.get(i);
            if (contentModel instanceof AnimatableTransform) {
                return (AnimatableTransform) contentModel;
            }
        }
        return null;
    }

    public ShapeGroup(AeDrawable drawable, BaseLayer layer, ShapeGroupModel shapeGroup) {
        this(drawable, layer, shapeGroup.getName(), createContents(drawable, layer, shapeGroup.getItems()), findTransform(shapeGroup.getItems()));
    }

    ShapeGroup(AeDrawable drawable, BaseLayer layer, String name, List<ShapeContent> contents,
               AnimatableTransform transform) {
        this.name = name;
        this.drawable = drawable;
        this.contents = contents;

        if (transform != null) {
            this.transform = transform.createAnimation();
            this.transform.addAnimationsToLayer(layer);
            this.transform.addListener(this);
        }

        // Trim contents are collected from last to first and then taken from the end of that list,
        // so absorbContent runs in list order. Each one gets an iterator positioned after the last
        // child.
        List<TrimContent> greedyContents = new ArrayList<>();
        for (int i = contents.size() - 1; i >= 0; i--) {
            ShapeContent content = contents.get(i);
            if (content instanceof TrimContent) {
                greedyContents.add((TrimContent) content);
            }
        }
        for (int i = greedyContents.size() - 1; i >= 0; i--) {
            greedyContents.get(i).absorbContent(contents.listIterator(contents.size()));
        }
    }

    @Override
    public void invalidate() {
        drawable.invalidateSelf();
    }

    @Override
    public void addChildren(List<ShapeContent> newContent, List<ShapeContent> existingContent) {
        // Children are visited from last to first. Each receives, as new content, the incoming
        // content plus the children after it, and, as existing content, the children before it.
        List<ShapeContent> myNewContent = new ArrayList<>(newContent.size() + contents.size());
        myNewContent.addAll(newContent);
        for (int i = contents.size() - 1; i >= 0; i--) {
            ShapeContent content = contents.get(i);
            content.addChildren(myNewContent, contents.subList(0, i));
            myNewContent.add(content);
        }
    }

    @Override
    public Path getPath() {
        matrix.reset();
        // Only the group's own transform is applied here, not any parent matrix.
        if (transform != null) {
            matrix.set(transform.getMatrix());
        }
        path.reset();

        for (int i = contents.size() - 1; i >= 0; i--) {
            ShapeContent content = contents.get(i);
            if (content instanceof PathContent) {
                path.addPath(((PathContent) content).getPath(), matrix);
            }
        }
        return path;
    }

    @Override
    public void draw(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
        matrix.set(parentMatrix);

        int alpha = parentAlpha;
        if (transform != null) {
            matrix.preConcat(transform.getMatrix());
            // Opacity is a percentage that scales parentAlpha: 50% of 200 gives about 100, with
            // the int cast truncating.
            alpha = (int) (transform.getOpacity().getValue().intValue() / 100f * parentAlpha / 255f * 255);
        }
        // The last child is drawn first, so earlier children end up on top.
        for (int i = contents.size() - 1; i >= 0; i--) {
            Object content = contents.get(i);
            if (content instanceof DrawableContent) {
                ((DrawableContent) content).draw(canvas, matrix, alpha);
            }
        }
    }

    private final RectF bounds = new RectF();

    @Override
    public void getBounds(RectF outBounds, Matrix parentMatrix) {
        matrix.set(parentMatrix);
        if (transform != null) {
            matrix.preConcat(transform.getMatrix());
        }
        // outBounds is merged into rather than cleared: if it is empty it takes the first child's
        // box, otherwise it grows to the union.
        bounds.set(0, 0, 0, 0);
        for (int i = contents.size() - 1; i >= 0; i--) {
            ShapeContent content = contents.get(i);
            if (content instanceof DrawableContent) {
                ((DrawableContent) content).getBounds(bounds, matrix);
                if (outBounds.isEmpty()) {
                    outBounds.set(bounds);
                } else {
                    float ml =outBounds.left;
                    float mt =outBounds.top;
                    float mr =outBounds.right;
                    float mb =outBounds.bottom;
                    float l$ = bounds.left;
                    float t$ = bounds.top;
                    float r$ = bounds.right;
                    float b$ =bounds.bottom;
                    outBounds.set(
                            Math.min(ml, l$),
                            Math.min(mt, t$),
                            Math.max(mr, r$),
                            Math.max(mb, b$));
                }
            }
        }
    }
}
