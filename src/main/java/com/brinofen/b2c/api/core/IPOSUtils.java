/*
 * Drives a payment or single sign-on request through a local payment component app. For payment,
 * iPay runs init to find the installed component or extract a bundled APK into the cache
 * directory, shows a cancellable progress message and starts checkVersionRunnable on a daemon
 * thread. That runnable asks the server for an update, then downloads or offers the APK for
 * installation, or hands the order to IPOSBinder when the component is installed. The
 * InstallReceiver registered in the constructor is given this object as listener;
 * notifyInstallState then resumes a pending order. For sign-on, ssoLoginRunnable collects device
 * identifiers, posts an XML request, parses the XML reply and sends an XML result string to the
 * caller's Handler.
 */
package com.brinofen.b2c.api.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brinofen.b2c.api.util.IPOSHelper;
import com.brinofen.b2c.api.util.MD5Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class IPOSUtils extends IPOSBase implements InstallReceiverListener {

	/**
	 * Codes placed in the RESULT_CODE node built by getSSOResultStr.
	 */
	public static final String RESULT_SSOLOGIN_SUCCESS = "8000";

	public static final String RESULT_SSOLOGIN_ERROR = "8001";

	public static final String RESULT_SSOLOGIN_NOTAUTH = "8002";

	private static final String TAG = "IPOSUtils";

	private boolean retrieveApkSuccessFlag = false;
	private File cacheDir;
	private String cachePath;
	/**
	 * Version string built by init and sent with the update request.
	 */
	private String installedVersion;
	/**
	 * Written by init and by notifyInstallState; iPay() checks it before binding.
	 */
	private boolean iposIsInstalled = false;

	private InstallReceiver receiver;
	private IPOSBinder binder;
	private String encodedMacAddress = null;
	private String encodedIMSI = null;
	private String encodedIMEI = null;
	/**
	 * Volatile because a dialog's cancel listener writes it on one thread while the worker
	 * runnables read it on another.
	 */
	private volatile boolean isCanceled = false;
	private NetworkManager networkManager;
	private Handler handler;
	private int whatForPay;
	/**
	 * Order waiting to be paid; iPay() clears it after handing it to the binder, so a later
	 * install notification does not pay it twice.
	 */
	private String orderForPay;
	private String pkgName;
	private String version;
	private String appSign;

	public IPOSUtils(Context context) {
		super(context);
		tagName = IPOSUtils.class.getName();
		iposUtils = this;
		binder = new IPOSBinder(context);

		//注册广播接收器
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		receiver = new InstallReceiver();
		receiver.setIPOSUtilsListener(this);
		// Stays registered until onDestroy unregisters it.
		context.registerReceiver(receiver, filter);
	}

	@Override
	protected String getTag() {
		return tagName;
	}

	/**
	 * 获取Wifi MAC地址
	 */
	private void getWifiMacAddress() {

		/**
		 * get wifi mac
         */
		WifiManager wifi;
		// Stores the raw MAC and IMEI and a SHA-1 digest of the IMSI in the encoded fields that
		// dealSSOLogin puts into its request.
		wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
		if(wifi == null){
			return;
		}
		WifiInfo info = wifi.getConnectionInfo();
		String macAddress = info.getMacAddress();
		// With no MAC and Wi-Fi off, Wi-Fi is switched on and polled up to 20 times at 500 ms
		// intervals, about 10 seconds at most, then switched off whether or not a MAC was read.
		if (macAddress == null &&  !wifi.isWifiEnabled()) {
	         //must enable it
			wifi.setWifiEnabled(true);
			for (int i = 0; i < 20; i++) {
				info = wifi.getConnectionInfo();
				macAddress = info.getMacAddress();
				if (macAddress == null) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					Log.d(TAG, "bpascal MAC:" + macAddress);
					try {
						encodedMacAddress = macAddress;
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
			wifi.setWifiEnabled(false);
		}else if(macAddress != null){
			try {
				encodedMacAddress = macAddress;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * get IMSI and IMEI
         */
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service the method ends, leaving encodedIMSI and encodedIMEI at
		// their earlier values.
		if(mTelephonyMgr == null){
			return;
		}
		String imsi = mTelephonyMgr.getSubscriberId();
		if(imsi != null){
			try {
				encodedIMSI =MD5Util.sha1(imsi);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String imei = mTelephonyMgr.getDeviceId();
		if(imei != null){
			try {
				encodedIMEI =imei;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 检查及获取本地支付组件，确定其版本号
	 */
	private synchronized void init() {
		// The old temp.apk is deleted first, so a later asset copy or download writes to a fresh
		// file.
		PackageInfo packageInfo = getPackageInfo();
		cacheDir = getContext().getCacheDir();
		cachePath = cacheDir.getAbsolutePath() + "/" + "temp.apk";
		File file = null;
		if(cachePath != null){
			file = new File(cachePath);
			if(file.exists()){
				file.delete();
			}
		}

		//获取本地安装的支付组件
		if (packageInfo == null) { //没有安装
			iposIsInstalled = false;
			retrieveApkSuccessFlag = retrieveApkFromAssets(getIPosReleaseName(), cachePath); //从本地Asset中获取支付组件Apk
			if(!retrieveApkSuccessFlag){
				installedVersion = "0.0.0.1";
			}else{
				PackageInfo apkInfo = getApkInfo(getContext(), cachePath);
				installedVersion = apkInfo.versionName + ".1";
			}
		} else {
			iposIsInstalled = true;
			installedVersion = packageInfo.versionName + ".0";
		}
	}


	/**
	 * 支付调用
	 * @param order 订单信息字符串
	 * @param myWhat,回调Handler what
     * @param handler, 回调Handler
     * @throws Exception
     */
	public synchronized void iPay(String order,int myWhat,Handler handler) throws Exception{
		// init, including any asset copy, runs on the caller's thread before the progress message
		// is sent.
		init();
		this.handler = handler;
		this.whatForPay = myWhat;
		this.orderForPay = order;
		this.isCanceled = false;
		// Cancelling sets isCanceled, cancels any network call in progress and posts 619068 to the
		// caller's handler.
		sendMessage(404,new Object[]{
				"提示", "正在初始化安全支付组件, 如果是第一次使用,该过程可能比较长,请耐心等待...",
				new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog) {
						isCanceled = true;
						if(networkManager != null){
							networkManager.cancel();
						}
						if(IPOSUtils.this.handler != null){
							IPOSUtils.this.handler.sendEmptyMessage(619068);
						}
					}
				}
		});
		Thread t = new Thread(checkVersionRunnable);
		t.setDaemon(true);
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}

	/**
	 * 单点登录调用
	 * @param pkgName
	 * @param myWhat
	 * @param handler
     */
	public synchronized void ssoLogin(String pkgName,int myWhat,Handler handler){
		this.whatForPay = myWhat;
		this.handler = handler;
		this.isCanceled = false;
		// Package lookup runs on the calling thread; if it fails, version and appSign stay null.
		AppInfo appInfo = getSignInfo(pkgName);
		this.pkgName = pkgName;
		this.version = appInfo.getVersion();
		this.appSign = appInfo.getAppSign();
		sendMessage(404,new Object[]{
				"提示", "正在进行单点登录,请耐心等待...",
				new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog) {
						isCanceled = true;
						if(networkManager != null){
							networkManager.cancel();
						}
						if(IPOSUtils.this.handler != null){
							IPOSUtils.this.handler.sendEmptyMessage(619068);
						}
					}
				}
		});
		Thread t = new Thread(ssoLoginRunnable);
		t.setDaemon(true);
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}


	@Override
	public void notifyInstallState(boolean state) {
		// A true state marks the component installed and tries the pending order; iPay() returns
		// at once when none is pending.
		iposIsInstalled = state;
		try {
			if(state){
				iPay();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onDestroy(){
		try {
			// An unregister failure is only logged, so binder cleanup still runs.
			getContext().unregisterReceiver(receiver);
		} catch (Exception e) {
			Log.e(getTag(), e.toString());
		}
		if(binder!=null){
			binder.onDestroy();
			binder = null;
		}
	}

	public void cancel(){
		if(handler != null){
			handler.sendEmptyMessage(619068);
		}
	}

	public boolean isAPKFileExist() {
		File file = new File(getIPosReleaseName());
		return file.exists();
	}

	/**
	 * 执行支付操作
	 * @throws Exception
     */
	private void iPay() throws Exception{
		// With no pending order or no installed component nothing happens; the order then waits
		// for notifyInstallState.
		if(orderForPay == null || !iposIsInstalled){
			return ;
		}
		Log.i("IPOSBinder", "bpascal " + "goto bindpay");
		binder.bindAndPay(orderForPay, whatForPay, handler);
		orderForPay = null;
	}

	private String checkNewUpdate(){
		String result = null;
		try {
			if(networkManager == null){
				networkManager = new NetworkManager(getContext());
			}

			// Sends the version from init and returns the raw reply, or null on any exception,
			// which checkVersionRunnable treats as no update.
			String requestUrl = IPOSHelper.getNewVerRequestUrl(installedVersion);
			System.out.println("update requestUrl=" + requestUrl);
			result = networkManager.sendAndWaitResponseByGet(requestUrl,installedVersion,"3","TEMP_UA01");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private Map<String, String> dealSSOLogin(){
		Map<String, String> ssoLoginRespMap = null;
		try {
			if(networkManager == null){
				networkManager = new NetworkManager(getContext());
			}
			String requestUrl = IPOSHelper.getSSOLoginRequestUrl();
			Log.d(TAG, "bpascal ssoLogin url is:" + requestUrl);
			// The request carries the device identifiers, the code "801201" and the caller app's
			// package name, version code and signature digest as APPNAME, APPVER and APPHASH.
			String requestData = XmlBuildHelper.buildMessage(encodedMacAddress,encodedIMSI,encodedIMEI, "801201",
					new String[]{ "APPNAME", "APPVER", "APPHASH" },
					new String[]{ pkgName, version, appSign });
			String response = networkManager.sendAndWaitResponseByPost(requestData,requestUrl);
			// Any failure in building, sending or parsing yields null, which ssoLoginRunnable
			// reports with a fixed busy message.
			ssoLoginRespMap = paserSSOResp(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ssoLoginRespMap ;
	}

	/**
	 * Expects ROOT holding HEAD then BODY, each with only flat text elements; RSPCD is kept from
	 * HEAD, ERRORINFO and SESSIONID from BODY, and others are skipped. Any other layout makes
	 * require throw, and null is returned.
	 */
	private Map<String, String> paserSSOResp(String respSrc){
		XmlPullParser parser = getXmlPullParser(respSrc);
		if( parser == null){
			return null;
		}
		try {
			Map<String, String>  respMap = new HashMap<String, String>() ;
			parser.next();
			parser.require(XmlPullParser.START_TAG, null, "ROOT");
			parser.next();
			parser.require(XmlPullParser.START_TAG, null, "HEAD");
			String name = null;
			// nextText reads a text-only element and leaves the parser on its end tag, which
			// require then confirms.
			while (parser.next() == XmlPullParser.START_TAG) {
				name = parser.getName();
				if(name != null && name.equals("RSPCD")){
					respMap.put("RSPCD", parser.nextText());
				}else{
					parser.nextText();
				}
				parser.require(XmlPullParser.END_TAG, null, name);
			}
			parser.require(XmlPullParser.END_TAG, null, "HEAD");

			parser.next();
			parser.require(XmlPullParser.START_TAG, null, "BODY");
			while (parser.next() == XmlPullParser.START_TAG) {
				name = parser.getName();
				if(name != null && name.equals("ERRORINFO")){
					respMap.put("ERRORINFO", parser.nextText());
				}else if(name != null && name.equals("SESSIONID")){
					respMap.put("SESSIONID", parser.nextText());
				}else{
					parser.nextText();
				}
				parser.require(XmlPullParser.END_TAG, null, name);
			}
			parser.require(XmlPullParser.END_TAG, null, "BODY");
			parser.next();
			parser.require(XmlPullParser.END_TAG, null, "ROOT");
			parser.next();
			parser.require(XmlPullParser.END_DOCUMENT, null, null);

			return respMap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public XmlPullParser getXmlPullParser(String text){
		XmlPullParserFactory factory;
		XmlPullParser xmlPullParser = null;
		try {
			// With null text the parser gets no input, so paserSSOResp's first next() throws and
			// it returns null.
			factory = XmlPullParserFactory.newInstance();
			xmlPullParser = factory.newPullParser();
			if (text != null) {
				xmlPullParser.setInput(new StringReader(text));
			}
		} catch (Exception e) {
			Log.e(TAG, "错误：解析xml错误，Exception="+e.getMessage());
			e.printStackTrace();
			return xmlPullParser;
		}
		return xmlPullParser;
	}

	private PackageInfo getPackageInfo() {
		try {
			PackageManager manager = getContext().getPackageManager();
			// Scans every installed package for the component's name, ignoring case; null when
			// absent or when the lookup throws.
			List<PackageInfo> pkgList = manager.getInstalledPackages(0);
			for (int i = 0; i < pkgList.size(); i++) {
				PackageInfo pI = pkgList.get(i);
				if (pI.packageName.equalsIgnoreCase("com.brinofen.ipos2")) {
					return pI;
				}
			}
			return null;
		} catch (Exception e) {
			Log.e(getTag(), e.toString());
		}
		return null;
	}

	private Runnable checkVersionRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				String newApkdlUrl = null;

				// isCanceled is checked before and after the update request, so a cancel during
				// the network wait skips the rest.
				if (isCanceled) {
					return;
				}
				newApkdlUrl = checkNewUpdate();
				if (isCanceled) {
					return;
				}

				if (newApkdlUrl != null && newApkdlUrl.startsWith("NEWVERURL=")) { // 有新版本，远程获取
					// Strips the 10-character "NEWVERURL=" prefix; a reply "NEWVERURL=X" gives
					// download URL "X".
					newApkdlUrl = newApkdlUrl.subSequence("NEWVERURL=".length(), newApkdlUrl.length()).toString();
					// The download writes over cachePath, replacing any APK copied by init; 403 is
					// sent only when the file exists afterwards.
					boolean isSuccess = networkManager.urlDownloadToFile(getContext(), newApkdlUrl, cachePath);
					if(isSuccess && new File(cachePath).exists()){
						sendMessage(403, cachePath);
					}
				} else {
					// No update: an uninstalled component is offered from the copied APK through
					// 403, or 402 if none exists; an installed one goes straight to payment.
					if (!iposIsInstalled) {
						if (new File(cachePath).exists()) {
							sendMessage(403, cachePath);
						} else {
							sendMessage(402);
						}
					} else {
						Log.i("IPOSBinder", "bpascal " + "iposIsInstalled go to pay");
						iPay();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// 402 is sent on every exit, including after 403, after the payment hand-off and
				// after a cancel.
				sendMessage(402);
			}
		}
	};

	private Runnable ssoLoginRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Runs on this worker, which can block about 10 seconds while polling for a MAC.
				getWifiMacAddress();
				if (isCanceled) {
					return;
				}

				Map<String, String> loginResp = dealSSOLogin();
				if(loginResp != null){
					// "000000" reports success with the session id, "CLI99980" reports
					// RESULT_SSOLOGIN_NOTAUTH, and any other code reports RESULT_SSOLOGIN_ERROR
					// with the server's error text.
					if("000000".equals(loginResp.get("RSPCD")) ){
						String sessionId = loginResp.get("SESSIONID");
						if(handler != null) {
							sendMessage(whatForPay, getSSOResultStr(null, sessionId, "登录成功"), handler);
						}
					}else if("CLI99980".equals(loginResp.get("RSPCD"))){
						String errorInfo = loginResp.get("ERRORINFO");
						if(handler != null) {
							sendMessage(whatForPay, getSSOResultStr(RESULT_SSOLOGIN_NOTAUTH, null, errorInfo), handler);
						}
					}else{
						String errorInfo = loginResp.get("ERRORINFO");
						if(handler != null) {
							sendMessage(whatForPay, getSSOResultStr(null, null, errorInfo), handler);
						}
					}
				}else{
					String errorInfo = "服务忙，请稍后重试";
					if(handler != null) {
						sendMessage(whatForPay, getSSOResultStr(null, null, errorInfo), handler);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				sendMessage(402);
			}
		}
	};

	/**
	 * 解析APK
	 * @param context
	 * @param archiveFilePath APK路径
     * @return PackageInfo
     */
	private PackageInfo getApkInfo(Context context, String archiveFilePath) {
		PackageManager pm = context.getPackageManager();
		// Reads the APK archive without installing it.
		PackageInfo apkInfo = pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_META_DATA);
		return apkInfo;
	}

	/**
	 * 获取本地支付组件Apk
	 * @param fileName
	 * @param path
     * @return
     */
	private boolean retrieveApkFromAssets(String fileName, String path) {

		boolean bRet = false;

		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = getContext().getAssets().open(fileName);
			File file = new File(path);
			file.createNewFile();

			fos = new FileOutputStream(file);

			byte[] temp = new byte[1024];
			int i = 0;
			int fileLength = 0;
			// Copies in 1024-byte chunks until read returns no more bytes.
			while ((i = is.read(temp)) > 0) {
				fos.write(temp, 0, i);
				fileLength += i;
			}

			fos.close();
			is.close();

			// Success is reported only after both streams close without error; the finally block's
			// second close attempts swallow their exceptions.
			bRet = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return bRet;
	}

	/**
	 * 获取应用签名信息
	 * @param pkgName
	 * @return
     */
	private AppInfo getSignInfo(String pkgName){
		AppInfo retObj = new AppInfo();
		retObj.setAppName(pkgName);

		try{
			// versionCode becomes a string, e.g. 12 gives "12", and appSign is the SHA-1 of the
			// first signing certificate; a missing package still returns an AppInfo holding only
			// the name.
			PackageInfo info = getContext().getPackageManager().getPackageInfo(pkgName,PackageManager.GET_SIGNATURES);
			retObj.setVersion(info.versionCode + "");
			Signature[] signature = info.signatures;
			if(signature != null && signature[0] != null) {
				retObj.setAppSign(MD5Util.sha1(signature[0].toByteArray()));
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return retObj;
	}

	/**
	 * Holds the package name, version code string and signature digest for the sign-on request.
	 */
	private class AppInfo {
		private String appName ;

		private String appSign ;

		private String version ;

		public String getAppName() {
			return appName;
		}

		public void setAppName(String appName) {
			this.appName = appName;
		}

		public String getAppSign() {
			return appSign;
		}

		public void setAppSign(String appSign) {
			this.appSign = appSign;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}
	}

	/**
	 * parse signature message
	 * @param signature
	 * @return
	 */
	private String parseSignature(byte[] signature) {

		String signNumber = null;
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			// Parses the bytes as an X.509 certificate and returns its serial number in decimal,
			// or null if parsing fails.
			X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature));
			cert.getPublicKey().toString();
			signNumber = cert.getSerialNumber().toString();
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		return signNumber;
	}

	private String getSSOResultStr(String code, String sessionId, String msg){
		StringBuffer stringBuffer = new StringBuffer();

		stringBuffer.append("<RESULT>");
		// A session id takes priority over a code: sessionId "abc" and msg "ok" give
		// <RESULT><RESULT_CODE>8000</RESULT_CODE><SESSIONID>abc</SESSIONID><RESULT_MESSAGE>ok</RESULT_MESSAGE></RESULT>;
		// with neither, the code is 8001.
		if(sessionId != null){
			stringBuffer.append(buildNode("RESULT_CODE", RESULT_SSOLOGIN_SUCCESS));
			stringBuffer.append(buildNode("SESSIONID", sessionId));
		}else if(code != null){
			stringBuffer.append(buildNode("RESULT_CODE", code));
		}else{
			stringBuffer.append(buildNode("RESULT_CODE", RESULT_SSOLOGIN_ERROR));
		}

		stringBuffer.append(buildNode("RESULT_MESSAGE", msg));
		stringBuffer.append("</RESULT>");

		return stringBuffer.toString();
	}

	private static String buildNode(String nodeName, String nodeValue) {
		// A null name or value yields an empty string, so a null message leaves out the
		// RESULT_MESSAGE node.
		if(nodeValue==null ||nodeName==null ){
			return "";
		}
		return "<"+nodeName+">"+nodeValue+"</"+nodeName+">";
	}
}
