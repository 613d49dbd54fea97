/*
 * Holds ShaderLayer2 layers for the render thread. addLayer and removeLayer only queue work under
 * the locks of pendingLayers and releaseQueue. processQueues, run on the render thread, releases
 * removed layers, prepares new ones, resizes them to the view size and moves them into
 * activeLayers, then updates filters for every active layer. On each frame, setTextureIndex runs
 * each layer's animations with the given texture, and drawLayers then draws them.
 */
package com.lansosdk.box;

import java.util.ArrayList;

public final class LayerManager3 {
	private  ArrayList<ShaderLayer2> releaseQueue;
	private  ArrayList<ShaderLayer2> pendingLayers;
	private  ArrayList<ShaderLayer2> activeLayers;

	private int viewWidth;
	private int viewHeight;
	private int canvasWidth;
	private int canvasHeight;
	private int stage;
	private boolean dirty;

	public LayerManager3(int width, int height) {
		this.stage = 1;
		this.dirty = false;
		this.canvasWidth = width;
		this.canvasHeight = height;
		this.releaseQueue = new ArrayList<ShaderLayer2>();
		this.pendingLayers = new ArrayList<ShaderLayer2>();
		this.activeLayers = new ArrayList<ShaderLayer2>();
		this.stage = 2;
	}

	/**
	 * viewWidth and viewHeight stay 0 until this is called, and processQueues sizes new layers
	 * with them.
	 */
	protected final void setSize(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
	}

	/**
	 * 处理层队列: 主要用来释放, 删除层的. 也会把准备好的层,加入到children中
	 */
	protected final void processQueues() {
		synchronized (this.releaseQueue) {
			if (this.releaseQueue.size() > 0) {
				// Walks backwards so remove(i) never shifts an entry not yet visited; each queued
				// layer is released even if it never became active.
				for (int i = this.releaseQueue.size() - 1; i >= 0; i--) {
					final ShaderLayer2 layer3 = this.releaseQueue.get(i);
					if (this.activeLayers.contains(layer3)) {
						this.activeLayers.remove(layer3);
					}
					layer3.release();
					this.releaseQueue.remove(i);
				}
				this.releaseQueue.clear();
			}
		}
		synchronized (this.pendingLayers) {
			if (this.pendingLayers.size() > 0) {

				for (int i = 0; i < this.pendingLayers.size(); ++i) {
					final ShaderLayer2 layer3 = this.pendingLayers.get(i);

					if (this.stage == 3 || this.stage == 8 || this.stage == 7 || this.stage == 6 || this.stage == 9
							|| this.stage == 1) {
						layer3.prepare();
					} else {
						layer3.prepare();
					}

					// resize marks the layer ready, which frees the caller blocked in addLayer.
					layer3.resize(this.viewWidth, this.viewHeight);
					if (!this.activeLayers.contains(layer3)) {
						this.activeLayers.add(layer3);
					}
				}
				this.pendingLayers.clear();
			}
		}

		for (final ShaderLayer2 layer3 : activeLayers) { // 执行所有层的滤镜更新.
			layer3.updateFilters();
		}
	}

	protected final void setTextureIndex(int idx) {
		for (final ShaderLayer2 layer3 : this.activeLayers) {
			layer3.texIndex=idx;
			 layer3.applyAnimations();
		}
	}

	public final void drawLayers() {
		for (final ShaderLayer2 layer3 : activeLayers) {
			layer3.drawContent();
		}
	}

	public final void releaseRenderers() {
		for (final ShaderLayer2 layer3 : this.activeLayers) {
			layer3.getTransform().enable();
		}
	}

	public final void flushLayers() {
		for (final ShaderLayer2 layer3 : this.activeLayers) {
			layer3.getTransform().setMirror(false, false);
		}
	}

	public final ShaderLayer2 addLayer(final VertexBuffer vertexBuffer) {

		final ShaderLayer2 layer3 = new ShaderLayer2(this.canvasWidth, this.canvasHeight,vertexBuffer);
		synchronized (this.pendingLayers) {
			this.pendingLayers.add(layer3);
		}

		// Blocks for up to one second until processQueues has resized the layer. If called on the
		// thread that runs processQueues, it waits the full second and returns a layer that is not
		// yet ready.
		layer3.isReady();
		return layer3;
	}

	/**
	 * A null argument is ignored; otherwise the layer is released on the next processQueues.
	 */
	public final void removeLayer(final ShaderLayer2 layer2) {
		if (layer2 != null) {
			synchronized (this.releaseQueue) {
				this.releaseQueue.add(layer2);
			}
		}
	}

}
