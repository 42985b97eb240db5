/*
 * Unity activity that keeps a static reference to the live instance, forwards each lifecycle event
 * and activity result to registered callbacks, and passes launch and new intents to Swrve push
 * handling at most once per intent object. In onCreate it looks up UnityPlayer.UnitySendMessage by
 * reflection so SendUnityMessage can message Unity game objects. The logging helpers tag messages
 * and can be switched off as a group. Static callers such as HWUtils_getFreeMemory rely on
 * onCreate having set the instance and fall back to a default once onDestroy clears it.
 */
package com.Bravivel;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.swrve.unity.gcm.SwrveGcmIntentService;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MainActivity extends UnityPlayerActivity {
	static final String LOGNAME = "MainActivity";

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null before creation and after
	 * destruction.
	 */
	private static MainActivity mso_Instance = null;
	public static MainActivity GetInstance()
	{
		return mso_Instance;
	}

	@Override
	protected void onNewIntent(Intent ao_Intent)
	{
		super.onNewIntent(ao_Intent);
		// Processing comes before setIntent so that the later onResume call passes this same
		// object, which processIntent then skips.
		processIntent(getApplicationContext(), ao_Intent);
		setIntent(ao_Intent);
	}

	private boolean m_EnableLog = true;
	public void EnableLogging(boolean ab_Flag) { m_EnableLog = ab_Flag; }
	public boolean IsLoggingEnabled() { return m_EnableLog; }

	private Method m_UnitySendMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mso_Instance = this;

		try {
			Class<?> oUnityClass = Class.forName("com.unity3d.player.UnityPlayer");
			// Stays null if the lookup fails, and SendUnityMessage then does nothing.
			m_UnitySendMessage = oUnityClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
		} catch (ClassNotFoundException e) {
			LogError(LOGNAME, "Could not find the unity player class");
		} catch (Exception e) {
			LogError(LOGNAME, "Unknown exception: " + e.getMessage());
		}
		// onResume runs after this with the same intent object, so Swrve sees the launch intent
		// only once.
		processIntent(getApplicationContext(), getIntent());
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Callbacks run after super when starting or resuming, but before super when pausing,
		// stopping or being destroyed.
		for(int iCmpt = 0; iCmpt < m_CallbackList.size(); ++iCmpt) {
			m_CallbackList.get(iCmpt).OnStart();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		for(int iCmpt = 0; iCmpt < m_CallbackList.size(); ++iCmpt) {
			m_CallbackList.get(iCmpt).OnRestart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		for(int iCmpt = 0; iCmpt < m_CallbackList.size(); ++iCmpt) {
			m_CallbackList.get(iCmpt).OnResume();
		}
		processIntent(getApplicationContext(), getIntent());
	}

	@Override
	protected void onPause() {
		for(int iCmpt = 0; iCmpt < m_CallbackList.size(); ++iCmpt) {
			m_CallbackList.get(iCmpt).OnPause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		for(int iCmpt = 0; iCmpt < m_CallbackList.size(); ++iCmpt) {
			m_CallbackList.get(iCmpt).OnStop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		for(int iCmpt = 0; iCmpt < m_CallbackList.size(); ++iCmpt) {
			m_CallbackList.get(iCmpt).OnDestroy();
		}

		// The list is null from here on, so no registration or callback dispatch may follow on
		// this instance.
		m_CallbackList.clear();
		m_CallbackList = null;
		mso_Instance = null;

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int ai_RequestCode, int ai_ResultCode, Intent ao_Data) {
		for(int iCmpt = 0; iCmpt < m_CallbackList.size(); ++iCmpt) {
			m_CallbackList.get(iCmpt).OnActivityResult(ai_RequestCode, ai_ResultCode, ao_Data);
		}
		super.onActivityResult(ai_RequestCode, ai_ResultCode, ao_Data);
	}

	// Hands each intent to Swrve only once, even if it is seen again
	private static Intent mo_LastIntent;
	public static void processIntent(Context ao_Context, Intent ao_Intent) {
		// Compares by reference, not equals: a different Intent with the same content is processed
		// again. The field is static, so it keeps its value when the activity is recreated.
		if (mo_LastIntent != ao_Intent) {
			SwrveGcmIntentService.processIntent(ao_Context, ao_Intent);
			mo_LastIntent = ao_Intent;
		}
	}

	public void SendUnityMessage(String ao_GameObject, String ao_Message, String ao_Param)
	{
		if (m_UnitySendMessage != null)
		{
			try {
				// Invoked with a null target as a static method. An exception thrown inside Unity
				// arrives as InvocationTargetException and is only logged.
				m_UnitySendMessage.invoke(null, ao_GameObject, ao_Message, ao_Param);
			} catch (IllegalArgumentException e) {
				LogError(LOGNAME, "UnitySendMessage: IllegalArgumentException: " + e.getMessage());
			} catch (IllegalAccessException e) {
				LogError(LOGNAME, "UnitySendMessage: IllegalAccessException: " + e.getMessage());
			} catch (InvocationTargetException e) {
				LogError(LOGNAME, "UnitySendMessage: InvocationTargetException: " + e.getMessage());
			}
		}
	}

	public void Log(String ao_LoggerName, String ao_Message) {
		if (m_EnableLog) {
			// A tag that already starts with LOGNAME is used as is; any other is prefixed, so
			// "Ads" becomes "MainActivity:Ads".
			if (ao_LoggerName.startsWith(LOGNAME))
				Log.v(ao_LoggerName, ao_Message);
			else
				Log.v(LOGNAME + ":" + ao_LoggerName, ao_Message);
		}
	}

	public void LogWarning(String ao_LoggerName, String ao_Message) {
		if (m_EnableLog) {
			if (ao_LoggerName.startsWith(LOGNAME))
				Log.w(ao_LoggerName, ao_Message);
			else
				Log.w(LOGNAME + ":" + ao_LoggerName, ao_Message);
		}
	}

	public void LogError(String ao_LoggerName, String ao_Message) {
		if (m_EnableLog) {
			if (ao_LoggerName.startsWith(LOGNAME))
				Log.e(ao_LoggerName, ao_Message);
			else
				Log.e(LOGNAME + ":" + ao_LoggerName, ao_Message);
		}
	}

	private ArrayList<MainActivityCallback> m_CallbackList = new ArrayList<MainActivityCallback>();

	public boolean RegisterCallback(MainActivityCallback ao_Callback) {
		// Duplicates are refused using equals, so each callback is notified once per event.
		if(m_CallbackList.contains(ao_Callback))
			return false;
		m_CallbackList.add(ao_Callback);
		return true;
	}
	public boolean UnregisterCallback(MainActivityCallback ao_Callback) {
		if(!m_CallbackList.contains(ao_Callback))
			return false;
		m_CallbackList.remove(ao_Callback);
		return true;
	}
	public boolean IsCallbackRegistered(MainActivityCallback ao_Callback) {
		return m_CallbackList.contains(ao_Callback);
	}

	public String GetApplicationTitle() {
		return getString(getApplicationInfo().labelRes);
	}
	public String GetApplicationPackageName() { return getPackageName(); }

	public int GetResourceID(String ao_ResourceName, String ao_Type) {
		// Android returns 0 when no resource of that name and type exists in this package.
		return getResources().getIdentifier(ao_ResourceName, ao_Type, getPackageName());
	}

	public static int HWUtils_getFreeMemory(boolean ab_Log)
	{
		int li_FreeMemory = 0;

		if(mso_Instance != null) {
			ActivityManager.MemoryInfo oMI = new ActivityManager.MemoryInfo();
			ActivityManager oActivityMgr = (ActivityManager) mso_Instance.getSystemService(ACTIVITY_SERVICE);
			oActivityMgr.getMemoryInfo(oMI);
			// availMem is a long byte count and is clamped to fit an int, so 3221225472 bytes is
			// reported as 2147483647. Without an instance the method returns 0.
			li_FreeMemory = (int) Math.min(oMI.availMem, Integer.MAX_VALUE);
			if (ab_Log) mso_Instance.Log(LOGNAME, "Free memory: " + li_FreeMemory);
		}
		return li_FreeMemory;
	}
}
