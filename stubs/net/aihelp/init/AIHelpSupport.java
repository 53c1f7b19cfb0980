/*
 * Stand-in for the AIHelp customer-service SDK (net.aihelp), a hosted service that can't be had
 * here; the one version served has no onAIHelpInitialized(boolean, String). Called members only.
 * The game ships the real SDK; this is left out of the library jar.
 */
package net.aihelp.init;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import net.aihelp.config.UserConfig;
import net.aihelp.ui.listener.OnAIHelpInitializedCallback;
import net.aihelp.ui.listener.OnSpecificFormSubmittedCallback;

public class AIHelpSupport {
    private static final String TAG = "AIHelpSupport";

    private static Boolean sInitResult = null;
    private static String sInitMessage = "";
    private static String sLanguage = "";
    private static UserConfig sUserConfig = new UserConfig.Builder().build();
    private static OnAIHelpInitializedCallback sInitializedCallback;
    private static OnSpecificFormSubmittedCallback sFormSubmittedCallback;

    public static void init(Context context, String appKey, String domain, String appId) {
        init(context, appKey, domain, appId, "");
    }

    public static void init(Context context, String appKey, String domain, String appId, String language) {
        boolean success = !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(domain) && !TextUtils.isEmpty(appId);
        sInitMessage = success ? "initialized " + appId + " at " + domain : "appKey, domain and appId must not be empty";
        sInitResult = success;
        sLanguage = language;
        if (sInitializedCallback != null) {
            sInitializedCallback.onAIHelpInitialized(success, sInitMessage);
        }
    }

    public static void setOnAIHelpInitializedCallback(OnAIHelpInitializedCallback callback) {
        sInitializedCallback = callback;
        if (callback != null && sInitResult != null) {
            callback.onAIHelpInitialized(sInitResult, sInitMessage);
        }
    }

    public static boolean show(String entranceId) {
        if (sInitResult == null || !sInitResult || TextUtils.isEmpty(entranceId)) {
            return false;
        }
        // Only logs here; AIHelp opens its support pages instead.
        Log.i(TAG, "show entrance " + entranceId + ", language: " + sLanguage + ", user: " + sUserConfig);
        return true;
    }

    public static void updateUserInfo(UserConfig userConfig) {
        sUserConfig = userConfig;
    }

    public static void updateSDKLanguage(String language) {
        sLanguage = language;
    }

    public static void setOnSpecificFormSubmittedCallback(OnSpecificFormSubmittedCallback callback) {
        sFormSubmittedCallback = callback;
    }

    /** Plays a user who submits a form in the customer-service pages. */
    public static void submitForm() {
        if (sFormSubmittedCallback != null) {
            sFormSubmittedCallback.onFormSubmitted();
        }
    }
}
