/*
 * Downloads an APK into a fixed folder, shows progress on the item's progress bar, and opens the
 * system installer when the download is done. The constructor reads the icon and bar from the item
 * view and starts the download thread at once. That thread and its progress listener only post
 * messages, and the handler makes every view change on its own thread. All progress messages carry
 * the same DownLoadItem, and the listener updates its progress field before each DOWN_LOADING
 * message.
 */
package com.elbefen.medicalcenter.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;

import java.io.File;

public class DownLoadApp
{

	/****** 状态常量 ******/
	public final int DOWN_LOADING = 1;
	public final int DOWN_FAILD = 2;
	public final int DOWN_SUCCESS = 3;
	private String appName = "";
	private String packageName = "";
	private String downloadpath = "";
	private ProgressBar downbar = null;
	private ImageView icon = null;

	DownloadUtil downloadUtil = null;

	public static String realPath = "/sdcard/Elbefen/toolsDownload/";

	private DownLoadItem downLoadFileItem = null;

	/**
	 * This handler changes views, so the object must be built on the UI thread, whose looper the
	 * handler binds to.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			switch (msg.what)
			{
			// 正在下载
			case DOWN_LOADING:
				downbar.setVisibility(View.VISIBLE);
				DownLoadItem downLoadItem = (DownLoadItem) msg.obj;

				downLoading(downLoadItem);

				break;
			// 下载失败
			case DOWN_FAILD:
				ApplicationApp.toastShow("下载失败，请检查网络！");
				downbar.setVisibility(View.INVISIBLE);

				break;
			// 下载成功
			case DOWN_SUCCESS:
				ApplicationApp.toastShow("下载成功！");
				downbar.setVisibility(View.INVISIBLE);
				installApk(realPath + appName);
				break;
			// Sets the item icon when the package is installed. A missing package leaves
			// packageInfo null and the icon unchanged.
			case 4:
				
					try
					{
						packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
					} catch (PackageManager.NameNotFoundException e)
					{
						packageInfo = null;
						
					}
					if (packageInfo != null)
					{
						icon.setImageResource(R.drawable.ppt);
					}
			
				break;

			}

		}
	};

	PackageInfo packageInfo;

	/**
	 *< li> 构造函数
	 * @param appName
	 *            应用名
	 * @param packageName
	 *            包名
	 * @param downloadpath
	 *            连接地址
	 * @param item
	 *            用于显示进度的item
	 * @param context
	 *            视图上下文
	 */
	public DownLoadApp(String appName, String packageName, String downloadpath, View item, Context context)
	{
		this.appName = appName;
		this.packageName = packageName;
		this.downloadpath = downloadpath;
		// All fields are set before the thread starts, because handleMessage reads downbar and a
		// finished download uses context in installApk.
		this.context = context;
		this.icon = (ImageView) item.findViewById(R.id.ItemImagetool);
		this.downbar = (ProgressBar) item.findViewById(R.id.downloadprocess);
		downLoadFileItem = new DownLoadItem();
		downLoadFileItem.setDownFileUrl(downloadpath);
		downLoadFileItem.setFileSdPath(realPath + appName);
		downLoadFileItem.setDownFileName(appName);
		downLoadFileItem.setTemp_downMaxValues(0);
		DownLoadThread downLoadThread = new DownLoadThread();
		downLoadThread.start();

	}

	Context context = null;

	class DownLoadThread extends Thread
	{

		@Override
		public void run()
		{
			// 下载状态为正在下载
			downLoadFileItem.setTemp_downLoading(true);

			Message message = handler.obtainMessage();
			// 状态为正在下载
			message.what = DOWN_LOADING;

			message.obj = downLoadFileItem;
			message.sendToTarget();// 由接收流程接收，执行downLoading方法

			// 异步监听下载进度
			UpdateProgress updateProgress = new UpdateProgress(downLoadFileItem);

			// The first DOWN_LOADING message may be handled before this is set, and downLoading
			// skips the bar update while downloadUtil is null.
			downloadUtil = new DownloadUtil();

			// Blocks this thread until the download ends, and the boolean result decides whether a
			// success or a failure message is sent.
			boolean is_success = downloadUtil.download(downLoadFileItem.getDownFileUrl(), downLoadFileItem.getFileSdPath(), updateProgress);
			if (is_success)
			{
				// 下载状态为完成
				downLoadFileItem.setTemp_downLoading(false);
				// 下载状态为成功
				downLoadFileItem.setTemp_downSuccess(true);
				Message message2 = handler.obtainMessage();
				message2.what = DOWN_SUCCESS;
				message2.sendToTarget();
			} else
			{
				// 下载状态为完成
				downLoadFileItem.setTemp_downLoading(false);
				// 下载状态为失败
				downLoadFileItem.setTemp_downSuccess(false);
				Message message2 = handler.obtainMessage();
				message2.what = DOWN_FAILD;
				message2.sendToTarget();
			}
		}
	}

	class UpdateProgress extends DownloadFileListener
	{
		DownLoadItem downLoadItem;

		public UpdateProgress(DownLoadItem downLoadItem)
		{
			this.downLoadItem = downLoadItem;
		}

		@Override
		public void downLoadNotify(long currentNumber)
		{
			super.downLoadNotify(currentNumber);

			// Stores the running count on the shared item and sends one DOWN_LOADING message per
			// notification.
			downLoadItem.setTemp_downProgress(currentNumber);

			Message message = handler.obtainMessage();
			message.what = DOWN_LOADING;
			message.obj = downLoadItem;
			message.sendToTarget();
		}
	}

	/**
	 * <li>
	 * 说明：显示downLoadFileItem的下载进度到进度条
	 * @param downLoadFileItem
	 */
	private void downLoading(DownLoadItem downLoadFileItem)
	{
		if (downloadUtil != null)
		{
			// The maximum is read from downloadUtil on every update and progress is narrowed from
			// long to int. For example, with a maximum of 2000 and progress 500, the bar shows a
			// quarter.
			downbar.setMax(downloadUtil.getappMax());
			downbar.setProgress((int) downLoadFileItem.getTemp_downProgress());
			Log.e("tag",  downloadUtil.getappMax()+" downLoadItem.getTemp_downProgress()="+downLoadFileItem.getTemp_downProgress());
		  
		}
	}

	/**
	 * <li>
	 * 说明：安装apk文件
	 * @param filename
	 */
	private void installApk(String filename)
	{

		File file = new File(filename);
		Intent intent = new Intent();
		// NEW_TASK allows starting from a non-activity context, and the APK MIME type routes the
		// file to the package installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(file), type);

		context.startActivity(intent);

	}

}
