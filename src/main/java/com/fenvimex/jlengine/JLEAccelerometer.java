/*
 * Bridges the accelerometer to native code through one static instance. The lifecycle calls and
 * startListening/stopListening take s_cSyncLock and queue an AccelerometerTask on the activity's
 * UI thread. There, resume, pause, enable and disable keep m_bResumed and m_bEnabled consistent
 * and register or unregister the instance as listener. onSensorChanged sends readings scaled to
 * units of g to receiveAccelerationValues, only while m_bActive, and throttles them when the
 * sensor refused the requested rate. onCreate must succeed first, because every other entry point
 * does nothing while s_cInstance is null.
 */
package com.fenvimex.jlengine;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 加速度センサ系の呼び出しを一括で扱うクラスです。
 */
public class JLEAccelerometer implements SensorEventListener {

	private static final int TASK_TYPE_RESUME = 0;
	private static final int TASK_TYPE_PAUSE = 1;
	private static final int TASK_TYPE_ENABLE = 2;
	private static final int TASK_TYPE_DISABLE = 3;
	
	/**
	 * Carries the task type and the interval; only ENABLE uses the interval, and the other callers
	 * pass -1.
	 */
	private static final class AccelerometerTask implements Runnable {
		
		final int m_nTaskType;
		final int m_nUpdateInterval;

		public AccelerometerTask(int nTaskType, int nUpdateInterval) {
			m_nTaskType = nTaskType;
			m_nUpdateInterval = nUpdateInterval;
		}
		
		public void run() {
			switch (m_nTaskType) {
			case TASK_TYPE_RESUME:
				resumeTask();
				break;
			case TASK_TYPE_PAUSE:
				pauseTask();
				break;
			case TASK_TYPE_ENABLE:
				enableTask(m_nUpdateInterval);
				break;
			case TASK_TYPE_DISABLE:
				disableTask();
				break;
			}
		}
		
	}
	
	private static final Object s_cSyncLock = new Object();
	private static JLEAccelerometer s_cInstance = null;
	private Activity m_cActivity;
	private SensorManager m_cSensorManager;
	private boolean m_bActive;
	private boolean m_bResumed;
	private boolean m_bEnabled;
	private int m_nUpdateInterval;
	private boolean m_bEmulateUpdateInterval;
	private long m_lLastSensorChangedTime;
	
	/**
	 * Returns false without an activity or a sensor manager. The MAX_VALUE defaults are harmless
	 * because throttling stays off until registerListener falls back to another rate.
	 */
	private boolean initialize(Activity cActivity) {
		boolean bResult = false;
		if (cActivity != null) {
			m_cActivity = cActivity;
			try {
				m_cSensorManager = (SensorManager) m_cActivity.getSystemService(Context.SENSOR_SERVICE);
			} catch (Throwable ex) {}
			
			if (m_cSensorManager == null) {
				DebugTrace.Error("failed to get accelerometer sensor service");
			} else {
				m_bActive = false;
				m_bResumed = false;
				m_bEnabled = false;
				m_nUpdateInterval = Integer.MAX_VALUE;
				m_bEmulateUpdateInterval = false;
				m_lLastSensorChangedTime = Long.MAX_VALUE;
				bResult = true;
			}
		}
		return bResult;
	}
	
	/**
	 * アクティビティ生成
	 * @param cActivity アクティビティ
	 */
	public static void onCreate(Activity cActivity) {
		synchronized (s_cSyncLock) {
			JLEAccelerometer cAccelerometer = new JLEAccelerometer();
			// On failure, the previous s_cInstance, if any, is kept.
			if (cAccelerometer.initialize(cActivity)) {
				s_cInstance = cAccelerometer;
			}
		}
	}
	
	/**
	 * アクティビティ破棄
	 */
	public static void onDestroy() {
		synchronized (s_cSyncLock) {
			s_cInstance = null;
		}
	}

	/**
	 * サスペンド解除時に呼び出される
	 */
	public static void onResume() {
		synchronized (s_cSyncLock) {
			if (s_cInstance != null) {
				s_cInstance.m_bActive = true;
			}
			// runOnUiThread runs the task at once on the UI thread and posts it from any other
			// thread. If s_cInstance is gone when the task runs, the exception is caught and
			// logged.
			startAccelerometerTask(TASK_TYPE_RESUME, -1, "failed to resume accelerometer");
		}
	}

	/**
	 * サスペンド時に呼び出される
	 */
	public static void onPause() {
		synchronized (s_cSyncLock) {
			startAccelerometerTask(TASK_TYPE_PAUSE, -1, "failed to pause accelerometer");
			if (s_cInstance != null) {
				s_cInstance.m_bActive = false;
			}
		}
	}
	/**
	 * 加速度センサが使用されているかどうかを返す
	 * @return 使用されていればtrue, 使用されていなければfalse
	 */
	public static boolean isEnabled() {
		boolean bResult = false;
		try {
			bResult = s_cInstance.m_bEnabled;
		} catch (Throwable ex) {}
		return bResult;
	}
	
