/*
 * Holds one message string and an error counter that starts at 0; both are plain mutable fields
 * with no logic or validation.
 */
package com.elbefen.medicalcenter.content;

public class GetMsgContent {

	private String msginf = "";

	//错误信息计数
	private long errorCount = 0;

	public GetMsgContent(String msginf) {
		this.msginf = msginf;
	}

	public String getMsginf() {
		return msginf;
	}

	public void setMsginf(String msginf) {
		this.msginf = msginf;
	}

	public long getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(long errorCount) {
		this.errorCount = errorCount;
	}

}
