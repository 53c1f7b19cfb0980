/*
 * Reads mobile network values from TelephonyManager. getMcc and getMnc split the same operator
 * string from getNetworkOperator. Every failure becomes null or -1 and is not thrown.
 */
package com.weltara.sdk;

import android.content.Context;
import android.telephony.TelephonyManager;

public class Util {

    /**
     * Mobile country code: the first three digits of the network operator, or null without one.
     */
    public static String getMcc(Context context) {
        String operator = getNetworkOperator(context);
        // For an operator of "310260" this gives "310".
        return operator == null ? null : operator.substring(0, 3);
    }

    /**
     * Mobile network code: the digits after the country code, or null without an operator.
     */
    public static String getMnc(Context context) {
        String operator = getNetworkOperator(context);
        // For "310260" this gives "260"; the code may have two or three digits.
        return operator == null ? null : operator.substring(3);
    }

    /**
     * One of TelephonyManager's NETWORK_TYPE_ values; -1 when the type is unknown or can't be read.
     */
    public static int getNetworkType(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int networkType = manager.getNetworkType();
            return networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN ? -1 : networkType;
        } catch (Throwable e) {
            return -1;
        }
    }

    private static String getNetworkOperator(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = manager.getNetworkOperator();
            // Requiring more than three characters keeps both substring calls valid and the MNC
            // non-empty; an empty operator, as with no registered network, becomes null.
            return operator != null && operator.length() > 3 ? operator : null;
        } catch (Throwable e) {
            return null;
        }
    }
}
