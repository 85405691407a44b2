/*
 * Tests the pay, login and exit commands sent through AppActivity.JavaCmd. UCGameSdk answers each
 * call at once through its receivers, and login posts the SDK token over HTTPS to a local
 * GameServer that is reached through the JVM proxy properties. The tests check the SDK's log, the
 * Lua messages and the latest toast.
 */
package com.solrara.sirenmajiang.uc;

import static com.solrara.sirenmajiang.uc.Launcher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import cn.uc.gamesdk.UCGameSdk;

import gameserver.GameServer;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaySdkManagerTest {

	/**
	 * exData is itself a JSON string inside the outer JSON, so its quotes are escaped twice: once
	 * for JSON and once for Java.
	 */
	private static final String BUY = "{\"uid\":\"u1\",\"self_buyid\":\"b1\",\"sdk_buyid\":\"s1\","
			+ "\"exData\":\"{\\\"price\\\":\\\"6\\\",\\\"productName\\\":\\\"coins\\\",\\\"productDesc\\\":\\\"60 coins\\\"}\"}";

	@Test
	public void buyPaysAndTellsLuaWhetherItWasPaid() throws Exception {
		Launcher.launch();
		AppActivity.JavaCmd(555, BUY);
		idle();
		assertEquals("6", PayValues.PRICE);
		assertEquals("60 coins", PayValues.PRODUCTDESC);
		String pay = last(logs("UCGameSdk"));
		// The order's attach_info joins uid and self_buyid as "u1:b1"; the price and product name
		// come from the nested exData.
		for (String param : new String[] { "app_name=四海四人麻将", "product_name=coins", "order_amount=6", "attach_info=u1:b1", "cp_order_id=2016000" }) {
			assertTrue(pay, pay.contains(param));
		}
		// UCGameSdk answers pay with event 8 unless setPaid(true) was called, so this first order
		// reports 0 and shows the failure toast.
		assertEquals("GFUNJavaBack sdkPay$Uc$0", last(lua()));
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());

		// defaultSdk() is a single static instance, so the flag is reset in finally to keep it
		// from reaching later tests.
		UCGameSdk.defaultSdk().setPaid(true);
		try {
			AppActivity.JavaCmd(555, BUY);
			// This request lacks the order fields; over the whole test only two pay calls are
			// logged, so it never reaches pay, and Lua's last result stays 1.
			AppActivity.JavaCmd(555, "{\"uid\":\"u2\"}");
			idle();
		} finally {
			UCGameSdk.defaultSdk().setPaid(false);
		}
		assertEquals(2, logs("UCGameSdk").stream().filter(m -> m.startsWith("pay")).count());
		assertEquals("GFUNJavaBack sdkPay$Uc$1", last(lua()));
		assertEquals(1, logs("VersionInfo").size());
	}

	@Test
	public void loginSendsTheTokenToTheGameServer() throws Exception {
		// Port 0 lets the system pick a free port; the proxy settings send the app's https request
		// to this server, and the trust store makes its newly made key accepted.
		ServerSocket server = GameServer.start(0);
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
		System.setProperty("javax.net.ssl.trustStore", GameServer.KEYSTORE.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", GameServer.PASSWORD);
		try {
			Launcher.launch();
			AppActivity.JavaCmd(557, "");
			// The login reply arrives on another thread, so the test polls with await instead of a
			// single idle().
			await(() -> last(lua()) != null);
			// The server answers "account:uc_" followed by the token, here the SDK's random UUID
			// of 36 characters.
			assertTrue(last(lua()), last(lua()).matches("GFUNJavaBack sdklogin\\$Uc\\$account:uc_[-0-9a-f]{36}"));
			assertEquals(List.of("登录成功"), logs("Tag"));
			assertEquals(">> 用户登录成功", ShadowToast.getTextOfLatestToast());

			// An empty token makes the server answer "fail", which the app reports as a network
			// error toast and a login error to Lua.
			PaySdkManager.sendPost(PaySdkManager.urlStr, "token=");
			await(() -> lua().size() == 2);
			assertEquals("网络异常!", ShadowToast.getTextOfLatestToast());
			assertEquals("GFUNJavaBack sdkloginerr$Uc$登录失败", last(lua()));

			// With the server closed, the connection itself fails, and Lua gets the same login
			// error message.
			server.close();
			AppActivity.JavaCmd(557, "");
			await(() -> lua().size() == 3);
			assertEquals("GFUNJavaBack sdkloginerr$Uc$登录失败", last(lua()));
		} finally {
			server.close();
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	@Test
	public void refusedLoginTellsLua() throws Exception {
		Launcher.launch();
		// A refused login makes the SDK answer event 5, which the app shows as a toast and
		// forwards to Lua as a login error.
		UCGameSdk.defaultSdk().setLoginRefused(true);
		try {
			AppActivity.JavaCmd(557, "");
			idle();
		} finally {
			UCGameSdk.defaultSdk().setLoginRefused(false);
		}
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		assertEquals("GFUNJavaBack sdkloginerr$Uc$登录失败", last(lua()));
	}

	@Test
	public void exitFinishesGoesHomeAndKillsTheProcess() throws Exception {
		AppActivity activity = Launcher.launch().get();
		// Command 505 finishes the activity, starts the home screen and kills its own process,
		// which Robolectric only records.
		AppActivity.JavaCmd(505, "");
		idle();
		assertTrue(activity.isFinishing());
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
