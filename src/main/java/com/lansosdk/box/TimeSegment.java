/*
 * One entry of a TimeRangeQueue: a start and end in microseconds, and how many more times takeNext
 * may return it, starting at count.
 */
package com.lansosdk.box;

final class TimeSegment {
     private TimeRangeQueue owner;

     long startUs;
     long endUs;
     private int initialCount = 1;
     int remainingCount = 1;

     public TimeSegment(TimeRangeQueue owner, long s, long e, int count) {
      this.owner = owner;
      startUs = s;
      endUs = e;
      remainingCount = initialCount = count;
    }
 }
