/*
 * Serializes a request as ROOT containing a fixed HEAD (transaction code, MAC, IMSI, IMEI)
 * followed by a BODY built from the parallel names and values arrays, and returns the result as a
 * string. startDocument is never called, so no XML declaration is written.
 */
package com.brinofen.b2c.api.core;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;

/**
 * 组装发往服务器的请求报文 &lt;ROOT&gt;&lt;HEAD&gt;…&lt;/HEAD&gt;&lt;BODY&gt;…&lt;/BODY&gt;&lt;/ROOT&gt;
 */
public class XmlBuildHelper {

	/**
	 * @param mac 设备Wifi MAC地址
	 * @param imsi IMSI摘要
	 * @param imei IMEI
	 * @param txnCode 交易码
	 * @param names BODY中各节点名
	 * @param values BODY中各节点值
	 */
	public static String buildMessage(String mac, String imsi, String imei, String txnCode,
			String[] names, String[] values) throws IOException {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startTag(null, "ROOT");
		serializer.startTag(null, "HEAD");
		addNode(serializer, "TXNCD", txnCode);
		addNode(serializer, "MAC", mac);
		addNode(serializer, "IMSI", imsi);
		addNode(serializer, "IMEI", imei);
		serializer.endTag(null, "HEAD");
		serializer.startTag(null, "BODY");
		// Pairs are taken by index over names, so values must be at least as long; an empty names
		// array gives an empty BODY element.
		for (int i = 0; i < names.length; i++) {
			addNode(serializer, names[i], values[i]);
		}
		serializer.endTag(null, "BODY");
		serializer.endTag(null, "ROOT");
		// endDocument closes any open tags and flushes the serializer into the writer, so it must
		// run before toString.
		serializer.endDocument();
		return writer.toString();
	}

	private static void addNode(XmlSerializer serializer, String name, String value) throws IOException {
		serializer.startTag(null, name);
		// A null value becomes an empty element; text escapes markup characters such as < and &.
		serializer.text(value == null ? "" : value);
		serializer.endTag(null, name);
	}
}
