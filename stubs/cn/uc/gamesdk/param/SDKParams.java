// Stand-in for the UC game SDK (sign-in and billing): a call's parameters, by name.
package cn.uc.gamesdk.param;

import java.util.HashMap;

public class SDKParams extends HashMap<String, Object> {
}
