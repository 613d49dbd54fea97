/*
 * Builds a tree of drawable layers from layer models, recursing into precompositions, and
 * registers image and text layers with the AeDrawable as it goes. Parents are linked only after
 * every child is built, so a parent may come after its child in the list. setFrame maps the frame
 * onto the child time line and pushes it to each child. draw then clips to this layer's mapped
 * size and draws the children that are in range from last to first, each with its own matrix and
 * alpha.
 */
package com.lansosdk.LanSongAe.layer.image;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.lansosdk.LanSongAe.AeComposition;
import com.lansosdk.LanSongAe.AeDrawable;
import com.lansosdk.LanSongAe.LSOAeTextLayerInfo;
import com.lansosdk.box.LSOLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A precomposition: holds child layers, sets their frames and draws them. The drawable's root
 * layer is one too.
 */
public class CompositionLayer extends BaseLayer {
    private final List<BaseLayer> layers = new ArrayList<>();
    private final Matrix childMatrix = new Matrix();
    private final RectF clipRect = new RectF();

    public CompositionLayer(AeDrawable drawable, Layer layerModel, List<Layer> layerModels, AeComposition composition) {
        super(drawable, layerModel);
        // Maps model id to built layer; if two models share an id, the later layer wins.
        Map<Long, BaseLayer> byId = new HashMap<>();
        if (layerModels != null) {
            for (Layer model : layerModels) {
                BaseLayer layer = createLayer(drawable, model, composition);
                if (layer != null) {
                    layers.add(layer);
                    byId.put(model.getId(), layer);
                }
            }
        }
        for (BaseLayer layer : layers) {
            long parentId = layer.layerModel.getParentId();
            // A negative parentId means no parent. An id that matches no layer built in this
            // composition also leaves the layer without a parent.
            if (parentId >= 0 && byId.containsKey(parentId)) {
                layer.setParentLayer(byId.get(parentId));
            }
        }
    }

    private static BaseLayer createLayer(AeDrawable drawable, Layer model, AeComposition composition) {
        switch (model.getLayerType()) {
            case Image:
                ImageLayer imageLayer = new ImageLayer(drawable, model);
                // The drawable's lists are filled during construction in model order, and a
                // precomposition's layers are added at the point where it appears.
                drawable.getImageContents().add(imageLayer);
                drawable.getImageLayers().add(imageLayer.getLayerInfo());
                return imageLayer;
            case PreComp:
                // An unknown reference id gives a null list, so this precomposition ends up with
                // no children.
                return new CompositionLayer(drawable, model, composition.getPrecomps().get(model.getRefId()), composition);
            case Text:
                TextLayer textLayer = new TextLayer(drawable, model);
                drawable.getTextLayers().add(textLayer);
                drawable.getTextLayerInfos().add(new LSOAeTextLayerInfo(model.getName(), textLayer.getText(),
                        model.getInFrame(), model.getOutFrame()));
                return textLayer;
            case Solid:
            case Null:
                // Null layers are built as SolidLayer as well.
                return new SolidLayer(drawable, model);
            default:
                LSOLog.w("Ae layer type not drawn: " + model);
                return null;
        }
    }

    public List<BaseLayer> getLayers() {
        return layers;
    }

    @Override
    void setFrame(float frame) {
        super.setFrame(frame);
        // Converts to the child time line: frame 30, start frame 10 and time stretch 2 give child
        // frame 10.
        float childFrame = (frame - layerModel.getStartFrame()) / layerModel.getTimeStretch();
        for (int i = layers.size() - 1; i >= 0; i--) {
            layers.get(i).setFrame(childFrame);
        }
    }

    /**
     * The first layer in the json is the top one, so the list is drawn from its end.
     */
    @Override
    public void draw(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
        canvas.save();
        // A size of 0 skips the clip. The rect is mapped through parentMatrix, and mapRect keeps
        // its bounding box, so a rotated layer is clipped to that box.
        if (layerWidth > 0 && layerHeight > 0) {
            clipRect.set(0, 0, layerWidth, layerHeight);
            parentMatrix.mapRect(clipRect);
            canvas.clipRect(clipRect);
        }
        for (int i = layers.size() - 1; i >= 0; i--) {
            BaseLayer layer = layers.get(i);
            if (!layer.isInRange()) {
                continue;
            }
            int alpha = layer.getOpacityAlpha(parentAlpha);
            // Opacity scales the parent alpha: parent 255 and opacity 50 give 127. Layers whose
            // alpha comes to 0 are not drawn.
            if (alpha <= 0) {
                continue;
            }
            layer.buildMatrix(parentMatrix, childMatrix);
            // A copy is passed because childMatrix is reused for the next child.
            layer.draw(canvas, new Matrix(childMatrix), alpha);
        }
        // Removes this layer's clip before the caller draws anything else.
        canvas.restore();
    }

    @Override
    public void getBounds(RectF outBounds, Matrix parentMatrix) {
        super.getBounds(outBounds, parentMatrix);
        // super stored parentMatrix in layerMatrix, so these bounds end up mapped into the
        // parent's space, unlike BaseLayer's unmapped size.
        layerMatrix.mapRect(outBounds);
    }

    @Override
    public void release() {
        for (BaseLayer layer : layers) {
            layer.release();
        }
    }
}
