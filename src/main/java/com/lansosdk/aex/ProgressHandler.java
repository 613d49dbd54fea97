package com.lansosdk.aex;

/**
 * Told when an aex json has been parsed; the composition is null when it could not be.
 */
public interface ProgressHandler {
    /**
     * The composition may be null, meaning the json could not be parsed.
     */
    void onJsonLoaded(AexComposition composition);
}
