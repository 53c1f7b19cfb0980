/*
 * Static helpers the crash reporters use to store, read and describe reports. Reports are appended
 * as UTF-8 to files in the cache's MUF-Logcats folder and read back either as text or as gzip plus
 * Base64, with the file deleted. Other helpers capture logcat, trim long text, and describe the
 * app and device: ABI, label, signing digest, foreground state, Play services status and memory.
 * Errors are swallowed and logged only when mDebug is set, so callers get null, "" or a default
 * instead of an exception.
 */
package com.weltara.sdk.crashlytics.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Static helpers of the crash reporters. Saved reports live in GetCacheDir(context, "MUF-Logcats").
 */
public class MufCrashlyticsUtil {
    private static final String TAG = "MufCrashlyticsUtil";
    private static final String LOGCATS_DIR = "MUF-Logcats";
    // ConnectionResult.SERVICE_MISSING of Google Play services.
    private static final int SERVICE_MISSING = 1;

    /**
     * Package-private so CrashlyticsBase.setDebug, in the same package, can write it.
     */
    static boolean mDebug = false;

    public static boolean isDebug() {
        return mDebug;
    }

    /**
     * Every error path in this class logs through here, so failures are silent unless debug is on.
     */
    public static void LogDebug(final String tag, final String text) {
        if (mDebug) {
            Log.d(tag, text);
        }
    }

    public static String GetCacheDir(final Context context, final String name) {
        // Only builds the path; saveToCacheFile creates the folder.
        return new File(context.getCacheDir(), name).getAbsolutePath();
    }

    /**
     * Appends the text to the file; null text saves nothing.
     */
    public static void saveToCacheFile(final Context context, final String text, final String fileName) {
        if (text == null) {
            return;
        }
        try {
            final File dir = new File(GetCacheDir(context, LOGCATS_DIR));
            dir.mkdirs();
            // Opened in append mode, so saves under one name pile up: two stalls leave two trace
            // blocks in MUF-ANR.temp until a zipped read deletes the file.
            final FileOutputStream outputStream = new FileOutputStream(new File(dir, fileName), true);
            try {
                // Encoded as UTF-8 to match the decoding in readFromCacheFile.
                outputStream.write(text.getBytes("UTF-8"));
            } finally {
                outputStream.close();
            }
        } catch (final Throwable t) {
            LogDebug(TAG, "saveToCacheFile, Throwable: " + t.toString());
        }
    }

    /**
     * Returns the saved text, or null where there is no file. With zipped, the text comes
     * gzip-compressed and Base64-encoded, as the uploads send it, and the file is taken away so
     * that one report goes out once.
     */
    public static String readFromCacheFile(final Context context, final String fileName, final boolean zipped) {
        try {
            final File file = new File(GetCacheDir(context, LOGCATS_DIR), fileName);
            if (!file.exists()) {
                return null;
            }
            // readAll closes the stream itself.
            final byte[] data = readAll(new FileInputStream(file));
            if (!zipped) {
                return new String(data, "UTF-8");
            }
            final ByteArrayOutputStream zippedData = new ByteArrayOutputStream();
            final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(zippedData);
            gzipOutputStream.write(data);
            // Closing writes the gzip trailer; reading the bytes before close would give a
            // truncated stream.
            gzipOutputStream.close();
            // The file is deleted only after compression succeeded, so a failure before this point
            // keeps it for another read; unzipped reads never delete.
            DeleteFile(file);
            // NO_WRAP keeps the Base64 on one line with no line breaks.
            return Base64.encodeToString(zippedData.toByteArray(), Base64.NO_WRAP);
        } catch (final Throwable t) {
            LogDebug(TAG, "readFromCacheFile, Throwable: " + t.toString());
            return null;
        }
    }

    public static boolean DeleteFile(final File file) {
        // Short-circuits so null or missing files give false without throwing.
        return file != null && file.exists() && file.delete();
    }

    /**
     * The device's log from `logcat -d`, of this process only where currentProcessOnly is set and
     * limited by filterSpec where one is given; "" where logcat does not run.
     */
    public static String getLogcat(final boolean currentProcessOnly, final String filterSpec) {
        final List<String> command = new ArrayList<String>();
        command.add("logcat");
        command.add("-d");
        if (currentProcessOnly) {
            // --pid limits the dump to lines from this process.
            command.add("--pid=" + android.os.Process.myPid());
        }
        if (filterSpec != null && !filterSpec.isEmpty()) {
            // The spec is passed as a single argument, for example "*:E" for errors only.
            command.add(filterSpec);
        }
        try {
            // stderr is merged into stdout, so logcat's own error text ends up in the returned
            // string; readAll reads until the stream ends, which happens when `logcat -d` exits
            // after the dump.
            final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            return new String(readAll(process.getInputStream()), "UTF-8");
        } catch (final Throwable t) {
            LogDebug(TAG, "getLogcat, Throwable: " + t.toString());
            return "";
        }
    }

