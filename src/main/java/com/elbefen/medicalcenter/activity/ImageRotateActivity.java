package com.elbefen.medicalcenter.activity;

import android.os.Bundle;

import com.elbefen.medicalcenter.chat.ImageRotate;

/**
 * 头像照片处理
 * 即 chat.ImageRotate 照片处理界面。修改头像的调用方(SelfActivity、CopyOfSelfActivity、
 * DetailInfActivity)只传 path, 这里补上 ImageRotate 需要的 type 和 clickType:
 * "faceImage" 保存后把图片写回 path 并返回结果码 8, 返回键不设结果(RESULT_CANCELED)。
 */
public class ImageRotateActivity extends ImageRotate {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("type", "faceImage");
		getIntent().putExtra("clickType", 0);
		super.onCreate(savedInstanceState);
	}
}
