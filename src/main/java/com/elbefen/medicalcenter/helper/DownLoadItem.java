/*
 * Mutable record of one download task, written field by field through setters. Each setter stores
 * its value as given, with no link between the progress, the size and the two flags.
 */
package com.elbefen.medicalcenter.helper;

/**
 * 一个应用下载任务的状态：地址、保存路径、名称、大小、已下载字节数、是否正在下载、是否成功
 */
public class DownLoadItem {

	/**下载地址**/
	private String downFileUrl;
	/**保存路径**/
	private String fileSdPath;
	/**文件名**/
	private String downFileName;
	/**文件大小**/
	private int temp_downMaxValues;
	/**已下载的字节数**/
	private long temp_downProgress;
	/**是否正在下载**/
	private boolean temp_downLoading;
	/**是否下载成功**/
	private boolean temp_downSuccess;

	/**
	 * Every field starts at its Java default: null strings, zero size and progress, and both flags
	 * false.
	 */
	public DownLoadItem() {
	}

	public String getDownFileUrl() {
		return downFileUrl;
	}

	public void setDownFileUrl(String downFileUrl) {
		this.downFileUrl = downFileUrl;
	}

	public String getFileSdPath() {
		return fileSdPath;
	}

	public void setFileSdPath(String fileSdPath) {
		this.fileSdPath = fileSdPath;
	}

	public void setDownFileName(String downFileName) {
		this.downFileName = downFileName;
	}

	/**
	 * Takes an int, the same type DownloadUtil.getappMax returns, which is -1 when the server
	 * sends no length.
	 */
	public void setTemp_downMaxValues(int temp_downMaxValues) {
		this.temp_downMaxValues = temp_downMaxValues;
	}

	public long getTemp_downProgress() {
		return temp_downProgress;
	}

	/**
	 * Long, so byte counts past the int range still fit.
	 */
	public void setTemp_downProgress(long temp_downProgress) {
		this.temp_downProgress = temp_downProgress;
	}

	public void setTemp_downLoading(boolean temp_downLoading) {
		this.temp_downLoading = temp_downLoading;
	}

	public void setTemp_downSuccess(boolean temp_downSuccess) {
		this.temp_downSuccess = temp_downSuccess;
	}

}
