/*
 * Holds the ordered list of camera layers and drives them each frame under the manager's own lock.
 * Adds, removals and clears are queued and only take effect when applyPendingChanges() runs, or
 * applyRemovals() plus applyPendingAdds(); those calls release removed layers and initialise added
 * ones. The per-frame calls set the time on every layer, then draw or render only the layers
 * active at that time. findLayerAt() hit-tests the layers' current view rectangles.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LayerManager {

	/**
	 * layers is the live list in draw order. pendingAdd and pendingRemove hold queued changes
	 * until the next apply call.
	 */
	private ArrayList<LSOCamLayer> layers = new ArrayList<LSOCamLayer>(), pendingAdd = new ArrayList<LSOCamLayer>(),
			pendingRemove = new ArrayList<LSOCamLayer>();
	private AtomicBoolean clearRequested = new AtomicBoolean(false);

	public final void updateLayers(long timestamp) {
		synchronized (this) {
			for (final LSOCamLayer layer : layers) {
				layer.setCurrentTimeUs(timestamp);
			}
		}
	}

	public final LSOCamLayer findLayerAt(float x, float y) {
		LSOCamLayer layer = null;
		synchronized (this) {
			// All layers are scanned and the last match is kept, so where layers overlap, the one
			// latest in the list wins.
			for (final LSOCamLayer l : layers) {
				if (isPointInLayer(l, x, y)) {
					layer = l;
				}
			}
		}
		return layer;
	}

	private boolean isPointInLayer(LSOCamLayer layer, float x, float y) {
		boolean inLayer = false;
		synchronized (this) {
			if (layer != null) {
				final LSORect rect = layer.getCurrentRectInView();
				// Points on the edges count as inside. A point inside the rectangle still misses
				// if the layer is inactive at the current time or has touch turned off.
				if (x >= rect.x && x <= rect.x + rect.width && y >= rect.y && y <= rect.y + rect.height) {
					inLayer = layer.isActiveAtTime() && layer.getTouchEnable();
				}
			}
		}
		return inLayer;
	}

	public final void setLayersActive(boolean enter) {
		synchronized (this) {
			for (final LSOCamLayer layer : layers) {
				if (enter) {
					layer.onEnter();
				}
				else {
					layer.onExit();
				}
			}
		}
	}

	public final void setTimestamp(long timestamp) {
		synchronized (this) {
			for (final LSOCamLayer layer : layers) {
				layer.setEndTimeUs(timestamp);
			}
		}
	}
	
	
	
	public final void startLayers() {
		synchronized (this) {
			for (final LSOCamLayer layer : layers) {
				if (layer.isActiveAtTime()) {
					layer.drawLayer();
				}
			}
		}
	}

	public final List<LSOCamLayer> getLayers() {
		// Returns the live list itself, which the apply calls change under this manager's lock.
		return layers;
	}
	
	public final void suspendLayers() {
		synchronized (this) {
			for (final LSOCamLayer layer : layers) {
				if (layer.isActiveAtTime()) {
					layer.renderOutput();
				}
			}
		}
	}
	
	public final void resetLayers() {
		synchronized (this) {
			for (final LSOCamLayer layer : layers) {
				if (layer.isActiveAtTime()) {
					layer.beginFrame();
					layer.renderOutput();
					layer.endFrame();
				}
			}
		}
	}
	

	public final void reloadLayers() {
		synchronized (this) {
			for (final LSOCamLayer layer : layers) {
				if (layer.isActiveAtTime()) {
					layer.beginFrameCapture();
					layer.renderOutput();
					layer.endFrameCapture();
				}
			}
		}
	}

	public final void releaseAll() {

		synchronized (this) {
			for (final LSOCamLayer layer : layers) {
				layer.onPrepare();
			}
		}
	}
	

	protected final void addLayer(LSOCamLayer layer) {

		synchronized (this) {
			if (!layers.contains(layer)) {
				layers.add(layer);
			}
		}
	}

	protected final void removeAllLayers() {
		synchronized (this) {
			// Walks backwards so index removal stays valid while each layer is released.
			for (int i = layers.size() - 1; i >= 0; i--) {
				LSOCamLayer layer = layers.get(i);
				layer.releaseResources();
				layers.remove(i);
			}
			layers.clear();
		}
	}

	public final boolean applyPendingChanges() {
		boolean changed = false;

		synchronized (this) {

			// Layers flagged as removed are released first.
			for (int i = layers.size() - 1; i >= 0; i--) {
				LSOCamLayer layer = layers.get(i);
				if (layer.isRemoved()) {
					layer.releaseResources();
					layers.remove(layer);
					changed = true;
				}
			}

			// A requested clear releases every live layer and drops the queued removals without
			// releasing them again.
			if (clearRequested.get()) {
				removeAllLayers();
				pendingRemove.clear();
				clearRequested.set(false);
				changed = true;
			}

			if (pendingRemove.size() > 0) {
				for (int i = pendingRemove.size() - 1; i >= 0; i--) {
					LSOCamLayer removedLayer = pendingRemove.get(i);
					if (layers.contains(removedLayer)) {
						layers.remove(removedLayer);
					}
					// A queued layer is released even if it has already left the list.
					removedLayer.releaseResources();
					pendingRemove.remove(i);
					changed = true;
				}
				pendingRemove.clear();
			}

			// Queued layers are initialised before they join the list. addLayer skips a layer that
			// is already present, but initLayer still runs for it.
			if (pendingAdd.size() > 0) {
				for (int i = 0; i < pendingAdd.size(); i++) {
					LSOCamLayer addedLayer = pendingAdd.get(i);
					addedLayer.initLayer();
					addLayer(addedLayer);
					changed = true;
				}
				pendingAdd.clear();
			}
		}

		return changed;
	}
	
	

	/**
	 * Runs the same removal steps as applyPendingChanges() without the adds, so adds can be
	 * applied separately through applyPendingAdds().
	 */
	public final boolean applyRemovals() {
		boolean changed = false;

		synchronized (this) {

			for (int i = layers.size() - 1; i >= 0; i--) {
				LSOCamLayer layer = layers.get(i);
				if (layer.isRemoved()) {
					layer.releaseResources();
					layers.remove(layer);
					changed = true;
				}
			}

			if (clearRequested.get()) {
				removeAllLayers();
				pendingRemove.clear();
				clearRequested.set(false);
				changed = true;
			}

			if (pendingRemove.size() > 0) {
				for (int i = pendingRemove.size() - 1; i >= 0; i--) {
					LSOCamLayer removedLayer = pendingRemove.get(i);
					if (layers.contains(removedLayer)) {
						layers.remove(removedLayer);
					}
					removedLayer.releaseResources();
					pendingRemove.remove(i);
					changed = true;
				}
				pendingRemove.clear();
			}
		}

		return changed;
	}

	public final boolean applyPendingAdds() {
		boolean changed = false;

		synchronized (this) {
			if (pendingAdd.size() > 0) {
				for (int i = 0; i < pendingAdd.size(); i++) {
					LSOCamLayer addedLayer = pendingAdd.get(i);
					addedLayer.initLayer();
					addLayer(addedLayer);
					changed = true;
				}
				pendingAdd.clear();
			}
		}

		return changed;
	}

	/**
	 * Releases queued and live layers at once, without waiting for an apply call. It returns
	 * whether either list held anything, and it leaves the clear flag and queued removals as they
	 * are.
	 */
	protected final boolean clearAll() {

		boolean changed = false;
		synchronized (this) {
			changed = pendingAdd.size() > 0 || layers.size() > 0;

			if (pendingAdd.size() > 0) {
				for (int i = pendingAdd.size() - 1; i >= 0; i--) {
					LSOCamLayer layer = pendingAdd.get(i);
					layer.releaseResources();
					pendingAdd.remove(i);
				}
				pendingAdd.clear();
			}
			if (layers.size() > 0) {
				for (int i = layers.size() - 1; i >= 0; i--) {
					LSOCamLayer layer = layers.get(i);
					layer.releaseResources();
					layers.remove(i);
				}
				layers.clear();
			}
		}
		return changed;
	}

	public final void queueAdd(LSOCamLayer layer) {
		synchronized (this) {
			pendingAdd.add(layer);
		}
	}

	public final void queueRemove(LSOCamLayer layer) {

		if (layer != null) {
			synchronized (this) {
				// Only live layers are queued, so a layer still waiting in pendingAdd cannot be
				// queued for removal.
				if (layers.contains(layer)) {
					pendingRemove.add(layer);
				}
			}
		}
	}

	public final boolean containsLayer(LSOCamLayer layer) {
		boolean containsLayer = false;
		synchronized (this) {
			if (layer != null) {
				// A layer queued for removal already counts as absent.
				containsLayer = layers.contains(layer) && !pendingRemove.contains(layer);
			}
		}
		return containsLayer;
	}

	public final void requestClear() {
		synchronized (this) {
			// Only sets the flag; the layers are released on the next apply call.
			clearRequested.set(true);
		}
	}

}
