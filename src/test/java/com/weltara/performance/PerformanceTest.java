/*
 * Robolectric tests of the performance readings: the signature digest, the CPU usage rate and the
 * process PSS. The shadows replace Process.getElapsedCpuTime and
 * ActivityManager.getProcessMemoryInfo with fixed readings, and @Config turns a shadow on for one
 * test only. setUp builds an activity and stores it in UnityPlayer.currentActivity before each
 * test, and the readings are then taken with no context argument.
 */
package com.weltara.performance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Debug;
import android.os.Process;

import com.unity3d.player.UnityPlayer;
import com.weltara.performance.thread.CpuUsage;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PerformanceTest {

    /** The host answers no CPU time and no process memory: these shadows give readings. */
    @Implements(Process.class)
    public static class CpuTimeShadow extends ShadowProcess {
        /**
         * Static and mutable, so its value carries over between tests; the CPU test relies only on
         * the 500 ms it adds.
         */
        static long cpuTime = 0;

        @Implementation
        protected static long getElapsedCpuTime() {
            return cpuTime;
        }
    }

    @Implements(ActivityManager.class)
    public static class MemoryShadow extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // 1000 + 200 + 34 = 1234, the total that pssIsTheProcessTotal expects.
            info.dalvikPss = 1000;
            info.nativePss = 200;
            info.otherPss = 34;
            // Only this process's pid gets a reading; any other pid gets null.
            return pids[0] == Process.myPid() ? new Debug.MemoryInfo[] {info} : null;
        }
    }

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    @Test
    public void signatureIsTheMd5OfTheFirstSigner() throws Exception {
        // With no signer installed, getSignature returns "-1".
        assertEquals("-1", DeviceUtil.getSignature());

        PackageManager packageManager = activity.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
        // Attaches signing info with one signature of bytes {1, 2, 3, 4}, then reinstalls the
        // package so the package manager reports it.
        packageInfo.signingInfo = new SigningInfo();
        shadowOf(packageInfo.signingInfo).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3, 4})});
        shadowOf(packageManager).installPackage(packageInfo);
        // Expects a 32-character lower-case hex digest, the form that performance.Util.md5
        // produces.
        assertEquals("08d6c05a21512a79a1dfeb9d2a8f262f", DeviceUtil.getSignature());
    }

    @Test
    @Config(shadows = CpuTimeShadow.class)
    public void cpuUsageIsTheCpuShareSinceTheLastCall() {
        // The first call only sets the baseline, so its result is ignored.
        CpuUsage.GetCpuUsageRate();
        CpuTimeShadow.cpuTime += 500;
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        // 500 ms of CPU over 1000 ms of clock is 0.5, shared over the cores: with 8 cores the
        // expected rate is 0.0625, within 1e-6.
        assertEquals(0.5f / Runtime.getRuntime().availableProcessors(), CpuUsage.GetCpuUsageRate(), 1e-6f);
    }

    @Test
    @Config(shadows = MemoryShadow.class)
    public void pssIsTheProcessTotal() {
        // Fully qualified, because a plain DeviceUtil here resolves to
        // com.weltara.performance.DeviceUtil.
        assertEquals(1234, com.weltara.performance.thread.DeviceUtil.GetPssKb());
    }
}
