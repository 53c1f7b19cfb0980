/*
 * Collects device readings into public string fields. The constructor fills build, screen and
 * locale values from the Context. reloadPlayIds and reloadNonPlayIds fill the identifiers when
 * called, and ReadASetId passes the app set id to a listener. Each identifier is read inside its
 * own try, so one failure nulls only that field. Google Play services are reached by reflection,
 * so a device without them yields null.
 */
package com.weltara.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaDrm;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.weltara.performance.Util;

import java.math.BigInteger;
import java.util.Locale;
import java.util.UUID;

/**
 * Device readings for RunnableThread. A field stays null where its reading is missing. Google Play
 * services belong to the device, not to this library, so they are reached by reflection.
 */
public class DeviceUtil {
    /**
     * The Widevine DRM scheme UUID; reloadNonPlayIds opens MediaDrm with it to read the device
     * unique id.
     */
    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    public String playAdId;
    public String macShortMd5;
    public String androidId;
    public String drmId;
    public String abi;
    public String deviceManufacturer;
    public String deviceName;
    public String hardwareName;
    public String deviceType;
    public String displayHeight;
    public String displayWidth;
    public String screenDensity;
    public String screenFormat;
    public String screenSize;
    public String country;
    public String language;
    public String buildName;
    public String osName;
    public String osVersion;

    public DeviceUtil(Context context) {
        // The first entry is the preferred ABI; an empty array leaves abi null.
        abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : null;
        deviceManufacturer = Build.MANUFACTURER;
        deviceName = Build.MODEL;
        hardwareName = Build.HARDWARE;
        buildName = Build.ID;
        osName = "android";
        osVersion = Build.VERSION.RELEASE;

        Configuration configuration = context.getResources().getConfiguration();
        // The size constants rise from SMALL to XLARGE, so >= LARGE counts both large and xlarge
        // as "tablet"; an undefined size leaves screenSize null and gives "phone".
        int layoutSize = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        deviceType = layoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
        switch (layoutSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL: screenSize = "small"; break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL: screenSize = "normal"; break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE: screenSize = "large"; break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE: screenSize = "xlarge"; break;
            default: break;
        }
        // SCREENLAYOUT_LONG_UNDEFINED matches neither branch and leaves screenFormat null.
        int layoutLong = configuration.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
        if (layoutLong == Configuration.SCREENLAYOUT_LONG_YES) {
            screenFormat = "long";
        } else if (layoutLong == Configuration.SCREENLAYOUT_LONG_NO) {
            screenFormat = "normal";
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        displayWidth = String.valueOf(metrics.widthPixels);
        displayHeight = String.valueOf(metrics.heightPixels);
        screenDensity = String.valueOf(metrics.densityDpi);

        Locale locale = configuration.locale;
        // A locale without a region gives an empty country string, not null.
        country = locale.getCountry();
        language = locale.getLanguage();
    }

    /**
     * Reads the advertising id from Google Play services, where the device has them.
     */
    public void reloadPlayIds(Context context) {
        try {
            // Any failure, whether the class is absent or getAdvertisingIdInfo throws (wrapped by
            // invoke), lands in the Throwable catch and nulls playAdId.
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            playAdId = (String) info.getClass().getMethod("getId").invoke(info);
        } catch (Throwable e) {
            playAdId = null;
        }
    }

    public void reloadNonPlayIds(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String macAddress = wifiManager.getConnectionInfo().getMacAddress();
            // Colons are removed before hashing, so "aa:bb:cc:dd:ee:ff" is hashed as
            // "aabbccddeeff"; a null address stays null.
            macShortMd5 = macAddress == null ? null : Util.md5(macAddress.replaceAll(":", "").getBytes());
        } catch (Throwable e) {
            macShortMd5 = null;
        }

        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            androidId = null;
        }

        MediaDrm mediaDrm = null;
        try {
            mediaDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] deviceId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            // The width comes from the byte count, so leading zeros survive: a 32-byte id gives
            // %064x, 64 hex digits.
            drmId = String.format("%0" + (deviceId.length * 2) + "x", new BigInteger(1, deviceId));
        } catch (Throwable e) {
            drmId = null;
        } finally {
            // Released in finally so the MediaDrm object is freed also when reading the property
            // fails; errors from release are dropped.
            if (mediaDrm != null) {
                try {
                    mediaDrm.release();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Hands the app set id from Google Play services to the listener, or null where there is none.
     * It waits for the id, so it must not run on the main thread.
     */
    public void ReadASetId(Context context, OnDeviceAsidRead listener) {
        String asid = null;
        try {
            Object client = Class.forName("com.google.android.gms.appset.AppSet")
                    .getMethod("getClient", Context.class).invoke(null, context);
            Object task = Class.forName("com.google.android.gms.appset.AppSetIdClient")
                    .getMethod("getAppSetIdInfo").invoke(client);
            Class<?> taskClass = Class.forName("com.google.android.gms.tasks.Task");
            // Tasks.await blocks the calling thread until the task completes, and a failed task
            // throws through invoke into the catch.
            Object info = Class.forName("com.google.android.gms.tasks.Tasks")
                    .getMethod("await", taskClass).invoke(null, task);
            asid = (String) info.getClass().getMethod("getId").invoke(info);
        } catch (Throwable e) {
            asid = null;
        }
        // The listener is called exactly once on the caller's thread, with null on any failure.
        listener.onDeviceAsidRead(asid);
    }
}
