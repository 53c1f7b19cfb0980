/*
 * Keeps one registry of customer-service SDK adapters, keyed by type name, and sends init and show
 * calls to them. The string entry points parse JSON parameters and resolve a CustomerServiceType.
 * The typed init then loads the adapter class by reflection and passes it the debug flag and
 * activity. It registers the adapter only if the adapter's init returns true, and show reaches
 * only registered adapters. Without an SDK name or parameters, settings come from the
 * app_config.json asset. That asset is read in one full pass at most, and later calls are answered
 * from the registry.
 */
package com.weltara.sdk.customerservice;

import android.app.Activity;
import android.util.Log;

import com.weltara.sdk.customerservice.base.CustomerServiceBase;
import com.weltara.sdk.tools.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CustomerServiceManager {
	private static CustomerServiceManager mInstance;
	
	private final String TAG = "CustomerServiceManager";
	
	private boolean mDebug = false;

	private Activity mActivity = null;
	
	/**
	 * Holds adapters keyed by CustomerServiceType.getName(). An entry exists only for an SDK whose
	 * init returned true, and isAvailable, show and the local-config path all read it.
	 */
	private Map<String,CustomerServiceBase> mSDKs = null;
	
	/**
	 * Set once a pass over the asset's config ends without stopping at a requested SDK. After
	 * that, initWithLocalConfig answers from mSDKs and never opens the file again.
	 */
	private boolean mIsLocalAllInited = false;

	private CustomerServiceManager(){
		mSDKs = new HashMap<String,CustomerServiceBase>();
	}
	
	public static CustomerServiceManager getInstance(){
		if(null == mInstance) {
			mInstance = new CustomerServiceManager();
		}
		
		return mInstance;
	}
	
	public void setDebug(boolean debug){
		mDebug = debug;
	}
	
	public void setActivity(final Activity activity) {
		mActivity = activity;
	}

	private static native int nativeInit(String appId, String appKey);

	/**
	 * Without both an id and a key, this falls back to every SDK in the local config. Otherwise it
	 * loads the MufCustomerService native library and returns true only when nativeInit returns 0.
	 * Any Throwable, such as a failed library load, gives false.
	 */
	public boolean initWith(String appId, String appKey) {
		if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
			return initWithLocalConfig("");
		}
		boolean initResult = false;
		try {
			System.loadLibrary("MufCustomerService");
			int initCode = nativeInit(appId, appKey);
			initResult = (initCode == 0);
		} catch (Throwable e) {
			if (mDebug) {
				Log.e(TAG, "initWith, Throwable: " + e.toString());
			}
		}

		return initResult;
	}

	public boolean init(String sdk, String parameters){
		if (null == sdk || sdk.isEmpty()){
			if (mDebug) {
				Log.d(TAG, "init, sdk type is null or empty, try to init with local config");
			}
			return initWithLocalConfig("");
		}
		
		if (null == parameters || parameters.isEmpty()){
			if (mDebug) {
				Log.d(TAG, "init, parameters is null or empty, try to init with local config");
			}
			return initWithLocalConfig(sdk.toLowerCase());
			
		}
		
		boolean initResult = false;
		try {
			JSONObject parametersJSON = new JSONObject(parameters);
			HashMap<String, Object> parametersMap = JsonUtil.jsonToHashMap(parametersJSON);
			// The lowercased name must equal a CustomerServiceType constant name exactly.
			// Otherwise valueOf throws and the catch turns it into false, as it does for malformed
			// JSON.
			initResult = init(Enum.valueOf(CustomerServiceType.class, sdk.toLowerCase()), parametersMap);			
		} catch (Throwable e) {
			if (mDebug) {
				Log.w(TAG, "init, Throwable: " + e.toString());
			}
		}
		
		return initResult;
	}

	public boolean init(CustomerServiceType type, HashMap<String, Object> parameters){
		Object instance = null;
		boolean initResult = false;
		if (null == parameters){
			if (mDebug) {
				Log.e(TAG, "init, parameters is null");
			}
			return initResult;
		}
		
		String sdkType = type.getName();
		
		// An SDK that is already registered is not initialised again, so a repeat call with other
		// parameters returns true and keeps the first setup.
		if (mSDKs.containsKey(sdkType)) {
			return true;
		}
		
		String classFullName = type.getClazzName();
		try {
			// The implementation must live at com.weltara.sdk.customerservice.<type name>.<class
			// name>.
			Class<?> clazz = Class.forName("com.weltara.sdk.customerservice." + sdkType + "." + classFullName);
			
			// The class must declare a getInstance method, which is invoked statically.
			// newInstance runs only when that method returns null.
			Method getInstanceMethod = clazz.getDeclaredMethod("getInstance");
			if (getInstanceMethod != null) {
				instance = getInstanceMethod.invoke(clazz);
			}
			
			if (null == instance) {
				instance = clazz.newInstance();
			}
			
			// setDebug is found with getMethod, so an inherited public one counts. init must be
			// declared by the adapter class itself with exactly (Activity, HashMap). A null or
			// non-Boolean result throws and counts as failure.
			Method setDebugMethod = clazz.getMethod("setDebug", boolean.class);
			if (setDebugMethod != null) {
				setDebugMethod.invoke(instance, mDebug);
			}
			
			Method initMethod = clazz.getDeclaredMethod("init", Activity.class, HashMap.class);
			initResult = (Boolean) initMethod.invoke(instance, this.mActivity, parameters);
			
			// The instance is registered only after every reflective call succeeded and the SDK's
			// init returned true. Otherwise the type stays unregistered, so a later call can try again.
			if (initResult) {
				mSDKs.put(sdkType, (CustomerServiceBase)instance);
			}
		} catch (Throwable e) {
			if (mDebug) {
				Log.w(TAG, "init, can not init: " + sdkType + ", from " + classFullName + ", Throwable: " + e.toString());
			}
		}

		return initResult;
	}

	public boolean isAvailable(String type){
		if (null == type || type.isEmpty()){
			return false;
		}
		
		return mSDKs.containsKey(type.toLowerCase());
	}
	
	public boolean isAvailable(CustomerServiceType type){
		return isAvailable(type.getName());
	}
	
	
	public boolean show(String sdk, String parameters){
		return show(mActivity, sdk, parameters);
	}
	
	public boolean show(Activity activity, String sdk, String parameters){
		boolean showResult = false;
		

		try {
			JSONObject parametersJSON = new JSONObject(parameters);
			HashMap<String, Object> parametersMap = JsonUtil.jsonToHashMap(parametersJSON);
			showResult = show(activity, Enum.valueOf(CustomerServiceType.class, sdk.toLowerCase()), parametersMap);			
		} catch (Throwable e) {
			if (mDebug) {
				Log.w(TAG, "show, Throwable: " + e.toString());
			}
		}

		return showResult;
	}
	
	public boolean show(CustomerServiceType type, HashMap<String, Object> parameters){
		return show(mActivity, type, parameters);
	}
	
	public boolean show(Activity activity, CustomerServiceType type, HashMap<String, Object> parameters){
		CustomerServiceBase instance = null;
		boolean showResult = false;
		
		try {
			String sdkType = type.getName();
			
			// Only SDKs registered by a successful init can be shown. An unknown type returns
			// false and is not initialised here.
			instance = mSDKs.get(sdkType);
			if (instance == null) {
				return showResult;
			}
			
			showResult = instance.show(activity, parameters);
		} catch (Throwable e) {
			if (mDebug) {
				Log.w(TAG, "show, Throwable: " + e.toString());
			}
		}
		
		return showResult;
	}

	private boolean initWithLocalConfig(String sdk) {
		String initSdkName = sdk == null? "" : sdk.toLowerCase();
		boolean initResult = false;
		if (!initSdkName.isEmpty() && isAvailable(initSdkName)) {
			return true;
		}

		// After one full pass the file is not read again. Success then means that the named SDK is
		// registered, or without a name that at least one SDK is.
		if (mIsLocalAllInited) {
			if (mSDKs.isEmpty() || (!initSdkName.isEmpty() && !isAvailable(initSdkName))) {
				initResult = false;
			} else {
				initResult =  true;
			}
		} else {
			InputStream inputStream = null;
			ByteArrayOutputStream outputStream = null;
			boolean ret = false;
			try {
				// The asset is opened through mActivity, so setActivity must come first. Otherwise
				// this throws, the outer catch gives false and mIsLocalAllInited stays unset, so a
				// later call tries again.
				inputStream = mActivity.getResources().getAssets().open("app_config.json");

				outputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while((count = inputStream.read(buffer)) != -1){
					outputStream.write(buffer, 0, count);
				}
				outputStream.flush();

				String result = new String(outputStream.toByteArray(),"UTF-8");
				JSONObject allSdkJson = new JSONObject(result);
				allSdkJson = allSdkJson.getJSONObject("CustomerService_Config");
				if (allSdkJson != null){
					Iterator<String> it = allSdkJson.keys();
					while (it.hasNext()) {
						try {
							// Each top-level key names an SDK, and its Android object becomes the
							// parameter map for the typed init, whose result is not kept here. An
							// error on one key is logged and the loop goes on to the next.
							String onekey = it.next();
							if (onekey == null || onekey.isEmpty()) {
								continue;
							}
							JSONObject sdkJson = allSdkJson.getJSONObject(onekey);
							JSONObject androidJson = sdkJson.getJSONObject("Android");

							String sdkName = onekey.toLowerCase();
							if (androidJson != null) {
								init(Enum.valueOf(CustomerServiceType.class, sdkName), JsonUtil.jsonToHashMap(androidJson));
							}

							// stop once the requested sdk has been initialized
							if (sdkName.contentEquals(initSdkName)) {
								ret = true;
								break;
							}
						} catch (Throwable e) {
							if (mDebug) {
								Log.w(TAG, "initWithLocalConfig, init, Throwable: " + e.toString());
							}
						}
					}

					// Example: config has Elva first, then Other, and elva is requested. The loop
					// stops after Elva, so this flag stays false. A later request for other reads
					// the file again: Elva returns true at once because it is registered, and
					// Other is then initialised.
					if (!ret) {
						mIsLocalAllInited = true;
					}
				}
			} catch (Throwable e) {
				if (mDebug) {
					Log.w(TAG, "initWithLocalConfig, Throwable: " + e.toString());
				}
				ret = false;
			}

			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Throwable e) {
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Throwable e) {
				}
			}

			if (ret) {
				// After an early stop the answer is whether the requested SDK actually got
				// registered, since its init result was not kept.
				return mSDKs.containsKey(initSdkName);
			} else {
				if (mIsLocalAllInited) {
					if (mSDKs.isEmpty() || (!initSdkName.isEmpty() && !isAvailable(initSdkName))) {
						initResult = false;
					} else {
						initResult =  true;
					}
				}
			}


		}

		return initResult;
	}
}
