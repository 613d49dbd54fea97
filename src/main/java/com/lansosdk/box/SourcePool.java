/*
 * Keeps one shared list of MaskAnimation objects keyed by jsonPath, with reference counts held by
 * each object. put retains a source unless a ready one with the same key is already listed. remove
 * drops a reference and, when releaseRef reports true, releases and removes the source. clear
 * releases every entry regardless of counts.
 */
package com.lansosdk.box;

import java.util.ArrayList;

public final class SourcePool {

	private static SourcePool instance;

	public static synchronized SourcePool getInstance() {

		if (instance == null) {
			instance = new SourcePool();
		}
		return instance;
	}

	private ArrayList<MaskAnimation> sources;

	public SourcePool() {
		sources = new ArrayList<MaskAnimation>();
	}

	public final synchronized void put(String key, MaskAnimation source) {

		for (MaskAnimation s : sources) {
			if (s.jsonPath.equals(key) && s.isReady()) {
				return;
			}
		}

		source.retainRef();
		sources.add(source);
	}

	public final synchronized boolean remove(MaskAnimation source) {

		boolean released = false;
		for (MaskAnimation s : sources) {
			if (s.equals(source)) {
				released = s.releaseRef();
			}
		}

		if (released) {
			source.release();
			sources.remove(source);
			return true;
		} else {
			return false;
		}
	}

	public final synchronized boolean contains(String key) {

		for (MaskAnimation s : sources) {
			if (s.jsonPath.equals(key) && s.isReady()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike contains, this returns the first match even if it is not ready.
	 */
	public final synchronized MaskAnimation get(String key) {

		for (MaskAnimation s : sources) {
			if (s.jsonPath.equals(key)) {
				return s;
			}
		}
		return null;
	}

	public final synchronized void clear() {

		for (MaskAnimation s : sources) {
			s.release();
		}
		sources.clear();
	}
}
