/*
 * Bridges a Unity game to the AIHelp customer-support SDK. init parses a JSON config and starts
 * AIHelp, and a registered callback reports the init result to a named Unity object through
 * UnitySendMessage, called by reflection. The user-info methods turn ids, names, server ids and
 * custom maps into a UserConfig for AIHelp. The OP chat method stores its entrance id in
 * defaultEntranceId. The other chat methods and showFAQList open that stored entrance and show
 * nothing while it is empty.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.aihelp.config.FaqConfig;
import net.aihelp.config.UserConfig;
import net.aihelp.config.enums.ShowConversationMoment;
import net.aihelp.init.AIHelpSupport;
import net.aihelp.ui.listener.OnAIHelpInitializedCallback;
import net.aihelp.ui.listener.OnSpecificFormSubmittedCallback;

import org.json.JSONObject;

public class ElvaServiceHelper {
    private static final String TAG="ElvaServiceHelper";
    /**
     * Target Unity object for the form-submitted callback. It is set by setElvaCallback and is
     * separate from the object named in the init config.
     */
    private static String mGameObjectName;
    public static void setName(String id){
    }

    public static void setAppId(String appid){
    }

    public static void setEvaluateStar(int star){
    }

    public static void setHostActivity(Activity activity){
    }

    public static void registerDeviceToken(String deviceToken, boolean xgEnv) {
    }

    public static void useDevice() {
    }

    public static void showConversation(String entranceId, int faqTag) {
    }

    /**
     * Delegates to showFAQ with the entrance id and custom data, ignoring faqTag.
     */
    public static void showConversation(String entranceId, int faqTag,
                                        HashMap customData) {
        showFAQ(entranceId, customData);
    }

    /**
     * Exceptions from AIHelp are logged instead of thrown.
     */
    public static void showFAQ(String entranceId) {
        try {
            AIHelpSupport.show(entranceId);
        } catch (Exception e) {
            Log.e(TAG, "showFAQ Error:" + e);
        }
    }
    public static void showFAQSection(String sectionId) {
    }

    public static void showFAQSection(String sectionId, HashMap customData) {
    }

    /**
     * Written only by the OP chat method. While it is empty, showFAQList and both 2dx chat methods
     * open nothing.
     */
    private static String defaultEntranceId = "";
    /**
     * Expects a JSON object string with the keys sandbox, app_secret, domain2, appid_android,
     * language and gameObjectName. Missing keys read as false or empty through optBoolean and
     * optString.
     */
    public static void init(Activity context, String param) {
        if (TextUtils.isEmpty(param)) {
            Log.e(TAG, "init, parameters is null or Empty");
            return;
        }
        boolean sandbox = false;
        String app_secret = "", domain = "", appid_android = "", language = "", gameObjectName = "";
        try {
            JSONObject jsonObj = new JSONObject(param);
            sandbox = jsonObj.optBoolean("sandbox");
            app_secret = jsonObj.optString("app_secret"); //Android 应用的 Secret
            domain = jsonObj.optString("domain2");//服务域名
            appid_android = jsonObj.optString("appid_android"); //Android 应用的 app id
            language = jsonObj.optString("language");
            gameObjectName = jsonObj.optString("gameObjectName");//底层接收消息的对象
        } catch (Exception e) {
            if (sandbox) {
                e.printStackTrace();
            }
            return;
        }
        // Required keys are checked in order, and only the first missing one is logged, and only
        // in sandbox mode. Init is then skipped, and Unity gets no callback.
        if (TextUtils.isEmpty(app_secret)) {
            if (sandbox) {
                Log.e(TAG, "init, app_secret is null or Empty");
            }
        } else if (TextUtils.isEmpty(domain)) {
            if (sandbox) {
                Log.e(TAG, "init, domain2 is null or Empty");
            }
        } else if (TextUtils.isEmpty(appid_android)) {
            if (sandbox) {
                Log.e(TAG, "init, appid_android is null or Empty");
            }
        } else {
            // The private overload takes gameObjectName second, before the secret.
            internalInit(context, gameObjectName, app_secret, domain, appid_android, language);
        }
    }
    //自定义信息

    public static void updateUserInfo(String id,String name, String serverid, HashMap custom){
        // Copies every custom entry into the custom data JSON and uses the "custom-tag-game" value
        // as the user tag, a value of any type as its text. Any failure, such as a key that is not
        // a String, is swallowed, and the user info is then not updated.
        try{
            // 没有自定义信息时只更新基本信息
            if (custom == null) {
                updateUserInfo(id, name, serverid, "", "");
                return;
            }

            // Serialises every entry, including the tag entry itself, as the custom data.
            JSONObject customData=new JSONObject(custom);

            Iterator iter = custom.entrySet().iterator();
            String tag = "";
            while (iter.hasNext()) {
                HashMap.Entry entry = (HashMap.Entry) iter.next();
                String key = (String) entry.getKey();
                String val = String.valueOf(entry.getValue());
                // Matching stops at the first "custom-tag-game" key, e.g. a map holding
                // custom-tag-game=vip gives the tag "vip".
                if(key.equals("custom-tag-game"))
                {
                    tag=val;
                    break;
                }
            }
            updateUserInfo(id, name, serverid, tag, customData.toString());
        }catch(Throwable t1){
        }
    }

    /**
     * Only non-empty fields are set on the builder. The built config is still sent to AIHelp even
     * when every field is empty.
     */
    public static void updateUserInfo(String id,String name, String serverid, String tag, String custom) {
        UserConfig.Builder builder = new UserConfig.Builder();
        if (!TextUtils.isEmpty(id)) {
            builder.setUserId(id); //用户在您的游戏或应用中的 id
        }
        if (!TextUtils.isEmpty(name)) {
            builder.setUserName(name); //用户在您的游戏或应用中的昵称
        }
        if (!TextUtils.isEmpty(serverid)) {
            builder.setServerId(serverid);//用户在您的游戏或应用中所处的服务器
        }
        if (!TextUtils.isEmpty(tag)) {
            builder.setUserTags(tag);//用户标签
        }
        if (!TextUtils.isEmpty(custom)) {
            builder.setCustomData(custom);//自定义数据
        }
        AIHelpSupport.updateUserInfo(builder.build());
    }

    public static void showElvaChatServiceFrom2dx(String npcName, String userName, String uid, String parseId, int serverId, String showConversationFlag) {
        // The server id becomes its decimal text, e.g. 12 gives "12". The null map sends only the
        // basic fields.
        updateUserInfo(uid, userName, "" + serverId, null);
        try {

            // Opens a chat only if an earlier OP call stored an entrance id.
            if (!TextUtils.isEmpty(defaultEntranceId)) {
                AIHelpSupport.show(defaultEntranceId);
            }
        } catch (Exception e) {
            Log.e(TAG, "showElvaChatServiceFrom2dx1 Error:" + e);
        }
    }

    public static void showElvaChatServiceFrom2dx(String npcName, String userName, String uid, String parseId, int serverId, String showConversationFlag,HashMap customData) {
        updateUserInfo(uid, userName, "" + serverId, customData);
        try {

            if (!TextUtils.isEmpty(defaultEntranceId)) {
                AIHelpSupport.show(defaultEntranceId);
            }
        } catch (Exception e) {
            Log.e(TAG, "showElvaChatServiceFrom2dx2 Error:" + e);
        }
    }

    public static void showElvaChatServiceOPFrom2dx(String npcName, String userName, String uid, String parseId, int serverId, String showConversationFlag, HashMap<String, Object> customData)
    {
        // Delegates with defaultTabIndex set to Integer.MAX_VALUE.
        showElvaChatServiceOPFrom2dx(npcName, userName, uid, parseId, serverId, showConversationFlag, customData, Integer.MAX_VALUE);
    }

    /**
     * Reads the entrance id from the "anotherWelcomeText" entry, stores it as the default for
     * later calls, and shows it. Without that entry, or with a null map, whose exception is
     * caught, the empty id is stored and shown, which clears any earlier default.
     */
    public static void showElvaChatServiceOPFrom2dx(String npcName, String userName, String uid, String parseId, int serverId, String showConversationFlag, HashMap<String, Object> customData, int defaultTabIndex) {
        updateUserInfo(uid, userName, "" + serverId, customData);

        String entranceId = "";
        try {
            if (customData.containsKey("anotherWelcomeText")) {
                entranceId = customData.get("anotherWelcomeText").toString();
                Log.e(TAG, "WelcomeText:" + entranceId);
            }
        } catch (Exception e) {
            Log.e(TAG, "WelcomeTextError:" + e);
        }

        try {
            defaultEntranceId = entranceId;
        } catch (Exception e) {
            Log.e(TAG, "SetEntranceIdError:" + e);
        }

        try {
            AIHelpSupport.show(entranceId);
        } catch (Exception e) {
            Log.e(TAG, "AIHelpSupportShowError:" + e);
        }
    }
    //接收回调函数

    public static void setElvaCallback(String gameObjectName){
        // Only the target name is stored here; setAllowUpload registers the listener that uses it.
        mGameObjectName=gameObjectName;
    }

    //表单提交后通知 Unity
    public static void setAllowUpload(){
        // The listener reads mGameObjectName when a form is submitted, so a later setElvaCallback
        // still changes the target. It sends ElvaCallback with an empty message.
        AIHelpSupport.setOnSpecificFormSubmittedCallback(new OnSpecificFormSubmittedCallback() {
            @Override
            public void onFormSubmitted() {
                if (!TextUtils.isEmpty(mGameObjectName)) {
                    SendUnityMessage(mGameObjectName, "ElvaCallback","");
                }
            }
        });
    }

    public static void showFAQ(String entranceid, HashMap custom) {
        // Only the custom map is sent, because null id, name and server are skipped by the
        // builder.
        updateUserInfo(null, null, null, custom);
        showFAQ(entranceid);
    }

    public static void showFAQList(HashMap custom){
        updateUserInfo(null, null, null, custom);
        showFAQList();
    }

    public static void showFAQList(){
        FaqConfig.Builder builder = new FaqConfig.Builder();
        //在手动点击没用按钮后跳转到对话
        builder.setShowConversationMoment(ShowConversationMoment.AFTER_MARKING_UNHELPFUL);
        // Opens the stored default entrance, if there is one.
        try {
            if (!TextUtils.isEmpty(defaultEntranceId)) {
                AIHelpSupport.show(defaultEntranceId);
            }
        } catch (Exception e) {
            Log.e(TAG, "showFAQList Error:" + e);
        }
    }

    //单独方法
    public static void setUserId(String id){
        updateUserInfo(id, null, null, null);
    }

    public static void setUserName(String name){
        updateUserInfo(null, name, null, null);
    }

    public static void setServerId(int id){
        // The id is sent as decimal text, e.g. 7 becomes "7".
        updateUserInfo(null, null, String.valueOf(id), null);
    }

    public static void setSDKLanguage(String language)
    {
        // Null or empty languages are ignored.
        if(!TextUtils.isEmpty(language)) {
            AIHelpSupport.updateSDKLanguage(language);
        }
    }

    /**
     * This public overload takes gameObjectName last and passes an empty language, which selects
     * AIHelp's init without a language.
     */
    public static void internalInit(Activity context, String app_secret, String domain, String appid_android, String gameObjectName)
    {
        internalInit(context, gameObjectName, app_secret, domain, appid_android, "");
    }

    private static void internalInit(Activity context, String gameObjectName, String app_secret, String domain, String appid_android, String language)
    {
        Log.e(TAG, "init.start1:" + gameObjectName);
        // An empty language uses the four-argument AIHelp init.
        if(TextUtils.isEmpty(language)) {
            AIHelpSupport.init(context, app_secret, domain, appid_android);
        }else{
            AIHelpSupport.init(context, app_secret, domain, appid_android, language);
        }

        Log.e(TAG, "init.start2:" + domain + "," + appid_android + "," + language);
        // On both success and failure, builds JSON such as {"result":true,"message":"..."} and
        // sends it to OnInitSuccess on the Unity object named in the config.
        AIHelpSupport.setOnAIHelpInitializedCallback(new OnAIHelpInitializedCallback() {
            @Override
            public void onAIHelpInitialized(boolean isSuccess, String MsgOrCode) {
                Log.e(TAG, "onAIHelpInitialized:" + Boolean.toString(isSuccess) + "?" + MsgOrCode);
                Map map = new HashMap();
                map.put("result", isSuccess);
                map.put("message", MsgOrCode);
                JSONObject data = new JSONObject(map);
                Log.e(TAG, "onAIHelpInitialized:" + data.toString());
                SendUnityMessage(gameObjectName, "OnInitSuccess", data.toString());
            }
        });
    }

    /**
     * Calls UnityPlayer.UnitySendMessage by reflection, passing the class object as the receiver
     * of the static method. An empty object or method name skips the call, a null parameter
     * becomes "", and any failure, such as UnityPlayer not being loadable, is swallowed.
     */
    private static void SendUnityMessage(String gameObjectName, String methodName, String parameter){
        if(!TextUtils.isEmpty(gameObjectName)
                && !TextUtils.isEmpty(methodName))
        {
            try{
                if(parameter == null)
                    parameter = "";
                Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
                Method sendMessage = unityPlayer.getDeclaredMethod("UnitySendMessage", new Class[] {String.class, String.class, String.class});
                sendMessage.invoke(unityPlayer, new Object[] {gameObjectName, methodName, parameter});
            }catch(Throwable t1) {
            }
        }
    }
}
