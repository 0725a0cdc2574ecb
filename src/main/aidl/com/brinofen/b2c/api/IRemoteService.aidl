package com.brinofen.b2c.api;

import com.brinofen.b2c.api.IRemoteServiceCallback;

/**
 * 支付组件提供的远程支付服务
 */
interface IRemoteService {
	void registerCallback(IRemoteServiceCallback cb);

	void unregisterCallback(IRemoteServiceCallback cb);

	/**
	 * 支付订单，返回支付结果
	 */
	String IPay(String order);
}
