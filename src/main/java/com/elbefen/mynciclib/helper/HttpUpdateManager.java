/*
 * Checks for an app update and can download and install it. The constructor starts a thread that
 * queries an update endpoint with the package name, package MD5, and version. A JSON reply with
 * ret "ok" stores apkUrl and posts APP_NEW to mHandler, which shows a confirm dialog with the
 * update log. Confirming opens a progress dialog and starts either a plain or a resumable download
 * thread into update.apk in the cache dir. Worker threads report progress and completion only
 * through mHandler messages. Installation proceeds only when the APK's package name and signatures
 * match the installed app.
 */
package com.elbefen.mynciclib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.elbefen.mynciclib.R;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * 更新Manager
 * 
 */
public class HttpUpdateManager {
	// 下载中
	private static final int DOWN_UPDATE = 1;
	// 下载结束
	private static final int DOWN_OVER = 2;
	/**
	 * APP_NEW carries the update log under bundle key "data"; APP_NEWEST shows an up-to-date
	 * toast.
	 */
	private static final int APP_NEW = 3;
	private static final int APP_NEWEST = 4;
	/**
	 * Must be an Activity when forceUpdate is set, because the exit and finish paths cast it.
	 */
	private Context context;
	private BaseDialog dialog;
	/**
	 * Written by the check thread before APP_NEW is posted, and read later by the download
	 * runnables.
	 */
	private String apkUrl = "";
	private Thread downLoadThread;
	private String saveFileName = "";
	private String packagename = "";
	// 进度值
	private int progress;
	private BaseDialog downloadDialog;
	private int dialogColor = 0;

	/**
	 * When true, both dialogs are non-cancelable and declining finishes the activity and exits the
	 * process.
	 */
	private boolean forceUpdate = false;
	// 是否取消更新
	private boolean interceptFlag = false;
	/**
	 * Gets the raw reply text after any 200 check, whether or not an update is offered.
	 */
	UpdateInterface updateInteface;
	/**
	 * Created without a Looper argument, so it runs on the thread that constructed this manager.
	 * Every dialog and install step goes through it because the download threads only post codes.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 正在下载
			case DOWN_UPDATE:
				downloadDialog.setProgressValue(progress);
				break;
			// 下载结束
			case DOWN_OVER:
				installApk();
				break;
			case APP_NEW:
				try {
					Bundle b = msg.getData();
					String apkurl = b.getString("data");
					// Exceptions are swallowed so a malformed message cannot crash the handler
					// thread.
					disposeUpdate(apkurl);
				} catch (Exception ex) {

				}
				break;
			case APP_NEWEST:
				try {
					Toast.makeText(context, "当前版本已是最新！", Toast.LENGTH_SHORT)
							.show();
				} catch (Exception exNewest) {
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * xuchuan selects the resumable downloader. The check starts immediately, so context must stay
	 * valid until the thread ends.
	 */
	public HttpUpdateManager(Context context, boolean forceupdate,
			int dialogColor, boolean xuchuan, UpdateInterface updateInterface) {
		this.context = context;
		this.xuchuan = xuchuan;
		this.forceUpdate = forceupdate;
		this.dialogColor = dialogColor;
		this.updateInteface = updateInterface;
		saveFileName = context.getCacheDir().getPath() + "/update.apk";
		new Thread(get_app_update).start();
	}

	private Runnable get_app_update = new Runnable() {
		@Override
		public void run() {
			InputStream inStream = null;
			try {
				String urlAddress = "http://update.example/";
				urlAddress += context.getPackageName();
				urlAddress += "?check=1";
				// 获取MD5验证码
				urlAddress += "&md5=" + DataDispose.getPackageMD5(context);

				// If the version lookup fails, the request is still sent, just without vnumber and
				// version.
				try {
					PackageManager pm = context.getPackageManager();
					PackageInfo pi = pm.getPackageInfo(
							context.getPackageName(), 0);
					urlAddress += "&vnumber=" + pi.versionCode;
					urlAddress += "&version=" + pi.versionName;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				URL url = new URL(urlAddress);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				conn.setReadTimeout(12 * 1000);
				conn.setConnectTimeout(12 * 1000);
				int code = conn.getResponseCode();
				// Only a 200 reply is parsed. Any other code falls through to disconnect with no
				// message posted.
				if (code == 200) {
					inStream = conn.getInputStream();
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024]; // 每次存取1K
					int len = 0; // 每次读取到的数据的长度
					// The whole body is buffered in memory, 1 KB at a time, before it is decoded
					// as UTF-8.
					while ((len = inStream.read(buffer)) != -1) { // 将inStream流里的数据全部“挪到”outSteam里
						data.write(buffer, 0, len);
					}
					inStream.close();
					String updataCon = new String(data.toByteArray(), "utf-8")
							.toString();
					Log.e("tag", "updataCon=" + updataCon);
					JSONObject updateJSON = new JSONObject(updataCon);
					// getString throws for a missing key, and that is caught below. Any ret other
					// than "ok" posts nothing.
					if (updateJSON.getString("ret").equals("ok")) {
						Message msg = new Message();
						msg.what = APP_NEW;
						apkUrl = updateJSON.getString("downloadurl");
						Bundle bundle = new Bundle();
						bundle.putString("data",
								updateJSON.getString("update_log"));
						msg.setData(bundle);
						mHandler.sendMessage(msg);
					}
					if (updateInteface != null)
						updateInteface.getUpdateContent(updataCon);
					// Returning skips disconnect, but finally still closes the stream.
					return;
				}
				conn.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("zyfy",
						"get_update_version get_update_version IOException e1");
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("zyfy",
						"get_update_version get_update_version Exception e");
			} finally {
				FileDispose.closeQuietly(inStream);
			}
		}
	};

