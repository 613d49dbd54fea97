/*
 * Hands out time ranges from a list of segments, returning each segment as many times as its count
 * before moving to the next one with uses left. takeNext is synchronized and returns a new
 * LSOTimeRange per call, or null once every count is used up. Example: A with count 2 and B with
 * count 1 give A, A, B, then null.
 */
package com.lansosdk.box;

import java.util.ArrayList;

/**
 * @hide
 */
 public final class TimeRangeQueue {
	  
	 ArrayList<TimeSegment> segments = new ArrayList<TimeSegment>();
	 
	 private TimeSegment current = null;
	 
	   public final  synchronized LSOTimeRange takeNext() {
		   selectCurrent();
		   LSOTimeRange newRT= null;
		   if (current != null) {
			  newRT = new LSOTimeRange(current.startUs, current.endUs);
		      current.remainingCount--;
		      if ( current.remainingCount==0 ) {
		        selectCurrent();
		      }
		    }
		   return newRT;
		 }
	   
	 
	  /**
	   * Picks the first segment in list order with a positive remaining count, or null.
	   */
	  private void selectCurrent() {
	    current = null;
	    for (TimeSegment seg : segments) {
	      if ( seg.remainingCount>0 ) {
	        current = seg;
	        break;
	      }
	    }
	  }
	 
	
	  /**
	   * Used to clear all the remaining element
	   */
	  protected final void clear() {
	    segments.clear();
	    current = null;
	  }
	 
	
}
