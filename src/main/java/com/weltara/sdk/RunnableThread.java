/*
 * Background task run once by DeviceInformation.Init. It reads device, screen, network, locale and
 * OS details through a DeviceUtil instance and Util and writes each into a private map under a
 * fixed key. It then publishes the map with SetParams. It also serves as the ASID listener and
 * adds "gps_asid" to the same map when notified. Until SetParams runs, DeviceInformation readers
 * see no data.
 */
package com.weltara.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class RunnableThread implements Runnable, OnDeviceAsidRead {

    private Context mContext;
    /**
     * This map object itself is handed to DeviceInformation, so writes made after publication stay
     * visible to readers.
     */
    private Map<String, String> parameters;

    public RunnableThread(Context context) {
        mContext = context;
        parameters = new HashMap<>();
    }

    @Override
    public void run() {
        DeviceUtil deviceUtil = new DeviceUtil(mContext);
        deviceUtil.reloadPlayIds(mContext);
        deviceUtil.reloadNonPlayIds(mContext);
        // ReadASetId reports through onDeviceAsidRead. Because SetParams publishes this same map
        // object, a value reported after publication still lands in it.
        deviceUtil.ReadASetId(mContext, this);

        DeviceInformation.addString(parameters, "gps_adid", deviceUtil.playAdId);
        DeviceInformation.addString(parameters, "mac_md5", deviceUtil.macShortMd5);
        DeviceInformation.addString(parameters, "android_id", deviceUtil.androidId);
        // idfa and idfv are always written as empty strings, so the keys exist.
        DeviceInformation.addString(parameters, "idfa", "");
        DeviceInformation.addString(parameters, "idfv", "");

        DeviceInformation.addString(parameters, "drm_id", deviceUtil.drmId);
        DeviceInformation.addString(parameters, "cpu_type", deviceUtil.abi);
        DeviceInformation.addString(parameters, "device_manufacturer", deviceUtil.deviceManufacturer);
        DeviceInformation.addString(parameters, "device_name", deviceUtil.deviceName);
        DeviceInformation.addString(parameters, "hardware_name", deviceUtil.hardwareName);
        DeviceInformation.addString(parameters, "device_type", deviceUtil.deviceType);

        DeviceInformation.addString(parameters, "display_height", deviceUtil.displayHeight);
        DeviceInformation.addString(parameters, "display_width", deviceUtil.displayWidth);
        DeviceInformation.addString(parameters, "screen_density", deviceUtil.screenDensity);
        DeviceInformation.addString(parameters, "screen_format", deviceUtil.screenFormat);
        DeviceInformation.addString(parameters, "screen_size", deviceUtil.screenSize);

        DeviceInformation.addString(parameters, "mcc", Util.getMcc(mContext));
        DeviceInformation.addString(parameters, "mnc", Util.getMnc(mContext));
        // Goes through addLong, so a negative network type is stored as an empty string.
        DeviceInformation.addLong(parameters, "network_type", Util.getNetworkType(mContext));

        DeviceInformation.addString(parameters, "country", deviceUtil.country);
        DeviceInformation.addString(parameters, "language", deviceUtil.language);

        DeviceInformation.addString(parameters, "os_build", deviceUtil.buildName);
        DeviceInformation.addString(parameters, "os_name", deviceUtil.osName);
        DeviceInformation.addString(parameters, "os_version", deviceUtil.osVersion);
        // From here on, IsFinished returns true and GetParams and LazyGetAll return data.
        DeviceInformation.SetParams(parameters);
    }

    @Override
    public void onDeviceAsidRead(String asid) {
        // Goes through addString, which takes the shared lock, so this write is serialised with
        // readers of the published map.
        DeviceInformation.addString(parameters, "gps_asid", asid);
    }
}
