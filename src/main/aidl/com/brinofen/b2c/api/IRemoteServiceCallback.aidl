package com.brinofen.b2c.api;

import android.os.Bundle;

/**
 * 支付组件回调调用方
 */
interface IRemoteServiceCallback {
	void valueChanged(int value);

	/**
	 * 请调用方启动支付组件的界面
	 */
	void startActivity(String packageName, String mainActivityName, int callingPid, in Bundle extras);
}
