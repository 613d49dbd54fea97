/*
 * A fixed 5 MiB byte ring buffer that is written at writePos and read at readPos, with size
 * counting the bytes held. A write is refused, returning false, when there is not enough free
 * space, so old data is never overwritten. A read is refused when fewer bytes are held than the
 * array asks for, so reads are all-or-nothing. The public methods synchronize on the instance, and
 * the inner lock guards the three counters. An operation that crosses the end of the array is
 * split into two copies.
 */
package com.lansosdk.box;

public final class RingBuffer {
    private int readPos;
    private int writePos;
    private byte[] buffer;
    private int size;
    private Object lock;
    
    /**
     * 5*1024*1024 = 5,242,880 bytes.
     */
    private final static int BUFFER_SIZE= 5*1024*1024;//5M空间
   
    public RingBuffer() {
        this.readPos = 0;
        this.writePos = 0;
        this.buffer = new byte[BUFFER_SIZE];
        this.size = 0;
        this.lock = new Object();
    }
    
    /**
     * True when the free space, BUFFER_SIZE minus size, is smaller than needed.
     */
    private boolean lacksSpace(int needed) {
        boolean result;
        synchronized (this.lock) {
            result = (BUFFER_SIZE - this.size < needed);
        }
        return result;
    }
    
    private boolean lacksData(int needed) {
        boolean result;
        synchronized (this.lock) {
            result = (this.size < needed);
        }
        return result;
    }
    
    // 每次固定写入4608字节
    public final synchronized boolean writeChunk(byte[] data) {
        boolean result = false;
        int neededBytes = 4608;
        
        if (!this.lacksSpace(neededBytes)) {
            result = true;
            synchronized (this.lock) {
                // Wrap example: with writePos at 5,242,000 the tail has 880 bytes, so 880 go there
                // and 3728 go to the start, and writePos becomes 3728. The right-hand side still
                // uses the old writePos because it is evaluated before the assignment.
                if (BUFFER_SIZE - this.writePos < neededBytes) {
                    System.arraycopy(data, 0, this.buffer, this.writePos, BUFFER_SIZE - this.writePos);
                    System.arraycopy(data, BUFFER_SIZE - this.writePos, this.buffer, 0, neededBytes - (BUFFER_SIZE - this.writePos));
                    this.writePos = neededBytes - (BUFFER_SIZE - this.writePos);
                } else {
                    System.arraycopy(data, 0, this.buffer, this.writePos, neededBytes);
                    this.writePos += neededBytes;
                }
                this.size += neededBytes;
            }
        }
        
        return result;
    }
    
    /**
     * 通过此方法写入数据,注意:它不能超过BufferSize
     */
    public final synchronized boolean writeBytes(byte[] data,int count)
    {
    	boolean result = false;
    	 if (!this.lacksSpace(count)) 
    	 {
    		 synchronized (this.lock) 
    		 {
                 if (BUFFER_SIZE - this.writePos < count) {
                     System.arraycopy(data, 0, this.buffer, this.writePos, BUFFER_SIZE - this.writePos);
                     System.arraycopy(data, BUFFER_SIZE - this.writePos, this.buffer, 0, count - (BUFFER_SIZE - this.writePos));
                     this.writePos = count - (BUFFER_SIZE - this.writePos);
                 } else {
                     System.arraycopy(data, 0, this.buffer, this.writePos, count);
                     this.writePos += count;
                 }
                 this.size += count;
             }
        	 result=true;
    	 }
    	 return result;
    }
    
    
    /**
     * Always reads data.length bytes, filling the whole array.
     */
    public final synchronized boolean readBytes(byte[] data) {
        boolean result = false;
        
        if (!this.lacksData(data.length)) {
            result = true;
            synchronized (this.lock) {
            	
                if (this.readPos + data.length > BUFFER_SIZE) {
                    // readPos can equal BUFFER_SIZE after a read that ended exactly at the end of
                    // the array; the tail copy would then be zero bytes, so it is skipped and
                    // every byte is taken from index 0.
                    if (this.readPos != BUFFER_SIZE) {
                        System.arraycopy(this.buffer, this.readPos, data, 0, BUFFER_SIZE - this.readPos);
                    }
                    System.arraycopy(this.buffer, 0, data, BUFFER_SIZE - this.readPos, data.length - (BUFFER_SIZE - this.readPos));
                    this.readPos = data.length - (BUFFER_SIZE - this.readPos);
                } else {
                    System.arraycopy(this.buffer, this.readPos, data, 0, data.length);
                    this.readPos += data.length;
                }
                this.size -= data.length;
            }
        }
        
        return result;
    }
    
    /**
     * Only the counters are reset; the old bytes stay in the array but can no longer be reached.
     */
    public final synchronized void clear() {
        synchronized (this.lock) {
            this.writePos = 0;
            this.readPos = 0;
            this.size = 0;
        }
    }
}