    /**
     * Keeps the last max characters of the text.
     */
    public static String dealWithLargeData(final String text, final int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        // Keeps the tail, where `logcat -d` puts the newest lines: 100 characters with max 64
        // gives substring(36), the last 64.
        return text.substring(text.length() - max);
    }

    public static String getABI() {
        // Gives "" for no ABI, while com.weltara.sdk.DeviceUtil uses null.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static String getApplicationName(final Context context) {
        try {
            return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        } catch (final Throwable t) {
            return "";
        }
    }

    /**
     * Hex digest of the app's first signing certificate with the given algorithm, such as "SHA-1";
     * "" where there is none.
     */
    public static String getSignature(final Context context, final String algorithm) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            final Signature[] signatures;
            // From Android P the signers come from signingInfo; older releases use the signatures
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                signatures = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
            } else {
                signatures = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            // Only the first signer counts; an empty array throws, which the catch turns into "".
            final byte[] digest = MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray());
            // Padded to twice the digest length, so SHA-1's 20 bytes always give 40 hex digits.
            return String.format("%0" + (digest.length * 2) + "x", new BigInteger(1, digest));
        } catch (final Throwable t) {
            return "";
        }
    }

    public static boolean isAppInForeground(final Context context, final String packageName) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which counts as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (final ActivityManager.RunningAppProcessInfo process : processes) {
            // The match is on the process name, so only a process named exactly like the package
            // counts, and the first match decides.
            if (packageName.equals(process.processName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static String getStackTrace(final Throwable throwable) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        return stringWriter.toString();
    }

    /**
     * GoogleApiAvailability's result code, found by reflection; SERVICE_MISSING where Google Play
     * services are absent.
     */
    public static int isGooglePlayServicesAvailable(final Context context) {
        try {
            final Class<?> clazz = Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            final Object instance = clazz.getMethod("getInstance").invoke(null);
            // The Integer result is unboxed; any failure, including missing classes, returns
            // SERVICE_MISSING, so "absent" and "reflection failed" look the same.
            return (Integer) clazz.getMethod("isGooglePlayServicesAvailable", Context.class).invoke(instance, context);
        } catch (final Throwable t) {
            return SERVICE_MISSING;
        }
    }

    /**
     * The name of a ConnectionResult code of Google Play services.
     */
    public static String getGoogleApiAvailability(final int code) {
        // Maps ConnectionResult codes to their names; an unlisted code such as 7 gives
        // "UNKNOWN_ERROR_CODE(7)".
        switch (code) {
            case 0: return "SUCCESS";
            case SERVICE_MISSING: return "SERVICE_MISSING";
            case 2: return "SERVICE_VERSION_UPDATE_REQUIRED";
            case 3: return "SERVICE_DISABLED";
            case 9: return "SERVICE_INVALID";
            case 18: return "SERVICE_UPDATING";
            case 19: return "SERVICE_MISSING_PERMISSION";
            default: return "UNKNOWN_ERROR_CODE(" + code + ")";
        }
    }

    public static void DumpDeviceMemoryInfo(final ActivityManager activityManager, final StringBuilder stringBuilder) {
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Values are in bytes; each dump starts on a new line so several can be appended to one
        // builder.
        stringBuilder.append("\n").append("Device memory, total: ").append(memoryInfo.totalMem)
                .append(", available: ").append(memoryInfo.availMem)
                .append(", threshold: ").append(memoryInfo.threshold)
                .append(", low memory: ").append(memoryInfo.lowMemory);
    }

    public static void DumpRuntimeMemoryInfo(final ActivityManager activityManager, final StringBuilder stringBuilder) {
        final Runtime runtime = Runtime.getRuntime();
        // Heap figures are bytes of this VM's runtime, while the memory classes are per-app limits
        // in MB.
        stringBuilder.append("\n").append("Runtime memory, max: ").append(runtime.maxMemory())
                .append(", total: ").append(runtime.totalMemory())
                .append(", free: ").append(runtime.freeMemory())
                .append(", memory class: ").append(activityManager.getMemoryClass()).append(" MB")
                .append(", large memory class: ").append(activityManager.getLargeMemoryClass()).append(" MB");
    }

    /**
     * Closes the stream in finally, so callers of readAll never close it themselves.
     */
    private static byte[] readAll(final InputStream inputStream) throws IOException {
        try {
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            return outputStream.toByteArray();
        } finally {
            inputStream.close();
        }
    }
}
