/*
 * Keeps a list of temporary file paths to delete and an arbitrary tag object; the files are
 * deleted at most once, by release or on finalization.
 */
package com.lansosdk.box;

import java.util.ArrayList;

/**
 * 说明: 1.监控一些需要释放的临时文件,推荐在结束时候调用本类的release方法. 2.可以设置和获得Tag对象.
 * 
 */
public class LSOObject {
	private ArrayList<String> paths = new ArrayList<String>();
	private Object tag = null;

	private void deleteFiles() {
		if (paths != null) {
			for (String item : paths) {
				FileUtils.deleteFile(item);
			}
			paths.clear();// 删除完成,清空内容.
			// Nulling the list makes later release or finalize calls do nothing.
			paths = null;
		}
	}
	
	/**
	 * 释放掉某些资源,比如删除文件.
	 * 建议不同类型的layer, 使用本方法来删除特定的tmp文件. 
	 */
	public void release() {
		deleteFiles();
	}
	
	public void setTag(Object object){
		this.tag=object;
	}
	
	public Object getTag(){
		return this.tag;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		deleteFiles();
	}
}
