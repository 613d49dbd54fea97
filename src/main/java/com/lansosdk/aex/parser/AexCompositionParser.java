/*
 * Turns a parsed animation composition into per-frame placements. parse reads the json through
 * CompositionParser, and collect walks the layer tree bottom first, descending into
 * precompositions while carrying a stack of container levels. computeFrames replays each level's
 * keyframed transforms frame by frame into one matrix, and from it derives each visible frame's
 * centre, scale, rotation and opacity. createBody copies the result into an AexImageBody for
 * AexComposition. The same animation instances serve every frame of a layer, so setProgress is
 * called before each matrix read.
 */
package com.lansosdk.aex.parser;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.JsonReader;

import com.lansosdk.LanSongAe.AeComposition;
import com.lansosdk.LanSongAe.LSOAeImage;
import com.lansosdk.LanSongAe.layer.TextDocument;
import com.lansosdk.LanSongAe.layer.image.Layer;
import com.lansosdk.LanSongAe.layer.image.LayerType;
import com.lansosdk.LanSongAe.parser.CompositionParser;
import com.lansosdk.LanSongAe.shape.keyframe.TransformKeyframeAnimation;
import com.lansosdk.aex.AexComposition;
import com.lansosdk.aex.model.frame.AexFrameParam;
import com.lansosdk.aex.render.AexImageBody;
import com.lansosdk.aex.render.AexTextSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an animation json (the same format the canvas engine reads) into an AexComposition. For
 * every image and text layer, also inside precompositions, it works out one AexFrameParam per
 * composition frame from the layer's keyframed transform, its parents' and its precomps'.
 */
public final class AexCompositionParser {

    private AexCompositionParser() {
    }

    /**
     * One container level of a layer: the layer model and its transforms, parent chain first.
     */
    private static final class Level {
        /**
         * The layer at this level; its in/out frames, start frame and time stretch map time into
         * the next level down.
         */
        final Layer model;
        /**
         * Transforms from the top ancestor down to the layer itself, so the last entry is the
         * layer's own.
         */
        final List<TransformKeyframeAnimation> chain;

        Level(Layer model, List<TransformKeyframeAnimation> chain) {
            this.model = model;
            this.chain = chain;
        }
    }

    public static AexComposition parse(JsonReader reader) throws IOException {
        return parse(CompositionParser.parse(reader));
    }

    public static AexComposition parse(AeComposition ae) {
        AexComposition composition = new AexComposition();
        int start = (int) ae.getStartFrame();
        int end = (int) ae.getEndFrame();
        // Start and end frames are truncated to ints, and the count is clamped at zero; for
        // example, start 0 and end 90 give 90 frames.
        composition.setSize(ae.getWidth(), ae.getHeight(), ae.getFrameRate(), Math.max(0, end - start));
        for (LayerFrames frames : computeLayers(ae)) {
            // Each computed layer becomes one body, added in drawing order.
            composition.addLayer(createBody(ae, frames));
        }
        return composition;
    }

