/*
 * Tests CustomerServiceManager and ElvaServiceHelper against the AIHelpSupport and UnityPlayer
 * stubs, and reads every result back from Robolectric's log. The UnityPlayer stub logs each
 * message sent to the game. The AIHelp stub logs each shown entrance together with the language
 * and user config in force. Before each test, setUp builds an activity, sets it as
 * UnityPlayer.currentActivity and drops the manager singleton, so every test starts from a fresh
 * manager.
 */
package com.weltara.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.weltara.sdk.customerservice.CustomerServiceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.aihelp.init.AIHelpSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {
    /**
     * A complete Elva config. The AIHelp stub turns appid_android and domain2 into "initialized
     * game_app at game.aihelp.net", and gameObjectName names the object that receives
     * OnInitSuccess. Leaving out app_secret makes init fail, as mistakesAreRefused shows.
     */
    private static final String ELVA_JSON = "{\"app_secret\":\"secret\",\"domain2\":\"game.aihelp.net\","
            + "\"appid_android\":\"game_app\",\"gameObjectName\":\"Receiver\"}";

    private Activity activity;
    private CustomerServiceManager manager;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        manager = newManager();
    }

    private CustomerServiceManager newManager() throws Exception {
        // This must match the manager's private static field name, or getDeclaredField throws
        // NoSuchFieldException.
        Field instance = CustomerServiceManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Nulling the static makes getInstance build a new manager, so init state from an earlier
        // test or step does not carry over.
        instance.set(null, null);
        CustomerServiceManager newManager = CustomerServiceManager.getInstance();
        newManager.setActivity(activity);
        return newManager;
    }

    /**
     * Returns the messages logged under one tag, oldest first; ShadowLog keeps them until cleared.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static String lastShown() {
        List<String> shown = logs("AIHelpSupport");
        // Gives an empty string when nothing was shown, so equality asserts fail with a readable
        // mismatch instead of an index exception.
        return shown.isEmpty() ? "" : shown.get(shown.size() - 1);
    }

    @Test
    public void initFromJsonReportsToTheGameObject() {
        // The service name is matched without regard to case: "Elva" initialises and "ELVA" is
        // reported available.
        assertTrue(manager.init("Elva", ELVA_JSON));
        assertTrue(manager.isAvailable("ELVA"));
        assertTrue(logs("UnityPlayer").contains("UnitySendMessage Receiver.OnInitSuccess: "
                + "{\"result\":true,\"message\":\"initialized game_app at game.aihelp.net\"}"));
    }

    @Test
    public void initFromLocalConfig() throws Exception {
        // With empty JSON the manager takes its values from a config it loads itself; the expected
        // receiver, app id and domain are the ones that config holds.
        assertTrue(manager.init("elva", ""));
        assertTrue(logs("UnityPlayer").contains("UnitySendMessage ConfigReceiver.OnInitSuccess: "
                + "{\"result\":true,\"message\":\"initialized test_app_id at test.aihelp.net\"}"));

        // A fresh manager, so isAvailable below reflects only initWith.
        manager = newManager();
        assertTrue(manager.initWith("", ""));
        assertTrue(manager.isAvailable("elva"));
        // The native library that checks an app id and key is not part of this library.
        assertFalse(newManager().initWith("app", "key"));
    }

    @Test
    public void showOpensEachWidgetThroughAIHelp() {
        manager.init("elva", ELVA_JSON);

        // CustomData is a JSON string nested in the JSON. Its anotherWelcomeText picks entrance
        // E_OP, and uid, userName and serverId fill the user config, with the number 7 becoming
        // "7". The language is empty because ELVA_JSON gives none.
        assertTrue(manager.show("elva", "{\"Show\":\"OPList\",\"uid\":\"u1\",\"userName\":\"Ann\",\"serverId\":7,"
                + "\"CustomData\":\"{\\\"anotherWelcomeText\\\":\\\"E_OP\\\"}\"}"));
        assertEquals("show entrance E_OP, language: , user: userId=u1, userName=Ann, serverId=7, userTags=null, "
                + "customData={\"anotherWelcomeText\":\"E_OP\"}", lastShown());

        // Clears the log so that lastShown sees only what follows.
        ShadowLog.clear();
        assertTrue(manager.show("elva", "{\"Show\":\"FAQList\"}"));
        // FAQList carries no entrance of its own and opens the E_OP entrance set by the previous
        // call.
        assertTrue(lastShown().startsWith("show entrance E_OP,"));

        // For Conversation the uid becomes the entrance, E_CONV, and not the user id, which stays
        // null.
        assertTrue(manager.show("elva", "{\"Show\":\"Conversation\",\"uid\":\"E_CONV\",\"CustomData\":\"{\\\"vip\\\":\\\"3\\\"}\"}"));
        assertEquals("show entrance E_CONV, language: , user: userId=null, userName=null, serverId=null, userTags=null, "
                + "customData={\"vip\":\"3\"}", lastShown());
    }

    @Test
    public void helperCallsUpdateTheUserAndShow() {
        // The JSON asks for "fr", but setSDKLanguage below replaces it with "de".
        ElvaServiceHelper.init(activity, "{\"app_secret\":\"s\",\"domain2\":\"d\",\"appid_android\":\"a\","
                + "\"language\":\"fr\",\"gameObjectName\":\"Helper\"}");
        assertTrue(logs("UnityPlayer").contains("UnitySendMessage Helper.OnInitSuccess: {\"result\":true,\"message\":\"initialized a at d\"}"));

        ElvaServiceHelper.setSDKLanguage("de");
        ElvaServiceHelper.setServerId(12);
        // The server id 12 shows as "12"; with no custom map, customData stays null.
        ElvaServiceHelper.showFAQ("E_FAQ");
        assertEquals("show entrance E_FAQ, language: de, user: userId=null, userName=null, serverId=12, userTags=null, "
                + "customData=null", lastShown());

        HashMap<String, String> custom = new HashMap<>();
        custom.put("custom-tag-game", "whale");
        // Passing a custom map replaces the whole user config: the "custom-tag-game" value becomes
        // userTags=whale, and the earlier serverId 12 is gone.
        ElvaServiceHelper.showFAQ("E_FAQ", custom);
        assertEquals("show entrance E_FAQ, language: de, user: userId=null, userName=null, serverId=null, userTags=whale, "
                + "customData={\"custom-tag-game\":\"whale\"}", lastShown());

        HashMap<String, Object> welcome = new HashMap<>();
        welcome.put("anotherWelcomeText", "E_WELCOME");
        // The entrance comes from anotherWelcomeText in the map, here E_WELCOME; "Dee", "u2" and 5
        // fill userName, userId and serverId.
        ElvaServiceHelper.showElvaChatServiceOPFrom2dx("npc", "Dee", "u2", "", 5, "", welcome);
        assertEquals("show entrance E_WELCOME, language: de, user: userId=u2, userName=Dee, serverId=5, userTags=null, "
                + "customData={\"anotherWelcomeText\":\"E_WELCOME\"}", lastShown());
        // Unity hands numbers in the custom data too.
        welcome.put("vip", 3);
        ElvaServiceHelper.showElvaChatServiceOPFrom2dx("npc", "Dee", "u4", "", 5, "", welcome);
        assertTrue(lastShown().startsWith("show entrance E_WELCOME, language: de, user: userId=u4,"));
        // The number stays a JSON number, 3, and is not quoted.
        assertTrue(lastShown().contains("\"vip\":3"));
        ShadowLog.clear();
        // This call takes no welcome map and opens the E_WELCOME entrance remembered from the
        // previous call.
        ElvaServiceHelper.showElvaChatServiceFrom2dx("", "Eve", "u3", "", 6, "");
        assertTrue(lastShown().startsWith("show entrance E_WELCOME, language: de, user: userId=u3, userName=Eve, serverId=6,"));
    }

    @Test
    public void submittedFormCallsBackTheGame() {
        ElvaServiceHelper.setAllowUpload();
        // Names the game object that the form callback reports to; the stub's submitForm then
        // triggers that callback, which sends an empty message.
        ElvaServiceHelper.setElvaCallback("Receiver");
        AIHelpSupport.submitForm();
        assertTrue(logs("UnityPlayer").contains("UnitySendMessage Receiver.ElvaCallback: "));
    }

    @Test
    public void mistakesAreRefused() {
        // Neither the helper with empty JSON nor the config without app_secret may send anything
        // to the game, as the empty UnityPlayer log shows.
        ElvaServiceHelper.init(activity, "");
        assertFalse(manager.init("elva", "{\"domain2\":\"d\",\"appid_android\":\"a\",\"gameObjectName\":\"Receiver\"}"));
        assertTrue(logs("UnityPlayer").isEmpty());
        assertFalse(manager.isAvailable("elva"));

        // An unknown Show value is refused.
        assertFalse(manager.show("elva", "{\"Show\":\"Unknown\"}"));
        // An unknown service name is refused even with a valid config.
        assertFalse(manager.init("nosuch", ELVA_JSON));
    }
}
