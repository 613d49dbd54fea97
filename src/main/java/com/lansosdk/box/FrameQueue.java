/*
 * Passes frames between a producer thread and a consumer thread through a fixed ring of int
 * buffers allocated up front. write copies into the slot at writeIndex and marks it filled. peek
 * returns the slot at readIndex only while it is filled, and release clears it; each index wraps
 * to 0 at capacity. The filled flag stops the writer from overwriting a frame not yet released, so
 * a full ring makes write return false and an empty ring makes peek return null.
 */
package com.lansosdk.box;

import java.util.ArrayList;
import java.util.List;

/**
 * 帧数据快读队列，生产和读取在两个线程中的，使用此队列缓冲帧数据。
 *
 * 有数据帧的压入，和弹出操作。
 *
 */
public final class FrameQueue
{
	private List<FrameSlot2> slots = new ArrayList<FrameSlot2>();

	private int reserved = 0;

	private int writeIndex = 0;
	private int readIndex = 0;
	private int capacity;
	private int frameSize;

	public FrameQueue(int frame_size, int max_slot) {
		this.capacity = max_slot;
		this.frameSize = frame_size;
		// 初始化队列的时候，就直接分配好内存。 后面直接使用即可。
		for (int i = 0; i < capacity; i++) 
		{
			int[] buf = TimeUtil.allocInts(frame_size);
			if (buf != null) 
			{
				FrameSlot2 slot = new FrameSlot2(buf);
				this.slots.add(slot);
			}
		}
	}

	/**
	 * 是否可以写入。 也就是获取队列的下一个可写的帧。
	 * @return
	 */
	public final boolean canWrite()
	{
		if (this.writeIndex >= capacity || this.slots == null) 
		{
			return false;
		}
		FrameSlot2 slot = this.slots.get(this.writeIndex);
		return !slot.filled.get();
	}

	/**
	 * 查看是否可读 即获取下一个可以读的位置是否有帧。
	 * @return
	 */
	public final synchronized boolean canRead() {
		if (this.readIndex >= capacity || this.slots == null) 
		{
			return false;
		}
		FrameSlot2 slot = this.slots.get(this.readIndex);
		return slot.filled.get();
	}

	/**
	 * 将一帧数据压入队列。
	 * 如果可以写入，则添加帧数据，并移动指针位置。
	 * 
	 * @param pixel 帧数据
	 * @param time 帧的时间
	 * @param skipCopy 是否跳过内存copy
	 * @return
	 */
	public final synchronized boolean write(int[] pixel, long time, boolean skipCopy) 
	{
		if (this.writeIndex >= capacity ||this.slots == null) 
		{
			return false;
		}
		FrameSlot2 slot = this.slots.get(this.writeIndex);
		if (slot.filled.get()) 
		{
			return false;
		}
		
		// A skipped slot keeps its old pixels, and a null or wrong-length array is marked skipped
		// too instead of failing.
		if(skipCopy){
			slot.skipped = true;
		}else{
			if (pixel != null && pixel.length == this.frameSize)
			{
				TimeUtil.safeArrayCopy(pixel, 0, slot.buffer, 0, this.frameSize);
				slot.skipped = false;
			} else
			{
				slot.skipped = true;
			}
		}
		
		//pixel指向为null或其他情况，标注为跳过，不做copy. 这样更加安全，不会中断正常的程序。
		slot.timeUs = time;
		slot.tag = String.valueOf(time);
		slot.setFilled(true);
		this.writeIndex += 1;
		// With capacity 3, writes use slots 0, 1, 2, then 0 again.
		if (this.writeIndex == capacity) 
		{
			this.writeIndex = 0;
		}
		
		return true;
	}

	/**
	 * 检查下一个要读取的数据帧。
	 * @return
	 */
	public final synchronized FrameSlot2 peek() 
	{
		if (this.readIndex >= capacity || this.slots == null) 
		{
			return null;
		}
		FrameSlot2 slot = this.slots.get(this.readIndex);
		// peek does not advance; the caller must call release to free the slot for the writer.
		return slot.filled.get() ? slot : null;
	}

	
	/**
	 * 从队列中取出一帧压入的数据。
	 */
	public final synchronized void release() 
	{
		if (this.readIndex >= capacity || this.slots == null) 
		{
			return;
		}
		FrameSlot2 slot = this.slots.get(this.readIndex);
		if (!slot.filled.get()) 
		{
			return;
		}
		slot.setFilled(false);
		this.readIndex += 1;
		if (this.readIndex >= capacity) 
		{
			this.readIndex = 0;
		}
	}

	/**
	 * 清空队列并释放所有资源。
	 */
	public final void destroy() 
	{
		if (this.slots != null)
		{
			this.slots.clear();
			// After destroy, every check returns false or null because slots is null.
			this.slots=null;
		}
	}
}