    /**
     * The json lists the top layer first; layers are added bottom first, in drawing order.
     */
    private static void collect(AeComposition ae, List<LayerFrames> result, List<Layer> layers, List<Level> outer) {
        // A null layer list adds nothing.
        if (layers == null) {
            return;
        }
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            // Each layer gets its own copy of the outer levels, so siblings do not share the list
            // they extend.
            List<Level> levels = new ArrayList<>(outer);
            levels.add(new Level(layer, chainOf(layer, layers)));
            if (layer.getLayerType() == LayerType.PreComp) {
                // A precomp adds its inner layers with this layer as their outer level. Layer
                // types other than image, text and precomp are skipped.
                collect(ae, result, ae.getPrecomps().get(layer.getRefId()), levels);
            } else if (layer.getLayerType() == LayerType.Image || layer.getLayerType() == LayerType.Text) {
                LayerFrames frames = computeFrames(ae, layer, levels);
                // Layers that are never visible, and text layers with no first keyframe, come back
                // null and are left out.
                if (frames != null) {
                    result.add(frames);
                }
            }
        }
    }

    private static List<TransformKeyframeAnimation> chainOf(Layer layer, List<Layer> siblings) {
        List<TransformKeyframeAnimation> chain = new ArrayList<>();
        chain.add(layer.getTransform().createAnimation());
        long parentId = layer.getParentId();
        int guard = 0;
        // Parents are looked up only among siblings. The guard caps the walk at the sibling count,
        // so a parent cycle ends, and an unmatched parent id ends it too.
        while (parentId >= 0 && guard++ < siblings.size()) {
            Layer parent = null;
            for (Layer l : siblings) {
                if (l.getId() == parentId) {
                    parent = l;
                    break;
                }
            }
            if (parent == null) {
                break;
            }
            // Inserted at the front so the chain reads ancestor first.
            chain.add(0, parent.getTransform().createAnimation());
            parentId = parent.getParentId();
        }
        return chain;
    }

    /**
     * The frames of one image or text layer: its model, its text (null for an image), its size,
     * its visible range in composition frames [inFrame, outFrame) and one param per visible
     * frame.
     */
    public static final class LayerFrames {
        public Layer layer;
        public TextDocument text;
        public String imageName;
        public int width;
        public int height;
        public int inFrame;
        public int outFrame;
        public long startUs;
        public long durationUs;
        public final List<AexFrameParam> params = new ArrayList<>();
    }

    /**
     * Every image and text layer of the composition, in drawing order (bottom first).
     */
    public static List<LayerFrames> computeLayers(AeComposition ae) {
        List<LayerFrames> result = new ArrayList<>();
        collect(ae, result, ae.getLayers(), new ArrayList<Level>());
        return result;
    }

    private static AexImageBody createBody(AeComposition ae, LayerFrames frames) {
        AexImageBody body;
        // Text layers are keyed by layer name and carry their first keyframe's text spec; image
        // layers are keyed by their image refId.
        if (frames.text != null) {
            TextDocument document = frames.text;
            body = new AexImageBody(new AexTextSpec(document.text, document.fontName, document.color, document.size));
            body.imageId = frames.layer.getName();
        } else {
            body = new AexImageBody();
            body.imageId = frames.layer.getRefId();
        }
        body.imageName = frames.imageName;
        body.imageWidth = frames.width;
        body.imageHeight = frames.height;
        body.compWidth = ae.getWidth();
        body.compHeight = ae.getHeight();
        body.frameRate = ae.getFrameRate();
        if (ae.getFrameRate() > 0) {
            // For example, 25 fps gives 40000 us per frame; with a rate of 0 the interval is not
            // set.
            body.frameIntervalUs = (long) (1000000f / ae.getFrameRate());
        }
        for (AexFrameParam param : frames.params) {
            body.addFrameParam(param);
        }
        body.inFrame = frames.inFrame;
        body.outFrame = frames.outFrame;
        // Counts the whole visible range, including any hidden frames inside it, so it can exceed
        // the number of params.
        body.totalFrames = frames.outFrame - frames.inFrame;
        body.startUs = frames.startUs;
        body.durationUs = frames.durationUs;
        return body;
    }

    private static LayerFrames computeFrames(AeComposition ae, Layer layer, List<Level> levels) {
        LayerFrames frames = new LayerFrames();
        frames.layer = layer;
        float width;
        float height;
        float centerX;
        float centerY;
        if (layer.getLayerType() == LayerType.Text) {
            // Only the first text keyframe is read, so one text spec serves the whole layer.
            if (layer.getTextFrame() == null || layer.getTextFrame().getFirstKeyframe() == null) {
                return null;
            }
            TextDocument document = layer.getTextFrame().getFirstKeyframe().getValue();
            frames.text = document;
            frames.imageName = document.text;
            Paint paint = new Paint();
            paint.setTextSize(document.size);
            width = paint.measureText(document.text);
            // Width is the measured string width at the document size, and height is 1.2 times the
            // size; for example, size 50 gives height 60.
            height = document.size * 1.2f;
            // The anchor is on the baseline, at the left, right or middle of the text.
            float left = document.justification == 1 ? -width : document.justification == 2 ? -width / 2f : 0;
            centerX = left + width / 2f;
            // The content centre is half the width past its left edge and 0.4 of the font size
            // above the baseline anchor; for example, justification 1 with width 200 gives centre
            // x -100.
            centerY = -document.size * 0.4f;
        } else {
            LSOAeImage image = ae.getImages().get(layer.getRefId());
            frames.imageName = image != null ? image.getFileName() : null;
            // With no image asset, size and centre are zero and the name is null, so every scale
            // computes to zero.
            width = image != null ? image.getWidth() : 0;
            height = image != null ? image.getHeight() : 0;
            centerX = width / 2f;
            centerY = height / 2f;
        }
        frames.width = (int) width;
        frames.height = (int) height;

        int start = (int) ae.getStartFrame();
        int end = (int) ae.getEndFrame();
        // Clamped to at least 1, so the time conversions never divide by zero.
        float frameRate = Math.max(1f, ae.getFrameRate());
        Matrix matrix = new Matrix();
        float[] point = new float[2];
        float[] vector = new float[2];
        int first = -1;
        int last = -1;
        for (int f = start; f < end; f++) {
            // The matrix is rebuilt from identity every frame.
            matrix.reset();
            float frame = f;
            float opacity = 1f;
            boolean visible = true;
            // Levels run outermost first. frame starts in root composition time, and each level
            // maps it into its content's time before the next level is checked.
            for (Level level : levels) {
                Layer model = level.model;
                // A frame counts only if it lies in every level's [in, out) range, each tested in
                // that level's container time.
                visible &= frame >= model.getInFrame() && frame < model.getOutFrame();
                for (TransformKeyframeAnimation t : level.chain) {
                    t.setProgress(frame);
                    // preConcat makes a point pass through the innermost transform first, then
                    // each enclosing one outward.
                    matrix.preConcat(t.getMatrix());
                }
                // Only each level's own opacity multiplies in, not its parents', and a null value
                // counts as 100; for example, 50 and 80 over two levels give 0.4.
                Integer o = level.chain.get(level.chain.size() - 1).getOpacity().getValue();
                opacity *= (o != null ? o : 100) / 100f;
                // For example, a precomp layer with start frame 10 and stretch 1 maps frame 25 to
                // 15 inside it; stretch 2 gives 7.5.
                frame = (frame - model.getStartFrame()) / model.getTimeStretch();
            }
            if (!visible) {
                continue;
            }
            if (first < 0) {
                first = f;
            }
            last = f;
            AexFrameParam param = new AexFrameParam();
            // The index is relative to the composition's start frame.
            param.frameIndex = f - start;
            point[0] = centerX;
            point[1] = centerY;
            // The content centre is mapped through the combined matrix, then divided by the
            // composition size to get a share.
            matrix.mapPoints(point);
            param.positionX = ae.getWidth() > 0 ? point[0] / ae.getWidth() : 0;
            param.positionY = ae.getHeight() > 0 ? point[1] / ae.getHeight() : 0;
            vector[0] = width;
            vector[1] = 0;
            matrix.mapVectors(vector);
            // scaleX is the length of the mapped width vector over the composition width; for
            // example, width 200 at scale 0.5 in a 1000-wide composition gives 0.1. The vector's
            // direction gives the rotation in degrees, clockwise on the y-down canvas.
            param.scaleX = ae.getWidth() > 0 ? (float) Math.hypot(vector[0], vector[1]) / ae.getWidth() : 0;
            param.rotation = (float) Math.toDegrees(Math.atan2(vector[1], vector[0]));
            vector[0] = 0;
            vector[1] = height;
            matrix.mapVectors(vector);
            // The mapped height vector gives scaleY the same way, against the composition height;
            // rotation comes from the width vector alone.
            param.scaleY = ae.getHeight() > 0 ? (float) Math.hypot(vector[0], vector[1]) / ae.getHeight() : 0;
            param.opacity = opacity;
            param.visible = true;
            param.width = (int) width;
            param.height = (int) height;
            // For example, 30 frames after the start at 30 fps gives 1000000 us.
            param.startTime = (long) ((f - start) * 1000000f / frameRate);
            frames.params.add(param);
        }
        if (first < 0) {
            return null;
        }
        // The range runs from the first to the last visible frame, end exclusive; for example,
        // start 0, first 12 and last 71 at 24 fps give in 12, out 72, startUs 500000 and
        // durationUs 2500000.
        frames.inFrame = first - start;
        frames.outFrame = last - start + 1;
        frames.startUs = (long) (frames.inFrame * 1000000f / frameRate);
        frames.durationUs = (long) ((frames.outFrame - frames.inFrame) * 1000000f / frameRate);
        return frames;
    }
}
