/*
 * Gives subclasses one place to run UI work on the main thread. A subclass posts a what code and
 * payload through sendMessage, and the main-looper handler either shows or dismisses the single
 * progress dialog it holds or starts the package installer for an APK path. Because every dialog
 * change runs on the main thread, the progressDialog field is touched by one thread only. The
 * three-argument sendMessage can also post to a caller's own Handler.
 */
package com.brinofen.b2c.api.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;

/**
 * 支付接口基类：主线程上显示及关闭进度框、启动支付组件安装，并向调用方Handler回送结果
 */
public abstract class IPOSBase {

	protected String tagName;
	protected IPOSUtils iposUtils;

	private Context context;
	private ProgressDialog progressDialog;

	/**
	 * Bound to the main looper, so messages sent from any thread are handled on the UI thread; a
	 * what code not listed falls through the switch and is ignored.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 401: //不可取消的进度框 {标题, 内容}
					// 401 expects a String array of at least two elements, title then message; the
					// dialog cannot be cancelled, so no listener is passed.
					String[] texts = (String[]) msg.obj;
					showProgress(texts[0], texts[1], false, null);
					break;
				case 404: //可取消的进度框 {标题, 内容, 取消监听}
					// 404 carries an Object array of title, message and OnCancelListener; a wrong
					// element type throws ClassCastException here, on the main thread.
					Object[] args = (Object[]) msg.obj;
					showProgress((String) args[0], (String) args[1], true, (DialogInterface.OnCancelListener) args[2]);
					break;
				case 402: //关闭进度框
					if (progressDialog != null) {
						progressDialog.dismiss();
						// Cleared so that a repeated 402 does nothing.
						progressDialog = null;
					}
					break;
				case 403: //安装支付组件Apk
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// msg.obj must be the APK's file path; viewing it with the Android package
					// MIME type hands it to the system installer.
					intent.setDataAndType(Uri.fromFile(new File((String) msg.obj)), "application/vnd.android.package-archive");
					context.startActivity(intent);
					break;
			}
		}
	};

	public IPOSBase(Context context) {
		this.context = context;
	}

	protected abstract String getTag();

	public Context getContext() {
		return context;
	}

	/**
	 * 支付组件Apk在应用Asset中的文件名
	 */
	public String getIPosReleaseName() {
		return "ipos2.apk";
	}

	protected void sendMessage(int what) {
		sendMessage(what, null);
	}

	protected void sendMessage(int what, Object obj) {
		sendMessage(what, obj, mainHandler);
	}

	/**
	 * 向指定Handler发送消息
	 */
	protected void sendMessage(int what, Object obj, Handler handler) {
		// obtainMessage fills a pooled Message with what and obj, and sendToTarget queues it;
		// delivery is asynchronous, so the caller does not wait for it.
		handler.obtainMessage(what, obj).sendToTarget();
	}

	/**
	 * 关闭进度框，可在任意线程调用
	 */
	protected void closeProgress() {
		sendMessage(402);
	}

	private void showProgress(String title, String message, boolean cancelable, DialogInterface.OnCancelListener listener) {
		// Only one dialog is kept: an earlier one is dismissed before the field is replaced, so it
		// is not left showing with no reference to it.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// The fourth argument makes the progress indeterminate; cancelable decides whether the
		// user can cancel it, which then calls listener.
		progressDialog = ProgressDialog.show(context, title, message, true, cancelable, listener);
	}
}
