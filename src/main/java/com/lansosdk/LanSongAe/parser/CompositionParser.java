/*
 * Turns animation json into an AeComposition in two passes: readValue first builds an org.json
 * tree of the whole document from the streaming reader, then parse walks that tree. Assets become
 * precomposition layer lists or image entries keyed by id, top-level layers go into a list and an
 * id map, and the chars array is kept as raw objects. All of this is handed to composition.init in
 * one call. Animated properties become keyframe lists in parseKeyframes through a point or float
 * Converter, while text takes its own hold-keyframe path.
 */
package com.lansosdk.LanSongAe.parser;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.JsonReader;
import android.util.JsonToken;

import com.lansosdk.LanSongAe.AeComposition;
import com.lansosdk.LanSongAe.LSOAeImage;
import com.lansosdk.LanSongAe.animation.keyframe.Keyframe;
import com.lansosdk.LanSongAe.layer.TextDocument;
import com.lansosdk.LanSongAe.layer.animatable.AnimatableTransform;
import com.lansosdk.LanSongAe.layer.animatable.AnimatableValue;
import com.lansosdk.LanSongAe.layer.image.Layer;
import com.lansosdk.LanSongAe.layer.image.LayerType;
import com.lansosdk.LanSongAe.layer.image.MatteType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an AE animation json (keys w, h, fr, ip, op, assets, layers, chars) into an
 * AeComposition. Layers keep their transform (ks), text (t) and effects (ef); shapes and masks
 * are not read.
 */
public final class CompositionParser {

    private CompositionParser() {
    }

    public static AeComposition parse(JsonReader reader) throws IOException {
        // The whole document is held in memory as org.json objects before any layer is parsed.
        Object root = readValue(reader);
        if (!(root instanceof JSONObject)) {
            // A top-level array or plain value is rejected here, before any field is read.
            throw new IOException("animation json is not an object");
        }
        try {
            return parse((JSONObject) root);
        } catch (JSONException e) {
            // A JSONException, for example from a missing required key, is wrapped so callers only
            // deal with IOException.
            throw new IOException("animation json error: " + e.getMessage(), e);
        }
    }

    public static AeComposition parse(JSONObject json) throws JSONException {
        AeComposition composition = new AeComposition();
        // w and h are required and throw when missing; ip, op and fr fall back to 0.
        int width = json.getInt("w");
        int height = json.getInt("h");
        float startFrame = (float) json.optDouble("ip", 0);
        float endFrame = (float) json.optDouble("op", 0);
        float frameRate = (float) json.optDouble("fr", 0);

        Map<Long, Layer> layerMap = new HashMap<>();
        Map<String, List<Layer>> precomps = new HashMap<>();
        Map<String, LSOAeImage> images = new HashMap<>();
        JSONArray assets = json.optJSONArray("assets");
        if (assets != null) {
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                String id = asset.optString("id", null);
                if (asset.has("layers")) {
                    // Precomposition layers are parsed with no id map, so they never replace
                    // top-level entries in layerMap.
                    precomps.put(id, parseLayers(asset.getJSONArray("layers"), composition, null));
                } else if (asset.has("p")) {
                    images.put(id, new LSOAeImage(id, asset.optString("p", null), asset.optString("u", ""),
                            asset.optInt("w"), asset.optInt("h")));
                }
            }
        }
        JSONArray layersJson = json.optJSONArray("layers");
        // A missing layers array yields an empty list and an empty id map rather than null.
        List<Layer> layers = layersJson != null ? parseLayers(layersJson, composition, layerMap) : new ArrayList<Layer>();

