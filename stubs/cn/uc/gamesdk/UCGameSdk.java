// Stand-in for the UC game SDK, a sign-in and billing service that is not rebuilt here.
// It keeps the registered receivers and answers each call by invoking their @Subscribe methods:
// init 1; login 4 with a new token (before init: AliNotInitException); pay 8, unpaid; exit 15.
// Only a test's own call to setPaid or setLoginRefused makes pay answer 7 or login answer 5.
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.param.SDKParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UCGameSdk {

	private static final UCGameSdk SDK = new UCGameSdk();

	private final List<SDKEventReceiver> receivers = new ArrayList<SDKEventReceiver>();

	private boolean inited;

	private boolean paid;

	private boolean loginRefused;

	public static UCGameSdk defaultSdk() {
		return SDK;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public void setLoginRefused(boolean loginRefused) {
		this.loginRefused = loginRefused;
	}

	public void registerSDKEventReceiver(SDKEventReceiver receiver) {
		if (!receivers.contains(receiver)) {
			receivers.add(receiver);
		}
	}

	public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
		receivers.remove(receiver);
	}

	public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
		call("initSdk", activity, params);
		inited = true;
		answer(1, null);
	}

	public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
		call("login", activity, params);
		if (!inited) {
			throw new AliNotInitException();
		}
		if (loginRefused) {
			answer(5, "login refused");
		} else {
			answer(4, UUID.randomUUID().toString());
		}
	}

	public void pay(Activity activity, SDKParams params) throws AliLackActivityException {
		call("pay", activity, params);
		if (paid) {
			Bundle data = new Bundle();
			data.putString("response", params.toString());
			answer(7, data);
		} else {
			answer(8, "unpaid");
		}
	}

	public void exit(Activity activity, SDKParams params) throws AliLackActivityException {
		call("exit", activity, params);
		answer(15, "exit");
	}

	private static void call(String name, Activity activity, SDKParams params) throws AliLackActivityException {
		Log.i("UCGameSdk", name + " " + params);
		if (activity == null) {
			throw new AliLackActivityException();
		}
	}

	private void answer(int event, Object data) {
		for (SDKEventReceiver receiver : new ArrayList<SDKEventReceiver>(receivers)) {
			for (Method method : receiver.getClass().getDeclaredMethods()) {
				Subscribe subscribe = method.getAnnotation(Subscribe.class);
				if (subscribe == null || subscribe.event() != event) {
					continue;
				}
				try {
					method.setAccessible(true);
					if (method.getParameterTypes().length == 0) {
						method.invoke(receiver);
					} else {
						method.invoke(receiver, data);
					}
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
}
