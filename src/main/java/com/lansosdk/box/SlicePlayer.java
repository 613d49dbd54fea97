/*
 * Wraps one BoxPlayer to play an audio file with pause and resume. It shares the paused,
 * restartPending, completed and seekDone flags with the Slice listener classes that setDataSource
 * installs. The first start opens and prepares the player, after which SlicePreparedListener
 * starts it or keeps it paused. After a pause, start or resume call BoxPlayer.start directly.
 */
package com.lansosdk.box;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 音频播放的封装, 支持暂停和恢复.
 */
public final  class SlicePlayer {
	
	BoxPlayer player;
	/**
	 * Set by SliceCompletionListener, while seekDone is set by SliceSeekListener.
	 */
	boolean completed=false;
	boolean seekDone=false;
	
	/**
	 * Set with a seek that should resume playback; SliceSeekListener restarts playback on its completion and clears it.
	 */
	AtomicBoolean restartPending=new AtomicBoolean(false);
	AtomicBoolean paused=new AtomicBoolean(false);

	/**
	 * 创建对象
	 * @param context Context
	 */
	public SlicePlayer(Context context)
	{
		player = new BoxPlayer(context);
	}
	/**
	 * 设置播放的MP3文件.
	 * @param path 本地的路径.
	 */
	public void setDataSource(String path)
	{
		if(player!=null)
		{
			player.setDataSourceUnchecked(path);
			
			player.setOnPreparedListener(new SlicePreparedListener(this));
			player.setOnCompletionListener(new SliceCompletionListener(this));
			player.setOnSeekCompleteListener(new SliceSeekListener(this));
		}
	}
	/**
	 * 开始播放.
	 */
	public void start()
	{
		if(player!=null)
		{
			if(paused.get()){
				paused.set(false);
				player.start();
			}else{
				// Without a pause, each call opens and prepares a new player.
				player.openAndPrepare();
			}
		}
	}
	public void pause()
	{
		if(player!=null)
		{
			paused.set(true);
			player.pause();
		}
	}
	public void resume(){
		if(player!=null)
		{
			if(paused.get()){
				player.start();
			}
			paused.set(false);
		}
	}
	/**
	 * 停止
	 */
	public void stop()
	{
		if(player!=null)
		{
			player.stop();
		}
	}
	/**
	 * 返回音频播放器是否在播放.
	 * @return  如果播放了,返回true,否则返回false.
	 */
	public boolean isPlaying()
	{
		if(player!=null){
			// A player that still reports playing counts as not playing once pause() has set the
			// flag.
			return  (player.isPlaying() && !paused.get());
		}
		return false;
	}
	
	/**
	 * 得到当前播放的进度.
	 * @return  返回当前播放的进度.
	 */
	public int getPosition()
	{
		if(player!=null){
			return player.getPosition();
		}
		// Returns 1000 after release.
		return 1000;
	}
	/**
	 * 释放资源;处理完毕后,需要释放;
	 */
	public void release()
	{
		if(player!=null)
		{
			player.release();
			player=null;
		}
	}
	
	public void setVolume(float value){
		if(player!=null){
			player.setVolume(value, value);
		}
	}
	
}
