package com.lansosdk.box;

/**
 * End of an MV layer; Layer only stores it, nothing calls it yet.
 */
public interface onMVLayerEndListener {
}
