package com.brinofen.b2c.api.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.brinofen.b2c.api.IRemoteService;
import com.brinofen.b2c.api.stubs.RemotePayService;
import com.brinofen.b2c.api.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IPOSUtilsTest {

	private static final String ORDER = "ORDER-001";
	private static final String MERCHANT = "com.example.merchant";
	/**
	 * Port 1 on loopback normally has no listener, so requests to this address fail at once.
	 */
	private static final String CLOSED_SERVER = "http://127.0.0.1:1";

	private StubServer server;
	private Activity activity;
	private IPOSUtils utils;
	private List<Message> received;
	private Handler handler;

	@Before
	public void setUp() throws Exception {
		server = new StubServer("2.0.0.0");
		System.setProperty("ipos.server", server.getAddress());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// A bind with the remote service action aimed at the pay component package returns this
		// RemotePayService in-process.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(IRemoteService.class.getName()).setPackage(RemotePayService.PACKAGE),
				new ComponentName(RemotePayService.PACKAGE, "RemoteService"), new RemotePayService());
		received = new ArrayList<Message>();
		// Message.obtain copies each message because the looper recycles the original after the
		// callback; add returns true, which marks the message handled.
		handler = new Handler(Looper.getMainLooper(), msg -> received.add(Message.obtain(msg)));
		utils = new IPOSUtils(activity);
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("ipos.server");
	}

	// ---- 支付 ----

	@Test
	public void payWithComponentInstalled_answersHandlerAndClosesProgress() throws Exception {
		payWithComponentInstalled();
		// After the answer, the progress dialog must be dismissed and the service connection
		// unbound exactly once.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void payScreenIsStartedForResult() throws Exception {
		payWithComponentInstalled();
		ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
		Intent started = forResult.intent;
		// The pay screen is opened through the stub service's callback with request code 619067,
		// and it must carry the order and a CallingPid extra.
		assertEquals(619067, forResult.requestCode);
		assertEquals(new ComponentName(RemotePayService.PACKAGE, RemotePayService.PAY_ACTIVITY), started.getComponent());
		assertEquals(ORDER, started.getStringExtra("order"));
		assertTrue(started.hasExtra("CallingPid"));
	}

	@Test
	public void payWithComponentMissing_downloadsInstallsThenPays() throws Exception {
		// With no component installed, the test expects the APK to be downloaded from the stub
		// into the cache as temp.apk and an install intent to be started, and nothing to reach the
		// handler yet.
		utils.iPay(ORDER, 7, handler);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		File apk = new File(activity.getCacheDir(), "temp.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals(StubServer.APK_CONTENT, new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
		assertTrue(received.isEmpty());

		installComponent();
		// Installing the package and sending the ACTION_PACKAGE_ADDED broadcast, as the system
		// would, must let the waiting payment go through.
		activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + RemotePayService.PACKAGE)));
		waitFor(() -> !received.isEmpty());
		assertPaid(received.get(0));
	}

	@Test
	public void payWithServerUnreachable_stillPaysInstalledComponent() throws Exception {
		// Even when the version check cannot connect, payment must still reach the component that
		// is already installed.
		System.setProperty("ipos.server", CLOSED_SERVER);
		payWithComponentInstalled();
	}

	@Test
	public void payWithNothingNewerAndNothingCached_onlyClosesProgress() throws Exception {
		StubServer current = new StubServer("0.0.0.1");
		System.setProperty("ipos.server", current.getAddress());
		try {
			utils.iPay(ORDER, 7, handler);
			waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			current.stop();
		}
		assertTrue(received.isEmpty());
		assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void payWhenServiceFails_answersNullAndUnbinds() throws Exception {
		// Replaces the bound service with one whose IPay throws DeadObjectException.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(IRemoteService.class.getName()).setPackage(RemotePayService.PACKAGE),
				new ComponentName(RemotePayService.PACKAGE, "RemoteService"), new RemotePayService() {
					@Override
					public String IPay(String order) throws RemoteException {
						throw new DeadObjectException();
					}
				});
		installComponent();
		// The failed call must still produce what 7 with a null obj, and the connection must be
		// unbound once.
		payAndAssertNoAnswer();
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());

		// Second round: the action is declared unbindable, so binding fails, and the handler must
		// still get what 7 with null.
		shadowOf(activity.getApplication()).declareActionUnbindable(IRemoteService.class.getName());
		received.clear();
		payAndAssertNoAnswer();
	}

	@Test
	public void cancel_sendsCanceledToHandler() throws Exception {
		System.setProperty("ipos.server", CLOSED_SERVER);
		payAndCancel();
		// A cancel with no payment running must still post a second 619068 message.
		utils.cancel();
		waitFor(() -> received.size() == 2);
		assertEquals(619068, received.get(1).what);

		// 取消后仍可再登录、再支付
		ssoLogin(MERCHANT);
		payAndCancel();
		received.clear();
		payWithComponentInstalled();
	}

	@Test
	public void cancelDuringVersionCheck_paysNothing() throws Exception {
		// 服务器收下版本检查请求而不作答，其间取消
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("ipos.server", "http://127.0.0.1:" + silent.getLocalPort());
			// accept, and later the socket reads, give up after 10 seconds instead of hanging the
			// test.
			silent.setSoTimeout(10000);
			installComponent();
			utils.iPay(ORDER, 7, handler);
			try (Socket request = silent.accept()) {
				request.setSoTimeout(10000);
				BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
				// Reads header lines up to the blank line that ends them, so the request has fully
				// arrived before the dialog is cancelled.
				while (!in.readLine().isEmpty()) {
				}
				waitFor(() -> ShadowDialog.getLatestDialog() != null);
				ShadowDialog.getLatestDialog().cancel();
				waitFor(() -> !received.isEmpty());
				// -1 means the client closed its socket, so cancelling the dialog must also
				// disconnect the pending version check.
				assertEquals(-1, in.read());
			}
		}
		// Leaves time for late work from background threads to post, then checks that only the
		// cancel answer arrived and no payment followed.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
	}

	@Test
	public void onDestroy_unregistersInstallReceiver() {
		// Constructing the helper registers exactly one receiver, and onDestroy must remove it.
		assertEquals(1, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
		utils.onDestroy();
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
	}

	// ---- 单点登录 ----

	@Test
	public void ssoLogin_answersSessionId() throws Exception {
		installMerchant(new Signature[] {new Signature("abcd")});
		// The request must carry transaction code 801201 and a BODY with the package name, version
		// code 3 and a fixed 40-hex-digit hash. The stub's 000000 answer must come back as
		// RESULT_CODE 8000 with the session id the stub issued.
		Message result = ssoLogin(MERCHANT);
		assertTrue(server.lastRequest.contains("<TXNCD>801201</TXNCD>"));
		assertTrue(server.lastRequest.contains("<BODY><APPNAME>" + MERCHANT + "</APPNAME><APPVER>3</APPVER>"
				+ "<APPHASH>32825eb98de842ee3e4df005a07b7d65522a46a0</APPHASH></BODY>"));
		assertEquals("<RESULT><RESULT_CODE>8000</RESULT_CODE><SESSIONID>" + server.lastSessionId
				+ "</SESSIONID><RESULT_MESSAGE>登录成功</RESULT_MESSAGE></RESULT>", result.obj);
	}

	@Test
	public void ssoLogin_failures() throws Exception {
		installMerchant(null);
		assertEquals("<RESULT><RESULT_CODE>8002</RESULT_CODE><RESULT_MESSAGE>应用未授权</RESULT_MESSAGE></RESULT>",
				ssoLogin(MERCHANT).obj);
		// 8001 covers both an uninstalled package and an unreachable server; only the message text
		// tells the two apart.
		assertEquals("<RESULT><RESULT_CODE>8001</RESULT_CODE><RESULT_MESSAGE>缺少应用名或版本</RESULT_MESSAGE></RESULT>",
				ssoLogin("com.example.absent").obj);
		System.setProperty("ipos.server", CLOSED_SERVER);
		assertEquals("<RESULT><RESULT_CODE>8001</RESULT_CODE><RESULT_MESSAGE>服务忙，请稍后重试</RESULT_MESSAGE></RESULT>",
				ssoLogin(MERCHANT).obj);
	}

	private void payWithComponentInstalled() throws Exception {
		installComponent();
		utils.iPay(ORDER, 7, handler);
		waitFor(() -> !received.isEmpty());
		assertPaid(received.get(0));
	}

	private void payAndCancel() throws Exception {
		// Clears earlier answers so that the wait sees only this payment's cancel.
		received.clear();
		utils.iPay(ORDER, 7, handler);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// Cancelling the progress dialog, as the back key would, must post 619068 to the handler.
		ShadowDialog.getLatestDialog().cancel();
		waitFor(() -> !received.isEmpty());
		assertEquals(619068, received.get(0).what);
	}

	private void payAndAssertNoAnswer() throws Exception {
		utils.iPay(ORDER, 7, handler);
		waitFor(() -> !received.isEmpty());
		assertEquals(7, received.get(0).what);
		assertNull(received.get(0).obj);
	}

	private void assertPaid(Message message) {
		// 7 is the what code passed to iPay, and the stub service always answers UNPAID: followed
		// by the order.
		assertEquals(7, message.what);
		assertEquals("UNPAID:" + ORDER, message.obj);
	}

	private Message ssoLogin(String pkgName) throws Exception {
		received.clear();
		utils.ssoLogin(pkgName, 9, handler);
		waitFor(() -> !received.isEmpty());
		assertEquals(9, received.get(0).what);
		return received.get(0);
	}

	private void installComponent() {
		// Only the package name and version name 2.0.0 are set; adding it to the shadow package
		// manager makes the component count as installed.
		PackageInfo info = new PackageInfo();
		info.packageName = RemotePayService.PACKAGE;
		info.versionName = "2.0.0";
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	private void installMerchant(Signature[] signatures) {
		PackageInfo info = new PackageInfo();
		info.packageName = MERCHANT;
		info.versionCode = 3;
		info.signatures = signatures;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/** 处理主线程消息，直到条件成立，最多10秒 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each pass runs queued main-looper work, so messages and dialog changes posted from
		// background threads take effect; it polls every 10 ms and fails the test after 10
		// seconds.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("等待超时", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
