/*
 * Adapts the Elva customer-service helper to CustomerServiceBase as a lazily created singleton,
 * reached through its static getInstance. init checks a parameter map for three required string
 * entries and passes them to ElvaServiceHelper.internalInit, with an optional game object name.
 * show reads a Show entry and opens the matching FAQ, conversation or operation-list screen. Both
 * report failure as false instead of throwing and log only in debug mode.
 */
package com.weltara.sdk.customerservice.elva;

import android.app.Activity;
import android.util.Log;

import com.weltara.sdk.ElvaServiceHelper;
import com.weltara.sdk.customerservice.base.CustomerServiceBase;
import com.weltara.sdk.tools.JsonUtil;
import com.weltara.sdk.tools.MapUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class Elva extends CustomerServiceBase{
	private final String TAG = "Elva";
	
	/**
	 * volatile, so the double-checked creation in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile Elva mInstance;
	
	private Elva(){
		
	}
	
	public static Elva getInstance(){
		if(null == mInstance){
			synchronized (Elva.class) {
				if(null == mInstance){
					mInstance = new Elva();
				}
			}
		}
		return mInstance;
	}

	@Override
	public String getSDKVersion() {
		// No version is reported, only an empty string.
		return "";
	}

	@Override
	public boolean init(Activity activity, HashMap<String, Object> parameters){
		boolean initResult = false;
		if (parameters == null){
			if (isDebug()) {
				Log.e(TAG, "init, parameters is null");
			}
			return initResult;
		}
		
		try {
			// app_secret, domain2 and appid_android must all be present, and the first missing one
			// ends init with false. Each value is cast to String, so a value of another type
			// throws and is caught as failure.
			if (!parameters.containsKey("app_secret")) {
				if (isDebug()) {
					Log.e(TAG, "init, app_secret is null");
				}
				return initResult;
			}
			
			String app_secret = (String)parameters.get("app_secret");
			
			if (!parameters.containsKey("domain2")) {
				if (isDebug()) {
					Log.e(TAG, "init, domain2 is null");
				}
				return initResult;
			}
			
			String domain2 = (String)parameters.get("domain2");
			
			if (!parameters.containsKey("appid_android")) {
				if (isDebug()) {
					Log.e(TAG, "init, appid_android is null");
				}
				return initResult;
			}
			
			String appId = (String)parameters.get("appid_android");
			
			// gameObjectName is optional and defaults to an empty string.
			String gameObjectName = "";
			if (parameters.containsKey("gameObjectName")) {
				gameObjectName = (String)parameters.get("gameObjectName");
			}
			
			ElvaServiceHelper.internalInit(activity, app_secret, domain2, appId, gameObjectName);
			
			initResult = true;
		}catch (Throwable e) {
			if (isDebug()) {
				Log.e(TAG, "init, Throwable: " + e.toString());
			}
		}
		
		return initResult;
	}
	
	@Override
	public boolean show(Activity activity, HashMap<String, Object> parameters){
		boolean showResult = false;
		if (parameters == null || !parameters.containsKey("Show")){
			if (isDebug()) {
				Log.e(TAG, "show, parameters is null or Show not found in parameters ");
			}
			return showResult;
		}
		
		try {
			String widgetType = (String)parameters.get("Show");
			HashMap<String, Object> customData = null;
            // CustomData is optional. If it is absent or not valid JSON, the error is only logged,
            // customData stays null and the screen is still shown without it.
            try {

                String customDataValue = (String)parameters.get("CustomData");
                //convert to JSONObject
                JSONObject customDataObj =   new JSONObject(customDataValue);
                customData = JsonUtil.jsonToHashMap(customDataObj);
            }catch (Throwable e){
                if (isDebug()) {
                    Log.w(TAG, "show, CustomData, Throwable: " + e.toString());
                }
            }

			// Show must be exactly FAQList, Conversation or OPList, with case counted. Any other
			// value returns false without calling the helper.
			if ("FAQList".equals(widgetType)) {
				ElvaServiceHelper.showFAQList(customData);
			} else if("Conversation".equals(widgetType)){
				String uid = MapUtil.getStringValue(parameters, "uid");
				int serverId = MapUtil.getIntValue(parameters, "serverId");
				ElvaServiceHelper.showConversation(uid, serverId, customData);
			}else if("OPList".equals(widgetType)){
				String npcName = MapUtil.getStringValue(parameters, "npcName");
				String userName = MapUtil.getStringValue(parameters, "userName");
				String uid = MapUtil.getStringValue(parameters, "uid");
				String parseId = MapUtil.getStringValue(parameters, "parseId");
				int serverId = MapUtil.getIntValue(parameters, "serverId");
				String showConversationFlag = MapUtil.getStringValue(parameters, "showConversationFlag");
				int defaultTabIndex = MapUtil.getIntValue(parameters, "defaultTabIndex");
				ElvaServiceHelper.showElvaChatServiceOPFrom2dx(npcName, userName, uid, parseId, serverId, showConversationFlag, customData, defaultTabIndex);
			}else{
				return showResult;
			}
			
			showResult = true;
		}catch (Throwable e) {
			if (isDebug()) {
				Log.e(TAG, "show, Throwable: " + e.toString());
			}
		}
		
		return showResult;
	}
}
