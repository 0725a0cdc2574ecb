/*
 * Builds request URLs by appending a path to the server base, which is read from the system
 * property on every call, so a changed property applies to the next URL.
 */
package com.brinofen.b2c.api.util;

/**
 * 服务器请求地址。服务器地址取系统属性 ipos.server，未设定时为 http://localhost:8080
 */
public class IPOSHelper {

	private static String getServer() {
		return System.getProperty("ipos.server", "http://localhost:8080");
	}

	/**
	 * 查询支付组件新版本的地址
	 * @param version 本地支付组件版本号
	 */
	public static String getNewVerRequestUrl(String version) {
		// The version is appended unencoded; for example, 2.0.0 gives <base>/newver?version=2.0.0.
		return getServer() + "/newver?version=" + version;
	}

	/**
	 * 单点登录地址
	 */
	public static String getSSOLoginRequestUrl() {
		return getServer() + "/ssologin";
	}
}
