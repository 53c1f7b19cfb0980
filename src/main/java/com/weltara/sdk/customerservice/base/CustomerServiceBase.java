/*
 * A per-wrapper debug flag, plus init and show, which take the activity and a parameter map and
 * report success as a boolean.
 */
package com.weltara.sdk.customerservice.base;

import android.app.Activity;

import java.util.HashMap;

/**
 * Base of the customer-service SDK wrappers that CustomerServiceManager loads and keeps.
 */
public abstract class CustomerServiceBase {
	/**
	 * Per instance, unlike the crash reporters' shared static switch.
	 */
	private boolean mDebug = false;

	public void setDebug(boolean debug) {
		mDebug = debug;
	}

	public boolean isDebug() {
		return mDebug;
	}

	public abstract String getSDKVersion();

	public abstract boolean init(Activity activity, HashMap<String, Object> parameters);

	public abstract boolean show(Activity activity, HashMap<String, Object> parameters);
}
