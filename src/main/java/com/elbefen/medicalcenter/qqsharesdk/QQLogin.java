/*
 * Runs a Tencent SDK login for one caller. qqlogin starts the login on the context, which must be
 * an Activity, and the shared loginListener receives the reply. On success the raw login JSON goes
 * to getlogindata at once; then its access_token and openid are used to fetch the user info, and
 * getldetaildata receives both objects. Errors and cancellation, from either step, end in a toast.
 */
package com.elbefen.medicalcenter.qqsharesdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.elbefen.medicalcenter.ApplicationApp;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * QQ登录
 * 通过腾讯开放平台SDK登录QQ, 登录结果交给调用方的 qqlogininterface (getlogindata), 再取用户信息,
 * 与登录结果一起交给 getldetaildata; 调用方在 onActivityResult 中把 loginListener 交给
 * Tencent.onActivityResultData。
 */
public class QQLogin {

	private static final String APP_ID = "QQ_APP_ID_PLACEHOLDER";
	private static final String SCOPE = "get_user_info";

	public IUiListener loginListener = null;

	private Context context = null;
	private qqlogininterface callback = null;
	private Tencent mTencent = null;

	public QQLogin(Context context, qqlogininterface callback) {
		this.context = context;
		this.callback = callback;
		mTencent = Tencent.createInstance(APP_ID, context.getApplicationContext());
		loginListener = new IUiListener() {
			@Override
			public void onComplete(Object response) {
				try {
					// A reply without access_token or openid throws from getString and ends in the
					// failure toast, after getlogindata has already been called.
					final JSONObject jo = (JSONObject) response;
					QQLogin.this.callback.getlogindata(jo);
					// the user's info (get_user_info) goes with the reply to getldetaildata
					mTencent.getUserInfo(jo.getString("access_token"), jo.getString("openid"), new IUiListener() {
						@Override
						public void onComplete(Object info) {
							QQLogin.this.callback.getldetaildata(jo, (JSONObject) info);
						}

						@Override
						public void onError(UiError error) {
							// Failures of the user-info call reuse the login listener's handling,
							// so the user sees the same toasts as for the login itself.
							loginListener.onError(error);
						}

						@Override
						public void onCancel() {
							loginListener.onCancel();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					ApplicationApp.toastShow("QQ登录失败!");
				}
			}

			@Override
			public void onError(UiError error) {
				Log.e(ApplicationApp.TAG, "QQLogin onError " + error.errorCode + " " + error.errorMessage);
				ApplicationApp.toastShow("QQ登录失败: " + error.errorMessage);
			}

			@Override
			public void onCancel() {
				ApplicationApp.toastShow("取消QQ登录");
			}
		};
	}

	public void qqlogin() {
		mTencent.login((Activity) context, SCOPE, loginListener);
	}
}
