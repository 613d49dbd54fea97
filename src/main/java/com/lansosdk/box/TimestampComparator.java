package com.lansosdk.box;

import java.util.Comparator;

/**
 * Orders the timestamps of a list layer's frames, earliest first.
 */
final class TimestampComparator implements Comparator<Long> {

    TimestampComparator(Object layer) {
    }

    @Override
    public int compare(Long a, Long b) {
        // Earliest first; equal timestamps compare as 0.
        return a.compareTo(b);
    }
}
