/*
 * Plays a Unity script's calls against the library under Robolectric and prints what each call
 * returned. Control runs in a fixed order: the activity is placed in UnityPlayer.currentActivity,
 * DeviceInformation is started and polled until it finishes, and device readings are printed. The
 * "elva" customer service is then set up and shown, the UnitySendMessage receiver and upload
 * switch are set, and a form submission is simulated. Last, it prints what Robolectric's ShadowLog
 * captured under the AIHelpSupport and UnityPlayer tags.
 */
package com.weltara.example;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.weltara.performance.DeviceUtil;
import com.weltara.performance.thread.CpuUsage;
import com.weltara.sdk.DeviceInformation;
import com.weltara.sdk.ElvaServiceHelper;
import com.weltara.sdk.customerservice.CustomerServiceManager;

import net.aihelp.init.AIHelpSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part in the Android host: it calls the library as the game's scripts do
 * and prints what each call returned and what reached UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void play() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ActivityUtil.getCurrentActivity reads this static field by reflection, so it has to be
        // set before any library call.
        UnityPlayer.currentActivity = activity;

        DeviceInformation.Init(activity, activity);
        // Polls every 20 ms; the loop ends only when IsFinished returns true.
        while (!DeviceInformation.IsFinished()) {
            Thread.sleep(20);
        }
        System.out.println("DeviceInformation.LazyGetAll() = " + DeviceInformation.LazyGetAll());
        System.out.println("DeviceUtil.getSignature() = " + DeviceUtil.getSignature());
        System.out.println("CpuUsage.GetCpuUsageRate() = " + CpuUsage.GetCpuUsageRate());

        CustomerServiceManager manager = CustomerServiceManager.getInstance();
        manager.setActivity(activity);
        System.out.println("CustomerServiceManager.init(\"elva\", \"\") = " + manager.init("elva", ""));
        System.out.println("CustomerServiceManager.isAvailable(\"elva\") = " + manager.isAvailable("elva"));
        // CustomData is a JSON string nested inside the JSON, so it is escaped twice; it decodes
        // to the object {"anotherWelcomeText":"E001"}.
        System.out.println("CustomerServiceManager.show(\"elva\", OPList) = " + manager.show("elva",
                "{\"Show\":\"OPList\",\"uid\":\"player-1\",\"userName\":\"Ann\",\"serverId\":3,"
                        + "\"CustomData\":\"{\\\"anotherWelcomeText\\\":\\\"E001\\\"}\"}"));

        ElvaServiceHelper.setElvaCallback("CustomerServiceReceiver");
        ElvaServiceHelper.setAllowUpload();
        // The player submits a form in the customer-service pages.
        AIHelpSupport.submitForm();

        // Robolectric's ShadowLog keeps what android.util.Log received, so these loops show the
        // messages logged under each tag during the run.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AIHelpSupport")) {
            System.out.println("AIHelp: " + item.msg);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("Unity: " + item.msg);
        }
    }
}