	/**
	 * Checked before either dialog is built. It does not stop a download already running.
	 */
	private boolean isStop = false;

	public void stopDialog() {
		isStop = true;
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception exDialog) {
		}
		try {
			if (downloadDialog != null) {
				downloadDialog.dismiss();
			}
		} catch (Exception exDownloadDialog) {
		}
	}

	private boolean xuchuan = false;
	/**
	 * Holds the full length from the first attempt, used as the progress denominator across
	 * retries.
	 */
	private int startPosition = 0;
	private Runnable xuchuandownApkRunnable = new Runnable() {
		// Bytes received so far, also used as the Range start so a retry asks only for the rest.
		// After 3000 bytes, a retry sends "bytes=3000-".
		int count = 0;

		@Override
		public void run() {
			boolean download = true;
			int retry = 0;
			String apkFile = saveFileName;
			File ApkFile = new File(apkFile);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(ApkFile);
			} catch (Exception fos_e) {
				fos_e.printStackTrace();
				showUpdateError();
				download = false;
			}
			while (download) {
				InputStream is = null;
				try {
					URL url = new URL(apkUrl);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setRequestProperty("Range", "bytes=" + count + "-");
					conn.connect();
					int length = conn.getContentLength();
					// Taken only on the first attempt, because a ranged reply's length covers just
					// the remainder. With 10000 total, a retry after 3000 reports 7000.
					if (retry == 0) {
						startPosition = length;
					}
					is = conn.getInputStream();

					byte[] buf = new byte[1024];
					do {
						// With count 2500 of startPosition 10000, progress is (2500/10000)*100 =
						// 25.
						progress = (int) (((float) count / startPosition) * 100);
						// 更新进度
						mHandler.sendEmptyMessage(DOWN_UPDATE);

						int numread = is.read(buf);
						count += numread;
						// 下载完了
						if (numread <= 0) {
							// 下载完成通知安装
							mHandler.sendEmptyMessage(DOWN_OVER);
							// End of stream posts DOWN_OVER, which triggers installApk on the
							// handler thread.
							break;
						}
						// 写入文件
						fos.write(buf, 0, numread);
					} while (!interceptFlag);// 点击取消就停止下载.
					// Reached both at end of stream and when interceptFlag stops the loop.
					// Cancelling posts no DOWN_OVER, so nothing is installed.
					fos.close();
					is.close();
					download = false;
				} catch (Exception fos_e2) {
					// Up to 15 retries, 2 seconds apart, before the error toast is shown and the
					// loop ends.
					if (retry < 15) {
						retry++;
						try {
							Thread.sleep(2000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						fos_e2.printStackTrace();
					} else {
						try {
							showUpdateError();
						} catch (Exception updateError) {
						}
						download = false;
						break;
					}
				} finally {
					FileDispose.closeQuietly(is);
				}
			}
			FileDispose.closeQuietly(fos);
			try {
				// Under forced update, the activity is finished once downloading stops, whether it
				// succeeded or failed.
				if (forceUpdate) {
					((Activity) context).finish();
				}
			} catch (Exception exFinish) {

			}
		}
	};
	/**
	 * Single-request download with no Range and no retry. An IOException cancels the progress
	 * dialog and shows the error toast.
	 */
	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				is = conn.getInputStream();

				String apkFile = saveFileName;
				File ApkFile = new File(apkFile);
				fos = new FileOutputStream(ApkFile);
				int count = 0;
				byte[] buf = new byte[1024];

				do {
					int numread = is.read(buf);
					count += numread;
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					if (numread <= 0) {
						// 下载完成通知安装
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
				} while (!interceptFlag);// 点击取消就停止下载.
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// Posted because dialogs must be touched on the handler thread, not this download
				// thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							downloadDialog.cancel();
						} catch (Exception exCancel) {
						}
					}
				});
				showUpdateError();
			} finally {
				FileDispose.closeQuietly(fos);
				FileDispose.closeQuietly(is);
			}
		}
	};

	/**
	 * Shows the update log with confirm and decline buttons. Confirm opens the download dialog;
	 * decline under forced update finishes the activity and calls System.exit(0).
	 */
	private void disposeUpdate(String notificationContent) {
		try {
			if (!isStop) {
				// 类型 0：普通提示对话框
				dialog = new BaseDialog(context,
						BaseDialog.DIALOG_BASE, dialogColor,
						new BaseDialogListener() {
							@Override
							public void OnClick(View paramView, String InfoStr) {
								// The prompt is closed before either button's action runs.
								dialog.cancel();
								if (paramView.getId() == R.id.dialogsure) {
									try {
										showDownloadDialog();
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else if (paramView.getId() == R.id.dialogcancel) {
									if (forceUpdate) {
										// 强制更新，关闭 程序，退出更新
										((Activity) context).finish();
										System.exit(0);
									}
								}
							}
						});
				dialog.setTitleText("软件更新");
				dialog.setContentText(notificationContent);
				if (forceUpdate) {
					dialog.setButtonText("确定", "退出");
				} else {
					dialog.setButtonText("确定", "取消");
				}
				// Non-cancelable when forced, so back cannot skip the prompt.
				dialog.setCancelable(forceUpdate ? false : true);
				dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示软件下载对话框
	 */
	private void showDownloadDialog() {
		// The sure button only hides the dialog while the download continues. Cancel sets
		// interceptFlag, which the loop checks after each 1 KB chunk.
		try {
			if (!isStop) {
				// 类型 1：带进度条的对话框
				downloadDialog = new BaseDialog(context,
						BaseDialog.DIALOG_PROGRESSBAR, dialogColor,
						new BaseDialogListener() {
							@Override
							public void OnClick(View paramView, String InfoStr) {
								if (paramView.getId() == R.id.dialogsure) {
									downloadDialog.dismiss();
								} else if (paramView.getId() == R.id.dialogcancel) {
									interceptFlag = true;
								}
							}
						});
				downloadDialog.setTitleText("软件更新");
				if (forceUpdate) {
					downloadDialog.setButtonText("后台下载", "");
				} else {
					downloadDialog.setButtonText("后台下载", "取消");
				}
				downloadDialog.setCancelable(forceUpdate ? false : true);
				downloadDialog.show();
				// The download starts after downloadDialog is assigned, so DOWN_UPDATE messages
				// find it set.
				downloadApk();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 下载apk文件
	 */
	private void downloadApk() {
		// 启动新线程下载软件
		if (xuchuan)
			downLoadThread = new Thread(xuchuandownApkRunnable);
		else
			downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * 安装APK文件
	 */
	private void installApk() {
		// Runs on DOWN_OVER: it closes the progress dialog, returns if the file is absent, and
		// deletes the file if its signature check fails.
		try {
			downloadDialog.cancel();
		} catch (Exception dismissDownload) {
			dismissDownload.printStackTrace();
		}
		try {
			File apkfile = new File(saveFileName);
			if (!apkfile.exists()) {
				return;
			}
			if (!isSignedLikeInstalledApp(saveFileName)) {
				apkfile.delete();
				return;
			}
			// Makes the cache file world-readable so the installer can open it. The process is not
			// waited on.
			String[] command = { "chmod", "644", saveFileName };
			ProcessBuilder builder = new ProcessBuilder(command);
			try {
				builder.start();
			} catch (IOException e) {
				e.printStackTrace();
			}

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
					"application/vnd.android.package-archive");
			context.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only if the archive has signatures, declares this app's package name, and its signature
	 * array equals the installed one element by element. Any exception returns false.
	 */
	private boolean isSignedLikeInstalledApp(String archivePath) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(archivePath,
					PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			return archive != null && archive.signatures != null
					&& archive.signatures.length > 0
					&& context.getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Posted through mHandler because the download threads call this, and Toast needs a Looper
	 * thread.
	 */
	private void showUpdateError() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Toast.makeText(context, "更新异常，请您重新下载！",
							Toast.LENGTH_LONG).show();
				} catch (Exception e) {
				}
			}
		});
	}
}
