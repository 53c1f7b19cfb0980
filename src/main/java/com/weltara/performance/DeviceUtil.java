/*
 * Computes an MD5 fingerprint of the signing certificate of the package that owns the current
 * Unity activity. It picks the package-manager query that fits the device's API level and hashes
 * the first signer's bytes with Util.md5. The string "-1" stands for every case where no signature
 * could be read.
 */
package com.weltara.performance;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class DeviceUtil {

    final static String TAG = "DeviceUtil";


    public static String getSignature() {

        Activity activity = UnityPlayer.currentActivity;
        PackageManager pm = activity.getPackageManager();
        String packageName = activity.getPackageName();
        PackageInfo packageInfo = null;
        Signature[] signatures = null;

        try {
            // API 33 and up need the PackageInfoFlags overload, API 29 to 32 use the int-flag form
            // with GET_SIGNING_CERTIFICATES, and API 28 and below read the older signatures field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES));
                signatures = packageInfo.signingInfo.getApkContentsSigners();
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                packageInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                signatures = packageInfo.signatures;
            }
        } catch (Exception ex) {
            // Any failure in the lookup, including a null signingInfo, ends here and leaves
            // signatures null.
            ex.printStackTrace();
            signatures = null;
        }

        // Only the first signer is hashed; a null or empty array gives "-1".
        if (signatures != null && signatures.length > 0) {
            return Util.md5(signatures[0].toByteArray());
        } else {
            return "-1";
        }
    }
}
