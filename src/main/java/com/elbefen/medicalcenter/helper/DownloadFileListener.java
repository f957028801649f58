package com.elbefen.medicalcenter.helper;

/**
 * <li>下载进度监听</li>
 * <li>在downLoadNotify（long num）中传入的都是数量</li>
 * 
 */
public abstract class DownloadFileListener {

	/**
	 * <li>中间过程的回调函数</li>
	 * 
	 * @param currentNumber
	 */
	public void downLoadNotify(long currentNumber){

    
	}
}
