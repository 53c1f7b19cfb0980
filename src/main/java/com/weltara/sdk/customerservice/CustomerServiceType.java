/*
 * Lists the customer-service SDKs, each with the key and class name used to find its wrapper.
 */
package com.weltara.sdk.customerservice;

/**
 * Customer-service SDKs that CustomerServiceManager can load. The constant name is the lower-case
 * type name, getName() the registry key and package segment, getClazzName() the class name in that
 * package.
 */
public enum CustomerServiceType {
	/**
	 * Callers pass "elva" as the type, as in manager.init("elva", "").
	 */
	elva("elva", "Elva");

	private final String mName;
	private final String mClazzName;

	CustomerServiceType(String name, String clazzName) {
		mName = name;
		mClazzName = clazzName;
	}

	public String getName() {
		return mName;
	}

	public String getClazzName() {
		return mClazzName;
	}
}
