/*
 * Keeps a lazily created shared queue of SliceDecodeTasks and runs them one at a time, in the
 * order added, on a worker thread by calling each task's run directly. The scheduler's own monitor
 * guards every access to the queue.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs queued {@link SliceDecodeTask}s one after another on a single thread.
 */
public final class SliceTaskScheduler implements Runnable {

	private List<SliceDecodeTask> tasks = new ArrayList<SliceDecodeTask>();
	private static SliceTaskScheduler instance = null;

	public static SliceTaskScheduler getInstance() {
		if (instance == null) {
			instance = new SliceTaskScheduler();
		}
		return instance;
	}

	private AtomicBoolean running = new AtomicBoolean(false);

	private volatile Thread worker = null;

	/**
	 * Releases the queued tasks of a running scheduler and starts a new scheduler thread.
	 */
	public final void start() {

		if (running.get()) {
			synchronized (this) {
				running.set(false);
				for (SliceDecodeTask nt : tasks) {
					nt.release();
				}
				tasks.clear();
			}
		}

		TimeUtil.sleepMillis(10);
		Thread t = new Thread(this);
		// Any older loop sees that worker no longer equals its own thread and exits after its
		// current task.
		worker = t;
		running.set(true);
		t.start();
	}

	/**
	 * 暂停所有的线程;
	 */
	public final void pauseAll() {
		// Only tasks still queued are reached; the task currently running has already been removed
		// from the list.
		synchronized (this) {
			for (SliceDecodeTask nt : tasks) {
				nt.pause();
			}
		}
	}

	/**
	 * 继续运行所有的线程
	 */
	public final void resumeAll() {
		synchronized (this) {
			for (SliceDecodeTask nt : tasks) {
				nt.resume();
			}
		}
	}

	/**
	 * 停止所有的线程,快速的停止,释放所有的资源.
	 */
	public final void stopAll() {
		synchronized (this) {
			// With an empty queue this returns without clearing running.
			if (tasks == null || tasks.isEmpty()) {
				return;
			}
			for (SliceDecodeTask nt : tasks) {
				nt.release();
			}
			tasks.clear();
			running.set(false);
		}
	}

	public final void addTask(SliceDecodeTask nt) {
		synchronized (this) {
			if (tasks != null && !tasks.contains(nt)) {
				tasks.add(nt);
			}
		}
	}

	@Override
	public final void run() {
		try {
			this.processTasks();
		} catch (Exception ex) {
			LSOLog.e(getClass().getName() + " run is error!!!", ex);
			LayerShader.shutdown();
			TimeUtil.sleepMillis(10);
		}
	}

	private void processTasks() throws Exception {
		while (running.get() && worker == Thread.currentThread()) {
			SliceDecodeTask currentTask = null;
			synchronized (this) {
				if (!tasks.isEmpty()) {
					currentTask = tasks.get(0);
					tasks.remove(0);
				}
			}
			if (currentTask != null) {
				// Blocks the scheduler until this task's loop ends; an empty queue is polled every
				// 300 ms.
				currentTask.run();
			} else {
				TimeUtil.sleepMillis(300);
			}
		}
	}

}
