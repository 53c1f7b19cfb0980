/*
 * Callback through which a device ASID is delivered as a string. RunnableThread implements it to
 * record the value under "gps_asid".
 */
package com.weltara.sdk;

public interface OnDeviceAsidRead {
    void onDeviceAsidRead(String asid);
}
