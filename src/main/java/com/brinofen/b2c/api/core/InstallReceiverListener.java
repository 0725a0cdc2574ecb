/*
 * Callback that reports a package's installed state, implemented by IPOSUtils.
 */
package com.brinofen.b2c.api.core;

public interface InstallReceiverListener {
	void notifyInstallState(boolean state);
}
