/*
 * Tests DeviceInformation's static parameter store. Before Init, every lookup gives "" and logs
 * "Must init first" under MufLog. Init collects the parameters on work that the test polls through
 * IsFinished; afterwards values are read by key or all at once as a query string from LazyGetAll.
 * Robolectric shadows supply the Android id, the network operator and type, and the Wi-Fi MAC that
 * Init reads.
 */
package com.weltara.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInformationTest {

    /**
     * Sets a private static through reflection, because DeviceInformation keeps its state in
     * statics that an earlier Init may already have filled.
     */
    private static void resetStatic(String name, Object value) throws Exception {
        Field field = DeviceInformation.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * True only for an exact match among MufLog messages.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MufLog")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initFillsTheParametersFromTheDevice() throws Exception {
        resetStatic("mIsInited", false);
        resetStatic("mDeviceParameters", null);
        // Lookups before Init give "" rather than null.
        assertEquals("", DeviceInformation.GetParams("android_id"));
        assertTrue(logged("Must init first"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator code "310260" is split into mcc "310" and mnc "260", the first three digits
        // and the rest.
        shadowOf(telephonyManager).setNetworkOperator("310260");
        // NETWORK_TYPE_LTE is 13, which is stored as the string "13".
        shadowOf(telephonyManager).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // mac_md5 below is a 32-digit hex digest derived from this MAC.
        shadowOf(wifiInfo).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        DeviceInformation.Init(activity, activity);
        // Polls every 50 ms for at most 100 rounds, about 5 s. If Init never finishes, the asserts
        // below fail instead of the test hanging.
        for (int i = 0; i < 100 && !DeviceInformation.IsFinished(); i++) {
            Thread.sleep(50);
        }

        assertEquals("a1b2c3", DeviceInformation.GetParams("android_id"));
        assertEquals("d6ce01d2e191f83c4396ee41eed4e076", DeviceInformation.GetParams("mac_md5"));
        assertEquals("310", DeviceInformation.GetParams("mcc"));
        assertEquals("260", DeviceInformation.GetParams("mnc"));
        assertEquals("13", DeviceInformation.GetParams("network_type"));
        assertEquals(Build.MANUFACTURER, DeviceInformation.GetParams("device_manufacturer"));
        assertEquals(Build.SUPPORTED_ABIS[0], DeviceInformation.GetParams("cpu_type"));
        assertEquals("android", DeviceInformation.GetParams("os_name"));
        assertEquals(String.valueOf(activity.getResources().getDisplayMetrics().widthPixels), DeviceInformation.GetParams("display_width"));
        // "phone" and "en" are what Robolectric's default device and locale yield.
        assertEquals("phone", DeviceInformation.GetParams("device_type"));
        assertEquals("en", DeviceInformation.GetParams("language"));
        // No Google Play services here: their ids are stored empty.
        assertEquals("", DeviceInformation.GetParams("gps_adid"));
        assertEquals("", DeviceInformation.GetParams("gps_asid"));

        String all = DeviceInformation.LazyGetAll();
        // LazyGetAll joins key=value pairs with "&". android_id may be the last pair, with no "&"
        // after it, so both forms pass.
        assertTrue(all.contains("android_id=a1b2c3&") || all.endsWith("android_id=a1b2c3"));
        assertTrue(all.contains("mcc=310"));

        // An empty key gives "" and is logged rather than thrown.
        assertEquals("", DeviceInformation.GetParams(""));
        assertTrue(logged("param must not be nil or empty"));
        // A key that was never collected also gives "".
        assertEquals("", DeviceInformation.GetParams("imei"));
        assertTrue(logged("Don't have key imei"));
    }
}
