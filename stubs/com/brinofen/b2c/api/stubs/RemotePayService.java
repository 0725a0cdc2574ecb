package com.brinofen.b2c.api.stubs;

import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

import com.brinofen.b2c.api.IRemoteService;
import com.brinofen.b2c.api.IRemoteServiceCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 替身：支付组件（另一应用 com.brinofen.ipos2）的远程支付服务，只供测试。
 * 保存登记的回调；支付时请回调打开支付界面（订单放在 extras 的 "order" 中），
 * 不做真实支付，总是回答未支付：UNPAID:订单。
 */
public class RemotePayService extends IRemoteService.Stub {

	public static final String PACKAGE = "com.brinofen.ipos2";
	public static final String PAY_ACTIVITY = "com.brinofen.ipos2.PayActivity";

	private final List<IRemoteServiceCallback> callbacks = new CopyOnWriteArrayList<IRemoteServiceCallback>();

	@Override
	public void registerCallback(IRemoteServiceCallback cb) {
		callbacks.add(cb);
	}

	@Override
	public void unregisterCallback(IRemoteServiceCallback cb) {
		callbacks.remove(cb);
	}

	@Override
	public String IPay(String order) throws RemoteException {
		for (IRemoteServiceCallback cb : callbacks) {
			Bundle extras = new Bundle();
			extras.putString("order", order);
			cb.startActivity(PACKAGE, PAY_ACTIVITY, Binder.getCallingPid(), extras);
		}
		return "UNPAID:" + order;
	}
}
