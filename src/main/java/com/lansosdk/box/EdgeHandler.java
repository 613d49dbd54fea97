/*
 * Callback interface that receives one time range as a start value and an end value.
 */
package com.lansosdk.box;

public interface EdgeHandler {
	
	public void onTimeRange(long start, long end);

}
