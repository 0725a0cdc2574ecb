/*
 * Turns package broadcasts for the pay component's package into an install state for one listener:
 * true when it is added, false when it is removed.
 */
package com.brinofen.b2c.api.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 监听支付组件的安装与卸载
 */
public class InstallReceiver extends BroadcastReceiver {

	private InstallReceiverListener listener;

	public void setIPOSUtilsListener(InstallReceiverListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The data is a package: URI, so its scheme-specific part is the package name; with no
		// listener, or for any other package, the broadcast is dropped.
		if (listener == null || intent.getData() == null
				|| !"com.brinofen.ipos2".equals(intent.getData().getSchemeSpecificPart())) {
			return;
		}
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			listener.notifyInstallState(true);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			listener.notifyInstallState(false);
		}
	}
}
