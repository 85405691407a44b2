package com.solrara.sirenmajiang.uc;

import static com.solrara.sirenmajiang.uc.Launcher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import cn.uc.gamesdk.UCGameSdk;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaySdkManagerTest {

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
		for (String param : new String[] { "app_name=四海四人麻将", "product_name=coins", "order_amount=6", "attach_info=u1:b1", "cp_order_id=2016000" }) {
			assertTrue(pay, pay.contains(param));
		}
		assertEquals("GFUNJavaBack sdkPay$Uc$0", last(lua()));
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());

		UCGameSdk.defaultSdk().setPaid(true);
		try {
			AppActivity.JavaCmd(555, BUY);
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
		HttpServer server = GameServer.start(0);
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			Launcher.launch();
			AppActivity.JavaCmd(557, "");
			await(() -> last(lua()) != null);
			String token = last(logs("Tag")).substring("登录成功，token=：".length());
			assertEquals("GFUNJavaBack sdklogin$Uc$account:uc_" + token, last(lua()));
			assertEquals(">> 用户登录成功", ShadowToast.getTextOfLatestToast());

			PaySdkManager.sendPost(PaySdkManager.urlStr, "token=");
			await(() -> "网络异常!".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(1, lua().size());
		} finally {
			server.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void refusedLoginTellsLua() throws Exception {
		Launcher.launch();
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
		AppActivity.JavaCmd(505, "");
		idle();
		assertTrue(activity.isFinishing());
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
