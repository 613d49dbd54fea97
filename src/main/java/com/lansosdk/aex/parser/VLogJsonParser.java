/*
 * Builds a VLogComposition from animation json by reusing the aex layer computation.
 * CompositionParser reads the json, and AexCompositionParser.computeLayers yields each visible
 * image or text layer bottom first. Each layer becomes a VLogBody carrying its size, time range
 * and per-frame params, added to the composition in that order.
 */
package com.lansosdk.aex.parser;

import android.util.JsonReader;

import com.lansosdk.LanSongAe.AeComposition;
import com.lansosdk.LanSongAe.layer.TextDocument;
import com.lansosdk.LanSongAe.parser.CompositionParser;
import com.lansosdk.VLog.VLogBody;
import com.lansosdk.VLog.VLogComposition;
import com.lansosdk.aex.model.frame.AexFrameParam;
import com.lansosdk.aex.render.AexTextSpec;

import java.io.IOException;

/**
 * Reads a VLog template (an animation json) into a VLogComposition: each image layer becomes a
 * clip body, each text layer a text body, with one transform per frame.
 */
public final class VLogJsonParser {

    private VLogJsonParser() {
    }

    public static VLogComposition parse(JsonReader reader) throws IOException {
        AeComposition ae = CompositionParser.parse(reader);
        // This uses the same truncated, non-negative frame count as the aex parser; for example,
        // start 0 and end 150 give 150 frames.
        int frameCount = Math.max(0, (int) ae.getEndFrame() - (int) ae.getStartFrame());
        VLogComposition composition = new VLogComposition(ae.getWidth(), ae.getHeight(), ae.getFrameRate(), frameCount);
        for (AexCompositionParser.LayerFrames frames : AexCompositionParser.computeLayers(ae)) {
            VLogBody body;
            if (frames.text != null) {
                TextDocument document = frames.text;
                body = new VLogBody(new AexTextSpec(document.text, document.fontName, document.color, document.size));
                // Text bodies are keyed by layer name with their first keyframe's spec; clip
                // bodies are keyed by image refId.
                body.imageId = frames.layer.getName();
            } else {
                body = new VLogBody();
                body.imageId = frames.layer.getRefId();
            }
            body.imageName = frames.imageName;
            body.imageWidth = frames.width;
            body.imageHeight = frames.height;
            body.compHeight = ae.getHeight();
            body.inFrame = frames.inFrame;
            body.outFrame = frames.outFrame;
            body.totalFrames = frames.outFrame - frames.inFrame;
            body.startUs = frames.startUs;
            body.durationUs = frames.durationUs;
            // The range starts equal to the visible duration, with speed and scale at 1.
            body.rangeUs = frames.durationUs;
            body.speed = 1f;
            body.scale = 1f;
            if (ae.getFrameRate() > 0) {
                // For example, 30 fps gives 33333 us per frame; with a rate of 0 the field is not
                // set.
                body.frameDurationUs = (long) (1000000f / ae.getFrameRate());
            }
            for (AexFrameParam param : frames.params) {
                body.addFrameParam(param);
            }
            // Bodies are added in the order computeLayers returns, which becomes the drawing
            // order.
            composition.addBody(body);
        }
        return composition;
    }
}
