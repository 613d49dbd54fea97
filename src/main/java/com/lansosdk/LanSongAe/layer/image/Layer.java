/*
 * Immutable model of one parsed layer, built in a single constructor call by the parser and then
 * read through getters by the drawing layers. The only mutable parts are effects and grayscale,
 * which the parser fills in after construction from the layer's effect list. References passed to
 * the constructor, lists included, are stored as given, so a caller that later changes such a list
 * changes this layer too.
 */
package com.lansosdk.LanSongAe.layer.image;

import com.lansosdk.LanSongAe.AeComposition;
import com.lansosdk.LanSongAe.animation.keyframe.Keyframe;
import com.lansosdk.LanSongAe.layer.TextDocument;
import com.lansosdk.LanSongAe.layer.animatable.AnimatableTransform;
import com.lansosdk.LanSongAe.layer.animatable.AnimatableValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The model of one layer as parsed from the json. Frames (startFrame, inFrame, outFrame) are on
 * the time line of the composition that holds the layer.
 */
public class Layer {

    /**
     * One effect on the layer; value is the effect's first setting (the blur amount of a blur).
     */
    public static class Effect {
        /**
         * Kept exactly as written in the json; the parser matched it case-insensitively on "blur"
         * before creating the entry.
         */
        public final String name;
        public final float value;

        public Effect(String name, float value) {
            this.name = name;
            this.value = value;
        }
    }

    private final List<?> shapes;
    private final AeComposition composition;
    private final String name;
    private final long id;
    private final LayerType layerType;
    private final long parentId;
    private final String refId;
    private final List<?> masks;
    private final AnimatableTransform transform;
    /**
     * Size of a solid layer, from the json's sw and sh; 0 when those keys are absent.
     */
    private final int solidWidth;
    private final int solidHeight;
    /**
     * ARGB colour from sc; it is 0, fully transparent, when the key is absent or unparsable, and
     * SolidLayer draws nothing for an alpha of 0.
     */
    private final int solidColor;
    /**
     * Raw stretch factor; read it through getTimeStretch, which maps 0 to 1.
     */
    private final float timeStretch;
    private final float startFrame;
    /**
     * Size of a precomposition layer's content, from the json's w and h; 0 when absent.
     */
    private final int preCompWidth;
    private final int preCompHeight;
    /**
     * Null for layers without a text block in the json, so TextLayer has to handle a missing
     * document.
     */
    private final AnimatableValue<TextDocument> text;
    private final Object textProperties;
    private final List<Keyframe<Float>> inOutKeyframes;
    private final MatteType matteType;
    private final AnimatableValue<Float> timeRemapping;
    private final float inFrame;
    private final float outFrame;

    /**
     * Filled by the parser after construction, one entry per blur effect found, in json order;
     * empty when there is none.
     */
    public List<Effect> effects = new ArrayList<Effect>();
    /**
     * Set by the parser when any effect name contains black, gray or grey; a name that also
     * contains blur counts only as a blur.
     */
    public boolean grayscale;

    /**
     * Takes every field in one call and neither checks nor defaults anything; the parser supplies
     * defaults such as -1 for a missing id or parent.
     */
    public Layer(List<?> shapes, AeComposition composition, String name, long id, LayerType layerType,
                 long parentId, String refId, List<?> masks, AnimatableTransform transform,
                 int solidWidth, int solidHeight, int solidColor, float timeStretch, float startFrame,
                 int preCompWidth, int preCompHeight, AnimatableValue<TextDocument> text,
                 Object textProperties, List<Keyframe<Float>> inOutKeyframes, MatteType matteType,
                 AnimatableValue<Float> timeRemapping, float inFrame, float outFrame) {
        this.shapes = shapes;
        this.composition = composition;
        this.name = name;
        this.id = id;
        this.layerType = layerType;
        this.parentId = parentId;
        this.refId = refId;
        this.masks = masks;
        this.transform = transform;
        this.solidWidth = solidWidth;
        this.solidHeight = solidHeight;
        this.solidColor = solidColor;
        this.timeStretch = timeStretch;
        this.startFrame = startFrame;
        this.preCompWidth = preCompWidth;
        this.preCompHeight = preCompHeight;
        this.text = text;
        this.textProperties = textProperties;
        this.inOutKeyframes = inOutKeyframes;
        this.matteType = matteType;
        this.timeRemapping = timeRemapping;
        this.inFrame = inFrame;
        this.outFrame = outFrame;
    }

    public AeComposition getComposition() {
        return composition;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public LayerType getLayerType() {
        return layerType;
    }

    /**
     * -1 when the json has no parent key, since the parser passes that default.
     */
    public long getParentId() {
        return parentId;
    }

    /**
     * The json's refId string, or null when absent; the parser keys precompositions and images by
     * asset id in the same string form.
     */
    public String getRefId() {
        return refId;
    }

    public AnimatableTransform getTransform() {
        return transform;
    }

    public int getSolidWidth() {
        return solidWidth;
    }

    public int getSolidHeight() {
        return solidHeight;
    }

    public int getSolidColor() {
        return solidColor;
    }

    /**
     * 0 (as on the root container) counts as 1.
     */
    public float getTimeStretch() {
        // Example: sr 0.5 returns 0.5, and an explicit sr 0 returns 1; the parser already defaults
        // a missing sr to 1.
        return timeStretch == 0f ? 1f : timeStretch;
    }

    public float getStartFrame() {
        return startFrame;
    }

    public int getPreCompWidth() {
        return preCompWidth;
    }

    public int getPreCompHeight() {
        return preCompHeight;
    }

    public AnimatableValue<TextDocument> getTextFrame() {
        return text;
    }

    public MatteType getMatteType() {
        return matteType;
    }

    public float getInFrame() {
        return inFrame;
    }

    public float getOutFrame() {
        return outFrame;
    }

    @Override
    public String toString() {
        // Debug text such as "Layer bg type:Solid id:1 parent:-1 ref:null frames:0.0-90.0".
        return "Layer " + name + " type:" + layerType + " id:" + id + " parent:" + parentId + " ref:" + refId
                + " frames:" + inFrame + "-" + outFrame;
    }
}
