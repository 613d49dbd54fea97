package com.lansosdk.LanSongAe.layer.image;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.lansosdk.LanSongAe.AeComposition;
import com.lansosdk.LanSongAe.AeDrawable;
import com.lansosdk.LanSongAe.LSOAeImage;
import com.lansosdk.LanSongAe.LSOAeImageLayer;
import com.lansosdk.LanSongAe.animation.keyframe.LanSongBaseKeyframeAnimation;
import com.lansosdk.LanSongAe.shape.keyframe.TransformKeyframeAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawing base of every layer. The holder (a CompositionLayer) sets the frame, then calls
 * draw with a matrix that already holds this layer's transform and its parents', and an alpha
 * that holds its opacity.
 */
public abstract class BaseLayer {
    protected final AeDrawable drawable;
    protected final Layer layerModel;
    protected final Matrix layerMatrix = new Matrix();
    protected final TransformKeyframeAnimation transform;
    protected final EffectConfig effectConfig = new EffectConfig();
    protected int layerWidth;
    protected int layerHeight;
    protected long layerId;
    /**
     * How long the layer is shown, from its in to its out frame.
     */
    public long durationUs;
    protected float frame;

    private BaseLayer parentLayer;
    private final List<LanSongBaseKeyframeAnimation<?, ?>> animations = new ArrayList<>();

    /**
     * Size comes from the layer kind. An image layer whose referenced image is not in the
     * composition keeps width and height 0, and CompositionLayer.draw then skips clipping for it.
     */
    BaseLayer(AeDrawable drawable, Layer layerModel) {
        this.drawable = drawable;
        this.layerModel = layerModel;
        this.layerId = layerModel.getId();
        this.transform = layerModel.getTransform().createAnimation();
        // Registers the transform's keyframe animations here, so that setFrame advances them with
        // the layer's own animations.
        transform.addAnimationsToLayer(this);

        AeComposition composition = layerModel.getComposition();
        switch (layerModel.getLayerType()) {
            case Image:
                LSOAeImage image = composition.getImages().get(layerModel.getRefId());
                if (image != null) {
                    layerWidth = image.getWidth();
                    layerHeight = image.getHeight();
                }
                break;
            case Solid:
                layerWidth = layerModel.getSolidWidth();
                layerHeight = layerModel.getSolidHeight();
                break;
            case PreComp:
                layerWidth = layerModel.getPreCompWidth();
                layerHeight = layerModel.getPreCompHeight();
                break;
            // Text, Null, Shape and Unknown layers take the size of the whole composition.
            default:
                layerWidth = composition.getWidth();
                layerHeight = composition.getHeight();
                break;
        }
        float frameRate = composition.getFrameRate();
        // A frame rate of 0 or less leaves durationUs at 0 instead of dividing by it. Example: in
        // frame 0, out frame 75 at 25 fps gives 3,000,000 us.
        if (frameRate > 0) {
            durationUs = (long) ((layerModel.getOutFrame() - layerModel.getInFrame()) * 1000000f / frameRate);
        }
    }

    public void addAnimation(LanSongBaseKeyframeAnimation<?, ?> animation) {
        // Null is ignored, so a text layer without a text document can pass its missing animation
        // here.
        if (animation != null) {
            animations.add(animation);
        }
    }

    void setParentLayer(BaseLayer parentLayer) {
        this.parentLayer = parentLayer;
    }

    /**
     * @param progress 0..1 over the whole composition of the drawable.
     */
    public void setProgress(float progress) {
        AeComposition composition = layerModel.getComposition();
        // Example: progress 0.5 with start frame 0 and end frame 100 gives frame 50.
        setFrame(composition.getStartFrame() + progress * (composition.getEndFrame() - composition.getStartFrame()));
    }

    /**
     * @param frame the frame on the time line of the composition that holds this layer.
     */
    void setFrame(float frame) {
        this.frame = frame;
        for (int i = 0; i < animations.size(); i++) {
            animations.get(i).setProgress(frame);
        }
    }

    /**
     * Shown from the in frame up to, not including, the out frame.
     */
    boolean isInRange() {
        return frame >= layerModel.getInFrame() && frame < layerModel.getOutFrame();
    }

    /**
     * parentMatrix, then the transforms of the parent chain, then this layer's own.
     */
    void buildMatrix(Matrix parentMatrix, Matrix out) {
        out.set(parentMatrix);
        List<BaseLayer> chain = new ArrayList<>();
        // Inserting at index 0 puts the outermost parent first. The contains check ends the walk
        // at a loop in the parent links instead of running forever.
        for (BaseLayer p = parentLayer; p != null && !chain.contains(p); p = p.parentLayer) {
            chain.add(0, p);
        }
        for (BaseLayer p : chain) {
            // Each preConcat applies after the matrices before it, in the space of the layer
            // below. Points are therefore mapped by this layer's own transform first, then by each
            // parent outward, then by parentMatrix.
            out.preConcat(p.transform.getMatrix());
        }
        out.preConcat(transform.getMatrix());
    }

    int getOpacityAlpha(int parentAlpha) {
        Integer opacity = transform.getOpacity().getValue();
        // A missing opacity counts as 100. Example: parentAlpha 255 at opacity 50 gives 127,
        // truncated.
        int o = opacity == null ? 100 : opacity;
        return (int) (parentAlpha * o / 100f);
    }

    public abstract void draw(Canvas canvas, Matrix parentMatrix, int parentAlpha);

    /**
     * Sets outBounds to the layer's own size, unmapped, and keeps parentMatrix in layerMatrix.
     */
    public void getBounds(RectF outBounds, Matrix parentMatrix) {
        // The bounds stay in the layer's own space here; CompositionLayer maps them through the
        // kept matrix.
        outBounds.set(0, 0, layerWidth, layerHeight);
        layerMatrix.set(parentMatrix);
    }

    public void release() {
    }

    public String getLayerName() {
        return layerModel.getName();
    }

    public String getImageName() {
        LSOAeImage image = layerModel.getComposition().getImages().get(layerModel.getRefId());
        return image != null ? image.getFileName() : null;
    }

    public int getWidth() {
        return layerWidth;
    }

    public int getHeight() {
        return layerHeight;
    }

    public LSOAeImageLayer getLayerInfo() {
        return new LSOAeImageLayer(getLayerName(), layerModel.getRefId(), getImageName(), layerWidth, layerHeight,
                layerModel.getInFrame(), layerModel.getOutFrame(), durationUs);
    }
}
