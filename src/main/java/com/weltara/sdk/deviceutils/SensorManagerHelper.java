/*
 * Detects shakes from the accelerometer. Through InstallEasyShowLog, a shake opens a dialog
 * showing a log file. An instance built with a context registers itself as the sensor listener at
 * game-rate delay. Each accepted reading updates the last-sample fields and a shake counter, which
 * decide when the OnShakeListener is called. The getInstance singleton has no context and no
 * listener. InstallEasyShowLog builds its own context-bound instance on the UI thread and keeps it
 * in the static sensorHelper.
 */
package com.weltara.sdk.deviceutils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.weltara.sdk.tools.ActivityUtil;

/**
 * 检测到手机摇一摇功能帮助类
 *
 */
public class SensorManagerHelper implements SensorEventListener {

	// 速度阈值，当摇晃速度达到这值后产生作用
	private static final int SPEED_THRESHOLD = 5000;
	// 两次检测的时间间隔
	private static final int UPDATE_INTERVAL_TIME = 50;
	// 传感器管理器
	private SensorManager sensorManager;
	// 传感器
	private Sensor sensor;

	// 重力感应监听器
	private OnShakeListener onShakeListener;

	// 上下文
	private Context context;

	// 手机上一个位置时重力感应坐标
	private float lastX;
	private float lastY;
	private float lastZ;

	// 上次检测时间
	private long lastUpdateTime;
	/**
	 * Time of the last shake callback, used as a 500 ms cooldown. It starts at 0, so the first
	 * shake is not held back.
	 */
	private long lastShakeUpdateTime;
	private int iShakeCount = 0;
	/***************************************下面是实现为全局单例调用******************************************/
	private static SensorManagerHelper mInstance = new SensorManagerHelper();

	private SensorManagerHelper() {}

	public static SensorManagerHelper getInstance() {
		return mInstance;
	}
	/***************************************实现结束******************************************/

	private static SensorManagerHelper sensorHelper = null;
	/**
	 * Runs once per process once detection has started, guarded by the static sensorHelper. The
	 * helper is built on the UI thread with the current activity, and a shake opens a dialog
	 * reading the file at sLogPath.
	 */
	public void InstallEasyShowLog(final String sLogPath)
	{
		if (null != sensorHelper)
		{
			return;
		}
		try {
			ActivityUtil.runTaskOnUIThread(new Runnable() {
				@Override
				public void run() {
					try {
						sensorHelper = new SensorManagerHelper(ActivityUtil.getInstance().getCurrentActivity());
						if (sensorHelper.sensorManager == null) {
							// Not started, e.g. without a current activity: a later call tries again.
							sensorHelper = null;
							return;
						}
						sensorHelper.setOnShakeListener(new OnShakeListener() {
							@Override
							public void onShake() {
								try {
									new DroidDialog.Builder(ActivityUtil.getInstance().getCurrentActivity()).
											readFile(sLogPath).cancelable(false, false).show();
								} catch (Throwable e) {
									Log.e("SensorManagerHelper", "InstallEasyShowLog, onShake Throwable: " + e.toString());
								}
							}
						});
					} catch (Throwable e) {
						Log.e("SensorManagerHelper", "InstallEasyShowLog, run Throwable: " + e.toString());
					}
				}
			});
		} catch (Throwable e) {
			Log.e("SensorManagerHelper", "InstallEasyShowLog, Throwable: " + e.toString());
		}

	}


	public SensorManagerHelper(Context context) {
		this.context = context;
		start();
	}

	/**
	 * 开始
	 */
	public void start() {
		// 获得传感器管理器
		try {
			sensorManager = (SensorManager) context
					.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager != null) {
				// 获得重力传感器
				sensor = sensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			}

			// 注册
			if (sensor != null) {
				// Registration happens only when both a sensor manager and an accelerometer exist.
				// Otherwise the instance never receives readings.
				sensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_GAME);
			}
		}catch (Throwable e) {
			Log.e("SensorManagerHelper", "start, Throwable: " + e.toString());
		}

	}

	/**
	 * 停止检测
	 */
	public void stop() {
		try {
			// If start found no sensor manager, this throws and the error is only logged.
			sensorManager.unregisterListener(this);
		}catch (Throwable e) {
			Log.e("SensorManagerHelper", "stop, Throwable: " + e.toString());
		}
	}

	/**
	 * 设置重力感应监听器
	 * 
	 * @param listener
	 */
	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// 现在检测时间
		long currentUpdateTime = System.currentTimeMillis();
		// 两次检测的时间间隔
		long timeInterval = currentUpdateTime - lastUpdateTime;

		// 判断是否达到了检测时间间隔
		if (timeInterval < UPDATE_INTERVAL_TIME)
			return;
		// 现在的时间变成last时间
		lastUpdateTime = currentUpdateTime;

		// 获得x,y,z坐标
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// 获得x,y,z的变化值
		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;

		// 将现在的坐标变成last坐标
		lastX = x;
		lastY = y;
		lastZ = z;

		// Speed is the change in acceleration divided by the elapsed milliseconds, times 10000.
		// Example: a change of 30 over 60 ms gives 30 / 60 * 10000 = 5000, which reaches the
		// threshold. A change of 2 over 50 ms gives 400, which lowers the count.
		double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ
				* deltaZ)
				/ timeInterval * 10000;

		// 速度达到阈值时计数加一,低于500时计数减一
		if( speed>=SPEED_THRESHOLD )
			iShakeCount++;
		if(speed<500)
			iShakeCount--;
		if(iShakeCount<=0)
			iShakeCount=0;
		// 累计5次摇晃且距上次触发至少500ms时回调
		if(iShakeCount>=5 && currentUpdateTime-lastShakeUpdateTime>=500)
		{
			// The count then resets and the cooldown starts. For the next 500 ms the check below
			// clears the count on every sample, so no new shake can build up.
			onShakeListener.onShake();
			iShakeCount=0;
			lastShakeUpdateTime=currentUpdateTime;
		}
		// 距上次触发不足500ms时清零
		if(currentUpdateTime-lastShakeUpdateTime<500)
			iShakeCount=0;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public interface OnShakeListener {
		void onShake();
	}

}
