/*
 * Runs blocking HTTP calls with 30-second connect and read timeouts. GET and POST return the body
 * as UTF-8 text, and a download streams the body into a file. Each call opens its connection
 * through open, which records it in the volatile field so that cancel, run from another thread,
 * can disconnect it. read disconnects and clears the field once the body is done or fails. Only
 * the latest connection is recorded, so cancel reaches just that one.
 */
package com.brinofen.b2c.api.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 与服务器的HTTP通讯，同一时间只有一个请求
 */
public class NetworkManager {

	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 30000;

	private volatile HttpURLConnection connection;

	public NetworkManager(Context context) {
	}

	/**
	 * GET请求，返回应答内容
	 * @param url 请求地址
	 * @param version 支付组件版本号
	 * @param clientType 客户端类型
	 * @param userAgent 客户端标识
	 */
	public String sendAndWaitResponseByGet(String url, String version, String clientType, String userAgent) throws IOException {
		HttpURLConnection conn = open(url);
		conn.setRequestProperty("User-Agent", userAgent);
		conn.setRequestProperty("Version", version);
		conn.setRequestProperty("Client-Type", clientType);
		return readText(conn);
	}

	/**
	 * POST请求，返回应答内容
	 */
	public String sendAndWaitResponseByPost(String data, String url) throws IOException {
		HttpURLConnection conn = open(url);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		OutputStream os = conn.getOutputStream();
		os.write(data.getBytes("UTF-8"));
		os.close();
		return readText(conn);
	}

	/**
	 * 下载文件到指定路径
	 * @return 文件是否写成
	 */
	public boolean urlDownloadToFile(Context context, String url, String path) {
		try {
			HttpURLConnection conn = open(url);
			// The stream is closed even when reading fails; any IOException, such as a timeout or
			// a disconnect from cancel, gives false instead of propagating.
			FileOutputStream fos = new FileOutputStream(path);
			try {
				read(conn, fos);
			} finally {
				fos.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 中止正在进行的请求
	 */
	public void cancel() {
		// The field is read once into a local, so a read that finishes between the check and the
		// call cannot turn it into null.
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		connection = conn;
		return conn;
	}

	private String readText(HttpURLConnection conn) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		read(conn, bos);
		return bos.toString("UTF-8");
	}

	/**
	 * 读出应答内容写入out，并结束连接
	 */
	private void read(HttpURLConnection conn, OutputStream out) throws IOException {
		try {
			InputStream is = conn.getInputStream();
			byte[] temp = new byte[1024];
			int i;
			// Copies in chunks of up to 1024 bytes until read returns -1 at the end of the stream.
			while ((i = is.read(temp)) > 0) {
				out.write(temp, 0, i);
			}
			is.close();
		} finally {
			// Runs on success and on failure, so read never leaves a connection open; clearing the
			// field leaves a later cancel nothing to disconnect.
			conn.disconnect();
			connection = null;
		}
	}
}