        Map<Integer, Object> characters = new HashMap<>();
        JSONArray chars = json.optJSONArray("chars");
        if (chars != null) {
            for (int i = 0; i < chars.length(); i++) {
                // chars entries are stored unparsed, keyed by their index in the array.
                characters.put(i, chars.get(i));
            }
        }
        composition.init(new Rect(0, 0, width, height), startFrame, endFrame, frameRate, layers, layerMap,
                precomps, images, characters);
        return composition;
    }

    private static List<Layer> parseLayers(JSONArray array, AeComposition composition, Map<Long, Layer> layerMap)
            throws JSONException {
        List<Layer> layers = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Layer layer = parseLayer(array.getJSONObject(i), composition);
            layers.add(layer);
            if (layerMap != null) {
                // A later layer with the same ind replaces the earlier one in the map, while the
                // list keeps both in json order.
                layerMap.put(layer.getId(), layer);
            }
        }
        return layers;
    }

    static Layer parseLayer(JSONObject json, AeComposition composition) throws JSONException {
        int ty = json.optInt("ty", -1);
        // ty 0 to 5 maps by ordinal, so 4 gives Shape; a missing or negative ty, or a larger value
        // such as 9, becomes Unknown.
        LayerType type = ty >= 0 && ty < LayerType.Unknown.ordinal() ? LayerType.values()[ty] : LayerType.Unknown;
        int tt = json.optInt("tt", 0);
        // tt 0 to 2 maps to NONE, ADD or INVERT, and a missing tt means NONE; 3 and above, or a
        // negative value, becomes UNKNOWN.
        MatteType matteType = tt >= 0 && tt < MatteType.UNKNOWN.ordinal() ? MatteType.values()[tt] : MatteType.UNKNOWN;

        int solidColor = 0;
        String sc = json.optString("sc", null);
        // Only strings starting with # are parsed. Anything else, or an invalid hex string, leaves
        // the colour at 0, which is fully transparent.
        if (sc != null && sc.startsWith("#")) {
            try {
                solidColor = Color.parseColor(sc);
            } catch (IllegalArgumentException e) {
                solidColor = 0;
            }
        }
        AnimatableValue<TextDocument> text = null;
        JSONObject t = json.optJSONObject("t");
        // Text is read only when t holds a d object; otherwise the layer's text stays null.
        if (t != null && t.optJSONObject("d") != null) {
            text = parseText(t.getJSONObject("d"));
        }
        JSONObject ks = json.optJSONObject("ks");
        // Without ks, the layer gets a default AnimatableTransform.
        AnimatableTransform transform = ks != null ? parseTransform(ks) : new AnimatableTransform();

        // Shapes, masks, in-out keyframes, text properties and time remapping are passed empty or
        // null. sr defaults to 1, st, ip and op to 0, and ind and parent to -1.
        Layer layer = new Layer(Collections.emptyList(), composition, json.optString("nm", null),
                json.optLong("ind", -1), type, json.optLong("parent", -1), json.optString("refId", null),
                Collections.emptyList(), transform, json.optInt("sw"), json.optInt("sh"), solidColor,
                (float) json.optDouble("sr", 1), (float) json.optDouble("st", 0), json.optInt("w"), json.optInt("h"),
                text, null, Collections.<Keyframe<Float>>emptyList(), matteType, null,
                (float) json.optDouble("ip", 0), (float) json.optDouble("op", 0));

        JSONArray effects = json.optJSONArray("ef");
        if (effects != null) {
            for (int i = 0; i < effects.length(); i++) {
                JSONObject effect = effects.optJSONObject(i);
                if (effect == null) {
                    continue;
                }
                String name = effect.optString("nm", "");
                // Matching uses the lower-cased name, so "Gaussian Blur" and "BLUR" both count.
                // Blur is checked first, so a name containing both blur and gray only adds an
                // effect.
                String lower = name.toLowerCase();
                if (lower.contains("blur")) {
                    layer.effects.add(new Layer.Effect(name, firstEffectValue(effect)));
                } else if (lower.contains("black") || lower.contains("gray") || lower.contains("grey")) {
                    layer.grayscale = true;
                }
            }
        }
        return layer;
    }

    private static float firstEffectValue(JSONObject effect) throws JSONException {
        // Scans the effect's own ef list for the first entry whose v.k gives a number, using the
        // first element of an array value; returns 0 when nothing matches.
        JSONArray values = effect.optJSONArray("ef");
        if (values != null) {
            for (int i = 0; i < values.length(); i++) {
                JSONObject v = values.optJSONObject(i);
                if (v != null && v.optJSONObject("v") != null) {
                    Float f = toFloat(v.getJSONObject("v").opt("k"));
                    if (f != null) {
                        return f;
                    }
                }
            }
        }
        return 0;
    }

    static AnimatableTransform parseTransform(JSONObject ks) throws JSONException {
        // Defaults when a key is absent: anchor and position (0,0), scale (100,100), rotation 0
        // and opacity 100.
        AnimatableValue<PointF> anchor = ks.has("a") ? parsePoint(ks.getJSONObject("a")) : new AnimatableValue<PointF>(new PointF());
        AnimatableValue<PointF> position;
        JSONObject p = ks.optJSONObject("p");
        if (p == null) {
            position = new AnimatableValue<PointF>(new PointF());
        } else if (p.optBoolean("s", false)) {
            // Separate x and y: their first values are used.
            Float x = p.optJSONObject("x") != null ? toFloat(firstValue(p.getJSONObject("x"))) : null;
            Float y = p.optJSONObject("y") != null ? toFloat(firstValue(p.getJSONObject("y"))) : null;
            // A missing or non-numeric axis counts as 0.
            position = new AnimatableValue<PointF>(new PointF(x != null ? x : 0, y != null ? y : 0));
        } else {
            position = parsePoint(p);
        }
        AnimatableValue<PointF> scale = ks.has("s") ? parsePoint(ks.getJSONObject("s")) : new AnimatableValue<PointF>(new PointF(100f, 100f));
        // r is preferred; rz is read only when r is absent.
        JSONObject r = ks.optJSONObject("r") != null ? ks.optJSONObject("r") : ks.optJSONObject("rz");
        AnimatableValue<Float> rotation = r != null ? parseFloat(r) : new AnimatableValue<Float>(0f);
        AnimatableValue<Integer> opacity;
        if (ks.has("o")) {
            AnimatableValue<Float> o = parseFloat(ks.getJSONObject("o"));
            List<Keyframe<Integer>> list = new ArrayList<>();
            for (Keyframe<Float> k : o.getKeyframes()) {
                // Opacity keyframes are rounded to whole numbers, so 49.6 becomes 50; start frame,
                // easing and hold are kept.
                Keyframe<Integer> ik = new Keyframe<Integer>(Math.round(k.startValue),
                        k.endValue != null ? Math.round(k.endValue) : null, k.startFrame, k.easing(), k.isHold());
                // endFrame is not a constructor argument, so it is copied here; without this line
                // the converted keyframe keeps whatever end the constructor sets.
                ik.endFrame = k.endFrame;
                list.add(ik);
            }
            opacity = new AnimatableValue<Integer>(list);
        } else {
            opacity = new AnimatableValue<Integer>(100);
        }
        return new AnimatableTransform(anchor, position, scale, rotation, opacity);
    }

    private static Object firstValue(JSONObject property) throws JSONException {
        // For an animated property this is the first keyframe's start value s; for a static one it
        // is k itself.
        Object k = property.opt("k");
        if (k instanceof JSONArray && ((JSONArray) k).length() > 0 && ((JSONArray) k).get(0) instanceof JSONObject) {
            return ((JSONArray) k).getJSONObject(0).opt("s");
        }
        return k;
    }

    private interface Converter<T> {
        T convert(Object json) throws JSONException;
    }

    private static final Converter<PointF> POINT = new Converter<PointF>() {
        @Override
        public PointF convert(Object json) throws JSONException {
            if (json instanceof JSONArray) {
                JSONArray a = (JSONArray) json;
                // [50, 80] gives (50, 80), a one-element [50] gives (50, 50), and extra elements
                // such as a z value are ignored.
                return new PointF((float) a.optDouble(0, 0), (float) a.optDouble(1, a.optDouble(0, 0)));
            }
            Float f = toFloat(json);
            // A plain number n gives (n, n); anything non-numeric gives null, which parseKeyframes
            // drops.
            return f != null ? new PointF(f, f) : null;
        }
    };

    private static final Converter<Float> FLOAT = new Converter<Float>() {
        @Override
        public Float convert(Object json) {
            return toFloat(json);
        }
    };

    private static Float toFloat(Object json) {
        if (json instanceof Number) {
            return ((Number) json).floatValue();
        }
        if (json instanceof JSONArray && ((JSONArray) json).length() > 0) {
            // Takes the first element recursively, so [[3]] gives 3, while an empty array, a
            // string or null gives null.
            return toFloat(((JSONArray) json).opt(0));
        }
        return null;
    }

    static AnimatableValue<PointF> parsePoint(JSONObject property) throws JSONException {
        return new AnimatableValue<PointF>(parseKeyframes(property, POINT));
    }

    static AnimatableValue<Float> parseFloat(JSONObject property) throws JSONException {
        return new AnimatableValue<Float>(parseKeyframes(property, FLOAT));
    }

    /**
     * k is either the value itself or a list of keyframes {t, s, e, i, o, h}. A keyframe without
     * e moves to the next keyframe's s; a last keyframe holding only t ends the one before.
     */
    private static <T> List<Keyframe<T>> parseKeyframes(JSONObject property, Converter<T> converter) throws JSONException {
        Object k = property.opt("k");
        List<Keyframe<T>> keyframes = new ArrayList<>();
        // Animated means k is a non-empty array whose first element is an object; a plain array
        // such as [0, 0] is a static value.
        boolean animated = k instanceof JSONArray && ((JSONArray) k).length() > 0
                && ((JSONArray) k).get(0) instanceof JSONObject;
        if (!animated) {
            T value = converter.convert(k);
            // A static value that cannot be converted leaves the list empty.
            if (value != null) {
                keyframes.add(new Keyframe<T>(value));
            }
            return keyframes;
        }
        JSONArray array = (JSONArray) k;
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            float time = (float) json.optDouble("t", 0);
            if (!keyframes.isEmpty()) {
                Keyframe<T> previous = keyframes.get(keyframes.size() - 1);
                // Each entry's t closes the previous keyframe, even when that entry has no s; this
                // is how a final {t} sets the last end frame.
                previous.endFrame = time;
            }
            if (!json.has("s")) {
                continue;
            }
            T start = converter.convert(json.get("s"));
            T end = json.has("e") ? converter.convert(json.get("e")) : null;
            if (!keyframes.isEmpty()) {
                Keyframe<T> previous = keyframes.get(keyframes.size() - 1);
                if (previous.endValue == null) {
                    // Only a missing e is filled in; an explicit e is kept. Example:
                    // [{t:0,s:[0]},{t:10,s:[100]},{t:20}] gives 0 to 100 over frames 0 to 10, then
                    // a keyframe starting at 100 at frame 10 that ends at frame 20 with a null end
                    // value.
                    previous.endValue = start;
                }
            }
            float[] easing = null;
            JSONObject in = json.optJSONObject("i");
            JSONObject out = json.optJSONObject("o");
            // Easing needs both i and o with numeric x and y, and array forms such as {x:[0.33]}
            // use their first element; otherwise easing stays null.
            if (in != null && out != null) {
                Float ox = toFloat(out.opt("x")), oy = toFloat(out.opt("y"));
                Float ix = toFloat(in.opt("x")), iy = toFloat(in.opt("y"));
                if (ox != null && oy != null && ix != null && iy != null) {
                    easing = new float[]{ox, oy, ix, iy};
                }
            }
            // h equal to 1 marks a hold keyframe.
            keyframes.add(new Keyframe<T>(start, end, time, easing, json.optInt("h", 0) == 1));
        }
        return keyframes;
    }

    /**
     * Text keyframes hold their document until the next one.
     */
    static AnimatableValue<TextDocument> parseText(JSONObject d) throws JSONException {
        List<Keyframe<TextDocument>> keyframes = new ArrayList<>();
        JSONArray k = d.optJSONArray("k");
        if (k != null) {
            for (int i = 0; i < k.length(); i++) {
                JSONObject json = k.getJSONObject(i);
                JSONObject s = json.optJSONObject("s");
                // Entries without s are skipped entirely, so their t does not end the previous
                // document.
                if (s == null) {
                    continue;
                }
                float time = (float) json.optDouble("t", 0);
                if (!keyframes.isEmpty()) {
                    keyframes.get(keyframes.size() - 1).endFrame = time;
                }
                keyframes.add(new Keyframe<TextDocument>(parseDocument(s), null, time, null, true));
            }
        }
        return new AnimatableValue<TextDocument>(keyframes);
    }

    private static TextDocument parseDocument(JSONObject s) {
        // Missing keys default to empty text, a null font, 0 for every number including j, and
        // false for of; colours go through parseColor.
        return new TextDocument(s.optString("t", ""), s.optString("f", null), (float) s.optDouble("s", 0),
                s.optInt("j", 0), (float) s.optDouble("tr", 0), (float) s.optDouble("lh", 0),
                (float) s.optDouble("ls", 0), parseColor(s.optJSONArray("fc")), parseColor(s.optJSONArray("sc")),
                (float) s.optDouble("sw", 0), s.optBoolean("of", false));
    }

    /**
     * [r, g, b(, a)] in 0..1, or in 0..255 when any part is above 1.
     */
    private static int parseColor(JSONArray c) {
        if (c == null || c.length() < 3) {
            // A missing array, or one with fewer than three parts, gives 0, transparent black.
            return 0;
        }
        double r = c.optDouble(0, 0), g = c.optDouble(1, 0), b = c.optDouble(2, 0), a = c.optDouble(3, 1);
        double max = Math.max(r, Math.max(g, b));
        // Example: [1, 0.5, 0] has max 1, so the parts are scaled by 255 to 255, 128 and 0, while
        // [255, 128, 0] is used as is. Parts that are all at most 1 are always read as 0..1, so
        // [1, 1, 1] is white.
        double f = max > 1 ? 1 : 255;
        if (a <= 1) {
            // Alpha follows its own rule: a value of at most 1, including the default 1, becomes
            // a*255; a larger value is used as given.
            a *= 255;
        }
        return Color.argb((int) Math.round(a), (int) Math.round(r * f), (int) Math.round(g * f), (int) Math.round(b * f));
    }

    /**
     * Reads the next value of the reader as org.json objects, arrays and plain values.
     */
    static Object readValue(JsonReader reader) throws IOException {
        try {
            JsonToken token = reader.peek();
            switch (token) {
                case BEGIN_OBJECT:
                    JSONObject object = new JSONObject();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        // With duplicate keys the last value wins, since put replaces an earlier
                        // one.
                        object.put(name, readValue(reader));
                    }
                    reader.endObject();
                    return object;
                case BEGIN_ARRAY:
                    JSONArray array = new JSONArray();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        array.put(readValue(reader));
                    }
                    reader.endArray();
                    return array;
                case STRING:
                    return reader.nextString();
                case NUMBER:
                    // Every number becomes a Double, so integers are read later through the optInt
                    // and getInt conversions.
                    return reader.nextDouble();
                case BOOLEAN:
                    return reader.nextBoolean();
                case NULL:
                    reader.nextNull();
                    // A json null becomes JSONObject.NULL, the form org.json uses for null
                    // members.
                    return JSONObject.NULL;
                default:
                    // Any other token, such as the end of the document, is rejected.
                    throw new IOException("unexpected json token " + token);
            }
        } catch (JSONException e) {
            // Wraps org.json errors so that parse sees only IOException.
            throw new IOException(e.getMessage(), e);
        }
    }
}