	private static void startAccelerometerTask(int nTaskType, int nRate, String strErrorMessage) {
		if (s_cInstance != null) {
			try {
				s_cInstance.m_cActivity.runOnUiThread(new AccelerometerTask(nTaskType, nRate));
			} catch (Throwable ex) {
				DebugTrace.Error(strErrorMessage);
			}
		}
	}
	
	private static void resumeTask() {
		try {
			s_cInstance.m_bResumed = true;
			if (s_cInstance.m_bEnabled) {
				registerListener(s_cInstance.m_nUpdateInterval);
			}
		} catch (Throwable ex) {
			DebugTrace.Error("failed to resume accelerometer");
		}
	}
	
	private static void pauseTask() {
		try {
			if (s_cInstance.m_bEnabled) {
				// m_bEnabled stays set, so resumeTask re-registers with the stored interval.
				unregisterListener();
			}
			s_cInstance.m_bResumed = false;
		} catch (Throwable ex) {
			DebugTrace.Error("failed to pause accelerometer");
		}
	}
	
	private static void enableTask(int nRate) {
		try {
			// While paused, the flag and rate are recorded. resumeTask registers the listener later.
			if (s_cInstance.m_bResumed) {
				if (s_cInstance.m_bEnabled) {
					// Unregistering first lets a second enable while resumed switch to the new
					// rate.
					unregisterListener();
					s_cInstance.m_bEnabled = false;
				}
				registerListener(nRate);
			} else {
				s_cInstance.m_nUpdateInterval = nRate;
			}
			s_cInstance.m_bEnabled = true;
		} catch (Throwable ex) {
			DebugTrace.Error("failed to enable accelerometer");
		}
	}
	
	private static void disableTask() {
		try {
			if (s_cInstance.m_bEnabled) {
				// While paused the listener is already off, so only the flag changes.
				if (s_cInstance.m_bResumed) {
					unregisterListener();
				}
				s_cInstance.m_bEnabled = false;
			}
		} catch (Throwable ex) {
			DebugTrace.Error("failed to disable accelerometer");
		}
	}
	
	private static void registerListener(int nRate) {
		// The requested value is tried first, then SENSOR_DELAY_GAME, UI, NORMAL and FASTEST,
		// stopping at the first one accepted. If none is accepted, no field changes.
		final int[] anRates = {nRate, SensorManager.SENSOR_DELAY_GAME, SensorManager.SENSOR_DELAY_UI, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_FASTEST,};
		final SensorManager cSensorManager = s_cInstance.m_cSensorManager;
		final Sensor cSensor = cSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		int nRateUsed = -1;
		for (int i = 0; anRates.length > i; ++i) {
			if (cSensorManager.registerListener(s_cInstance, cSensor, anRates[i])) {
				nRateUsed = anRates[i];
				break;
			}
		}
		if (-1 != nRateUsed) {
			// The requested rate is stored even when a fallback was used. Throttling is turned on,
			// and the start time is set to now so the next event passes.
			s_cInstance.m_nUpdateInterval = nRate;
			if (nRate != nRateUsed) {
				s_cInstance.m_lLastSensorChangedTime = System.currentTimeMillis();
				s_cInstance.m_bEmulateUpdateInterval = true;
			}
		}
	}
	
	private static void unregisterListener() {
		s_cInstance.m_cSensorManager.unregisterListener(s_cInstance);
	}

	/**
	 * 加速度センサを使用する
	 * @param nMicroSecondUpdateInterval 加速度センサの更新間隔(マイクロ秒間隔)
	 */
    public static void startListening(int nMicroSecondUpdateInterval) {
		synchronized (s_cSyncLock) {
			startAccelerometerTask(TASK_TYPE_ENABLE, nMicroSecondUpdateInterval, "failed to start accelerometer listener");		
		}
    }

	/**
	 * 加速度センサを停止する
	 */
    public static void stopListening() {
		synchronized (s_cSyncLock) {
			startAccelerometerTask(TASK_TYPE_DISABLE, -1, "failed to stop accelerometer listener");
		}
    }
	
	@Override
	public void onAccuracyChanged(Sensor cSensor, int nAccuracy) {
	}
	
	@Override
	public void onSensorChanged(SensorEvent cEvent) {
		if (m_bActive) {
			if (m_bEmulateUpdateInterval) {
				long lCurrentTime = System.currentTimeMillis();
				if (lCurrentTime < m_lLastSensorChangedTime) {
					return;
				} else {
					// Microseconds become milliseconds. For example, with an interval of 20000 and
					// an event at 1000 ms, the next event is allowed at 1020 ms, and one at 1010
					// ms is dropped.
					m_lLastSensorChangedTime = (m_nUpdateInterval / 1000) + lCurrentTime;
				}
			}
			final float[] afValues = cEvent.values;
			if (afValues != null && 3 <= afValues.length) {
				try {
					// Dividing by -GRAVITY_EARTH turns a z reading of +9.81 on a device lying flat
					// face up into -1.0.
					receiveAccelerationValues(afValues[0] / -SensorManager.GRAVITY_EARTH, afValues[1] / -SensorManager.GRAVITY_EARTH, afValues[2] / -SensorManager.GRAVITY_EARTH);
				} catch (Throwable ex) {
				}
			}
		}
	}

	public static native void receiveAccelerationValues(float fX, float fY, float fZ);
}
