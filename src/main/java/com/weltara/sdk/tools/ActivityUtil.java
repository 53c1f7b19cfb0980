/*
 * Reaches the game's activity and the main thread through one shared instance. getCurrentActivity
 * reads UnityPlayer.currentActivity by reflection, giving null where Unity is absent or the field
 * is unset. runTaskOnUIThread is static and needs no instance.
 */
package com.weltara.sdk.tools;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Reaches the game's activity and the UI thread. UnityPlayer is looked up by reflection, so this
 * package needs no Unity import.
 */
public class ActivityUtil {
	private static final ActivityUtil mInstance = new ActivityUtil();

	private ActivityUtil() {}

	public static ActivityUtil getInstance() {
		return mInstance;
	}

	/**
	 * Runs the task at once on the main thread, else posts it to the main looper.
	 */
	public static void runTaskOnUIThread(Runnable task) {
		// On the main thread the task has finished when this returns; from other threads it
		// returns at once and the task runs later.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			new Handler(Looper.getMainLooper()).post(task);
		}
	}

	/**
	 * The activity that the Unity player holds, or null without one.
	 */
	public Activity getCurrentActivity() {
		try {
			Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
			// The field is static, hence get(null); an unset field returns null like a failure
			// does.
			return (Activity) unityPlayer.getField("currentActivity").get(null);
		} catch (Throwable e) {
			return null;
		}
	}
}
