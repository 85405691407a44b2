// Stand-in for the Cocos2d-x Lua bridge: no Lua runs here, so each call writes
// the Lua function's name and its value to the log, where a run can read what reached Lua.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

	public static final String TAG = "Lua";

	public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		Log.i(TAG, luaFunctionName + " " + value);
		return 0;
	}
}
