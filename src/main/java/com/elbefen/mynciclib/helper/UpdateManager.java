/*
 * Asks the user whether to update, then downloads an APK into the app cache directory and hands it
 * to the system installer. The constructor shows the prompt at once; confirming it opens a
 * progress dialog and starts a background thread. The thread shares progress and interceptFlag
 * with the UI side and reports through mHandler with DOWN_UPDATE, DOWN_OVER or DOWN_ERROR.
 * DOWN_OVER triggers installApk. stopDialog sets isStop so that later dialogs are not shown.
 */
package com.elbefen.mynciclib.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.elbefen.mynciclib.R;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateManager {

	/* 下载地址 */
	private String apkUrl = "";
	/* 下载保存路径 */
	private String saveFileName = "";

	private Context mContext;
	private Thread downLoadThread;
	/**
	 * Passed to BaseDialog as its color, where 0 is DIALOG_COLOR_BLUE and 1 is DIALOG_COLOR_RED;
	 * the short constructor leaves it at 0.
	 */
	private int dialogColor = 0;

	/* 下载中 */
	private static final int DOWN_UPDATE = 1;
	/* 下载结束 */
	private static final int DOWN_OVER = 2;
	/* 下载出错 */
	private static final int DOWN_ERROR = 3;

	private BaseDialog dialog, downloadDialog;
	/**
	 * Set on the UI thread by the cancel button and read by the download loops; nothing in this
	 * class resets it once it is true.
	 */
	private boolean interceptFlag = false;
	/**
	 * Percent from 0 to 100, written by the download thread just before each DOWN_UPDATE and read
	 * by mHandler.
	 */
	private int progress;
	/**
	 * 更新对话框
	 * 
	 * @param context
	 * @param apkUrl
	 * @param notificationContent
	 */
	public UpdateManager(Context context, String apkUrl,
			String notificationContent) {
		this.apkUrl = apkUrl;
		mContext = context;
		// Each download writes this same path, and FileOutputStream truncates the file rather than
		// appending to it.
		saveFileName = mContext.getCacheDir().getPath() + "/update.apk";
		// The prompt is shown from the constructor, so the object must be built on a thread that
		// can show dialogs.
		disposeUpdate(notificationContent);
	}

	/**
	 * 更新对话框
	 * 
	 * @param context
	 * @param apkUrl
	 * @param notificationContent
	 * @param dialogColor
	 *            0蓝色 1红色
	 * @param xuchuan
	 *            false 断点续传下载
	 */
	public UpdateManager(Context context, String apkUrl,
			String notificationContent, int dialogColor, boolean xuchuan) {
		this.apkUrl = apkUrl;
		mContext = context;
		// Field initializers, including xuchuan = false further down, run before this body, so
		// this assignment is the one that stays.
		this.xuchuan = xuchuan;
		this.dialogColor = dialogColor;
		saveFileName = mContext.getCacheDir().getPath() + "/update.apk";
		disposeUpdate(notificationContent);
	}

	/**
	 * 停止升级
	 */
	private boolean isStop = false;

	/**
	 * Also blocks showDownloadDialog if the user confirms later; dismiss failures, such as a
	 * window that is already gone, are swallowed.
	 */
	public void stopDialog() {
		isStop = true;
		try {
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception e) {
		}
		try {
			if (downloadDialog != null) {
				downloadDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	private void disposeUpdate(String notificationContent) {
		try {
			if (!isStop) {
				dialog = new BaseDialog(mContext, BaseDialog.DIALOG_BASE,
						dialogColor, new BaseDialogListener() {
							public void OnClick(View args0, String str) {
								// BaseDialog.onClick also dismisses the dialog after this listener
								// returns.
								dialog.cancel();
								// Only the confirm button starts the download; any other button
								// just closes the prompt.
								if (args0.getId() == R.id.dialogsure) {
									try {
										showDownloadDialog();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
				dialog.setTitleText("软件更新");
				dialog.setContentText(notificationContent);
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
		try {
			if (!isStop) {

				downloadDialog = new BaseDialog(mContext,
						BaseDialog.DIALOG_PROGRESSBAR, dialogColor,
						new BaseDialogListener() {
							public void OnClick(View args0, String str) {
								if (args0.getId() == R.id.dialogsure) {
									// The "后台下载" button only hides the dialog, and the download
									// thread keeps running.
									downloadDialog.dismiss();

								} else if (args0.getId() == R.id.dialogcancel) {

									// Ends the running download loop, which then exits without
									// sending DOWN_OVER, so no install follows.
									interceptFlag = true;
								}
							}
						});
				downloadDialog.setTitleText("软件更新");
				downloadDialog.setButtonText("后台下载", "取消");
				downloadDialog.setCanceledOnTouchOutside(false);
				downloadDialog.show();
				// The download starts as soon as the progress dialog is shown.
				downloadApk();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Bound to the looper of the thread that built this object, so handleMessage runs there and
	 * can touch the dialogs on behalf of the download thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				downloadDialog.setProgressValue(progress);
				break;
			case DOWN_OVER:
				installApk();
				break;
			case DOWN_ERROR:
				downloadDialog.dismiss();
				Toast.makeText(mContext, "更新异常，请您重新下载！",
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		};
	};

	private boolean xuchuan = false;
	/**
	 * Holds the total length from the first response and is the divisor for progress in the
	 * resuming download.
	 */
	private int startPosition = 0;

	/**
	 * 下载apk
	 */
	private void downloadApk() {
		// When xuchuan is true, a single plain request is made; when it is false, the Range-based
		// runnable runs and retries.
		if (xuchuan)
			downLoadThread = new Thread(mdownApkRunnable);
		else
			downLoadThread = new Thread(xuchuandownApkRunnable);
		downLoadThread.start();
	}

	private Runnable xuchuandownApkRunnable = new Runnable() {
		// A field of the runnable instance rather than a local variable, so the byte count
		// survives across retries inside run.
		int count = 0;

		public void run() {
			int timecount = 0;
			boolean download = true;

			String apkFile = saveFileName;
			File ApkFile = new File(apkFile);
			FileOutputStream fos = null;
			try {
				// The file is opened once, before the loop, so every retry keeps writing to the
				// same stream; if opening fails, an error is reported and the loop is skipped.
				fos = new FileOutputStream(ApkFile);
			} catch (Exception ex) {
				ex.printStackTrace();
				mHandler.sendEmptyMessage(DOWN_ERROR);
				download = false;
			}

			while (download) {
				HttpURLConnection conn = null;
				InputStream is = null;
				try {

					URL url = new URL(apkUrl);
					conn = (HttpURLConnection) url
							.openConnection();
					// For example, after 500,000 bytes have been written, a retry sends
					// "bytes=500000-" so only the rest is requested.
					conn.setRequestProperty("Range", "bytes=" + count + "-");
					conn.connect();
					int length = conn.getContentLength();
					// Only the first attempt sets the total, because a later ranged response
					// reports just the remaining length.
					if (timecount == 0)
						startPosition = length;
					is = conn.getInputStream();
					byte buf[] = new byte[1024];

					do {

						// For example, with count 500,000 and startPosition 2,000,000, progress is
						// 25.
						progress = (int) (((float) count / startPosition) * 100);

						mHandler.sendEmptyMessage(DOWN_UPDATE);

						int numread = is.read(buf);
						count += numread;

						// read returns -1 at the end of the stream, which ends the download and
						// leads to installApk.
						if (numread <= 0) {
							mHandler.sendEmptyMessage(DOWN_OVER);
							break;
						}
						fos.write(buf, 0, numread);
					} while (!interceptFlag);

					fos.close();
					is.close();
					download = false;
				} catch (Exception ex) {
					// Up to 15 retries with a 2-second pause before each; the finally block runs
					// before continue, so each failed connection is closed first.
					if (timecount < 15) {
						timecount++;
						try {
							Thread.sleep(2000);
						} catch (Exception e11) {
							e11.printStackTrace();
						}
						ex.printStackTrace();
						continue;
					} else {
						// After the retries run out, the file is closed and the error dialog path
						// runs.
						FileDispose.closeQuietly(fos);
						mHandler.sendEmptyMessage(DOWN_ERROR);
						break;
					}
				} finally {
					FileDispose.closeQuietly(is);
					if (conn != null) {
						conn.disconnect();
					}
				}
			}

		}
	};

	private Runnable mdownApkRunnable = new Runnable() {
		public void run() {
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(apkUrl);
				conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				// Used as the progress divisor, with no retry on this path.
				int length = conn.getContentLength();
				is = conn.getInputStream();

				String apkFile = saveFileName;
				File ApkFile = new File(apkFile);
				fos = new FileOutputStream(ApkFile);
				int count = 0;
				byte buf[] = new byte[1024];

				do {
					int numread = is.read(buf);
					count += numread;

					progress = (int) (((float) count / length) * 100);

					mHandler.sendEmptyMessage(DOWN_UPDATE);
					if (numread <= 0) {
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
				} while (!interceptFlag);
				// Reached on finishing or on cancel; on cancel there is no DOWN_OVER, so no
				// install happens.
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWN_ERROR);
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWN_ERROR);
			} finally {
				FileDispose.closeQuietly(is, fos);
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	};

	/**
	 * 安装apk
	 */
	private void installApk() {
		try {
			// Closes the progress dialog; a failure here is only printed, so installation still
			// goes ahead.
			downloadDialog.cancel();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			File apkfile = new File(saveFileName);
			// With no downloaded file, this returns silently and shows no message.
			if (!apkfile.exists()) {
				return;
			}
			// Makes the file in the private cache directory readable by other processes so the
			// installer can open it; the process is started but not waited for.
			String[] commands = { "chmod", "644", saveFileName };
			ProcessBuilder builder = new ProcessBuilder(commands);
			try {
				builder.start();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// ACTION_VIEW with the APK MIME type and a file URI asks the system to open its
			// package installer.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
					"application/vnd.android.package-archive");
			mContext.startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
