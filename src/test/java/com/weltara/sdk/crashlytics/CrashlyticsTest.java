/*
 * Tests crash reporting through ShareCrashlyticsMuf and ExceptionHandler. An uncaught exception or
 * a main-thread stall is written to a cache file, and a later init hands each saved report to the
 * NotifyListener exactly once, as Base64 of gzipped text. The listener records each report as
 * type, sourceType and unzipped text, so that asserts can match strings such as "muf init ...".
 * Since the test cannot run the main looper freely, it strips the catching loop that init posts
 * and drives the looper in short idle() steps.
 */
package com.weltara.sdk.crashlytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.util.Base64;

import com.weltara.sdk.crashlytics.base.CrashlyticsBase;
import com.weltara.sdk.crashlytics.base.CrashlyticsType;
import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;
import com.weltara.sdk.crashlytics.muf.ExceptionHandler;
import com.weltara.sdk.crashlytics.muf.ShareCrashlyticsMuf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsTest {
    /**
     * Copy-on-write lists, because reports arrive on other threads while the test reads the sizes.
     */
    private final List<String> exceptions = new CopyOnWriteArrayList<>();
    private final List<String> anrs = new CopyOnWriteArrayList<>();
    private final ShareCrashlyticsMuf crashlytics = ShareCrashlyticsMuf.getInstance();
    private final ExceptionHandler handler = ExceptionHandler.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered before each test, so reports reach this instance's lists.
        crashlytics.setNotifyListener(new CrashlyticsBase.NotifyListener() {
            @Override
            public void onHandleException(CrashlyticsType type, HashMap<String, String> params) {
                exceptions.add(type + " " + params.get("sourceType") + " " + unzip(params.get("fileInfo")));
            }

            @Override
            public void onHandleANR(CrashlyticsType type, HashMap<String, String> params) {
                anrs.add(type + " " + params.get("sourceType") + " " + unzip(params.get("fileInfo")));
            }
        });
    }

    private static String unzip(String fileInfo) {
        // fileInfo is unwrapped Base64 of gzip bytes, so it is decoded and then gunzipped; any
        // failure becomes an AssertionError that fails the test.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(fileInfo, Base64.NO_WRAP)))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Robolectric's Looper.loop() parks the main thread at the first throwable instead of handing
     * it to its caller, so the catching loop that install() posts to the main looper can't run on
     * this host: it is taken off the queue before the test runs the looper.
     */
    private void init(HashMap<String, Object> parameters) throws Exception {
        // Posts the catching loop among its other setup, which the rest of this method removes.
        crashlytics.init(activity, parameters);
        MessageQueue queue = Looper.getMainLooper().getQueue();
        // Walks the queue's private linked list (mMessages, then each Message.next) while holding
        // the queue's lock, because MessageQueue synchronizes on itself when adding messages.
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        Field next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        synchronized (queue) {
            for (Message message = (Message) head.get(queue); message != null; message = (Message) next.get(message)) {
                // Matches the first pending callback whose class is nested in ExceptionHandler,
                // removes it and stops; other queued work stays.
                if (message.getCallback() != null && message.getCallback().getClass().getEnclosingClass() == ExceptionHandler.class) {
                    message.getTarget().removeCallbacks(message.getCallback());
                    return;
                }
            }
        }
    }

    /**
     * Sleeps 50 ms and runs the main looper's due tasks until the list reaches size or millis
     * pass. It asserts nothing; callers check the size.
     */
    private void runLooperUntil(List<String> reports, int size, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; reports.size() < size && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The handlers are the process's own, so one test walks a crash and a stall through them. */
    @Test
    public void threadCrashAndStallAreSavedAndHandedOnOnce() throws Exception {
        init(new HashMap<String, Object>());
        // No crash has been saved yet.
        assertEquals("", handler.getUncaughtException(false));
        // The uploads that init starts look for earlier reports 100 ms after it.
        Thread.sleep(300);

        // The exception escapes the thread and reaches the default handler that init installed,
        // which saves the report.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("thread boom");
            }
        }, "crashing-thread");
        thread.start();
        thread.join();
        String report = "";
        // Polls up to 100 × 50 ms, about 5 s, for the saved report.
        for (int i = 0; i < 100 && !report.contains("thread boom"); i++) {
            Thread.sleep(50);
            report = handler.getUncaughtException(false);
        }
        assertTrue(report.contains("exception at thread: Thread[crashing-thread"));

        // A second init finds the saved crash and hands it on with sourceType "init".
        init(new HashMap<String, Object>());
        runLooperUntil(exceptions, 1, 5000);
        assertEquals(1, exceptions.size());
        assertTrue(exceptions.get(0).startsWith("muf init "));
        assertTrue(exceptions.get(0).contains("java.lang.IllegalStateException: thread boom"));

        // The watchdog checks every 5 s, and the main looper does not run while this test waits.
        anrs.clear();
        File anrReport = new File(activity.getCacheDir(), "MUF-Logcats/MUF-ANR.temp");
        // Waits up to 600 × 20 ms, 12 s, for the watchdog to write the stall report while this
        // test holds the main thread.
        for (int i = 0; i < 600 && !anrReport.exists(); i++) {
            Thread.sleep(20);
        }
        runLooperUntil(anrs, 1, 3000);
        assertEquals(1, anrs.size());
        assertTrue(anrs.get(0).startsWith("muf onNotify "));
        // The report holds the main thread's stack, which was inside this test method during the
        // stall.
        assertTrue(anrs.get(0).contains("threadCrashAndStallAreSavedAndHandedOnOnce"));

        // A third init must not resend the crash: within 1 s the count stays at 1.
        init(new HashMap<String, Object>());
        runLooperUntil(exceptions, 2, 1000);
        assertEquals(1, exceptions.size());
    }

    /** Reports saved earlier go out also when the game hands in its application context. */
    @Test
    public void disabledInitSendsSavedReportsButInstallsNoHandler() throws Exception {
        // The first init, with null parameters, runs before any report is saved.
        crashlytics.init(activity, null);
        MufCrashlyticsUtil.saveToCacheFile(activity, "saved boom", "MUF-UncaughtException.temp");
        MufCrashlyticsUtil.saveToCacheFile(activity, "saved stall", "MUF-ANR.temp");
        HashMap<String, Object> disabled = new HashMap<>();
        disabled.put("Enabled", "0");
        // "Enabled" set to "0" still uploads the saved files, even when given the application
        // context.
        crashlytics.init(activity.getApplicationContext(), disabled);
        runLooperUntil(exceptions, 1, 3000);
        runLooperUntil(anrs, 1, 3000);
        assertEquals("muf init saved boom", exceptions.get(0));
        assertTrue(anrs.toString().contains("saved stall"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ExceptionHandler")) {
            // Any ExceptionHandler log starting with "install" would mean a handler was set up.
            assertFalse(item.msg.startsWith("install"));
        }
    }

    @Test
    public void sendUncaughtExceptionSendsCrashInfoAtOnce() {
        // Debug is needed for the MUFSend line to be logged. It is switched off again so that
        // other tests run without it.
        crashlytics.setDebug(true);
        crashlytics.SendUncaughtException(Thread.currentThread(), new IllegalArgumentException("sent now"));
        crashlytics.setDebug(false);
        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShareCrashlyticsMuf")) {
            sent |= item.msg.startsWith("MUFSend, eventName: CrashInfo, eventDesc: ") && item.msg.contains("sent now");
        }
        assertTrue(sent);
    }
}
