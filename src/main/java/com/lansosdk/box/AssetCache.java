package com.lansosdk.box;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One VideoAsset per video path, with the decoder type chosen when it was first added.
 */
final class AssetCache {

    static final class Entry {
        final VideoAsset videoAsset;
        final int decoderType;

        Entry(VideoAsset videoAsset, int decoderType) {
            this.videoAsset = videoAsset;
            this.decoderType = decoderType;
        }
    }

    private static AssetCache instance = null;

    /**
     * Video codecs the native fast decoder reads.
     */
    private static final List<String> SUPPORTED_FORMATS = Arrays.asList("h264");

    private final Map<String, Entry> entries = new HashMap<String, Entry>();

    static synchronized AssetCache getInstance() {
        if (instance == null) {
            instance = new AssetCache();
        }
        return instance;
    }

    synchronized boolean contains(String path) {
        return entries.containsKey(path);
    }

    /**
     * Keeps the first asset added for a path.
     */
    synchronized void put(String path, int decoderType, VideoAsset asset) {
        if (!entries.containsKey(path)) {
            entries.put(path, new Entry(asset, decoderType));
        }
    }

    synchronized Entry get(String path) {
        return entries.get(path);
    }

    /**
     * Forgets the asset of a path, when the layer made from it is released.
     */
    synchronized void remove(String path) {
        entries.remove(path);
    }

    List<String> getSupportedFormats() {
        return SUPPORTED_FORMATS;
    }
}
