package com.lansosdk.box;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares a total bitrate budget among the videos open as LSOVideoAssetOld at one time.
 */
final class CompressCache {

    private static final int TOTAL_BITRATE = 60 * 1024 * 1024;

    private static CompressCache instance = null;

    private final Map<String, Integer> bitrates = new HashMap<String, Integer>();

    static synchronized CompressCache getInstance() {
        if (instance == null) {
            instance = new CompressCache();
        }
        return instance;
    }

    /**
     * The bitrate still free in the budget.
     */
    synchronized int getLimit() {
        int used = 0;
        for (int bitrate : bitrates.values()) {
            used += bitrate;
        }
        return TOTAL_BITRATE - used;
    }

    synchronized void put(String path, int bitrate) {
        bitrates.put(path, bitrate);
    }

    synchronized void remove(String path) {
        bitrates.remove(path);
    }
}
