package com.brinofen.b2c.api.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 替身：服务器（支付组件版本检查、下载、单点登录），只供测试，监听本机回环地址的空闲端口。
 * 版本检查：所问版本比所持版本旧时答 NEWVERURL=下载地址；下载：一个占位文件；
 * 单点登录：按请求的 BODY 答 000000 与新 SESSIONID，APPHASH 为空答 CLI99980，
 * 缺应用名或版本、或读不懂请求答 CLI99999。不设账户与密钥。
 */
public class StubServer {

	public static final String APK_CONTENT = "placeholder apk";

	/** 最近一次单点登录的请求报文与发出的 SESSIONID */
	public volatile String lastRequest;
	public volatile String lastSessionId;

	private final HttpServer server;
	private final String version;

	/**
	 * @param version 服务器持有的支付组件版本
	 */
	public StubServer(String version) throws IOException {
		this.version = version;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/newver", this::newVersion);
		server.createContext("/download", exchange -> answer(exchange, APK_CONTENT));
		server.createContext("/ssologin", this::ssoLogin);
		server.start();
	}

	/** 供 ipos.server 设定的地址 */
	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void newVersion(HttpExchange exchange) throws IOException {
		String asked = exchange.getRequestURI().getQuery().replaceFirst("^version=", "");
		answer(exchange, isOlder(asked, version) ? "NEWVERURL=" + getAddress() + "/download" : "NOUPDATE");
	}

	private static boolean isOlder(String asked, String held) {
		String[] a = asked.split("\\.");
		String[] h = held.split("\\.");
		for (int i = 0; i < Math.max(a.length, h.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < h.length ? Integer.parseInt(h[i]) : 0;
			if (x != y) {
				return x < y;
			}
		}
		return false;
	}

	private void ssoLogin(HttpExchange exchange) throws IOException {
		String code = "CLI99999";
		String body = "<ERRORINFO>请求报文有误</ERRORINFO>";
		try (InputStream is = exchange.getRequestBody()) {
			lastRequest = new String(is.readAllBytes(), StandardCharsets.UTF_8);
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(lastRequest.getBytes(StandardCharsets.UTF_8)));
			if (text(doc, "APPNAME").isEmpty() || text(doc, "APPVER").isEmpty()) {
				body = "<ERRORINFO>缺少应用名或版本</ERRORINFO>";
			} else if (text(doc, "APPHASH").isEmpty()) {
				code = "CLI99980";
				body = "<ERRORINFO>应用未授权</ERRORINFO>";
			} else {
				code = "000000";
				lastSessionId = UUID.randomUUID().toString();
				body = "<SESSIONID>" + lastSessionId + "</SESSIONID>";
			}
		} catch (Exception e) {
			//读不懂的请求，答 CLI99999
		}
		answer(exchange, "<ROOT><HEAD><RSPCD>" + code + "</RSPCD></HEAD><BODY>" + body + "</BODY></ROOT>");
	}

	private static String text(Document doc, String name) {
		NodeList nodes = doc.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
