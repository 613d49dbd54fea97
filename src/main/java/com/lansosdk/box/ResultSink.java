package com.lansosdk.box;

/**
 * The end of a SampleManager chain: receives the mixed sample blocks.
 */
public interface ResultSink extends IAudioLayerInput {
}
