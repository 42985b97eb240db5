package com.Bravivel;

import android.content.Intent;

/**
 * Lifecycle events that MainActivity relays to its registered callbacks. Each does nothing by
 * default, so a callback overrides only what it needs.
 */
public abstract class MainActivityCallback
{
	public void OnStart() {}
	public void OnRestart() {}
	public void OnResume() {}
	public void OnPause() {}
	public void OnStop() {}
	public void OnDestroy() {}
	/**
	 * Every callback gets the activity's arguments unchanged, so it checks the request code
	 * itself; data may be null.
	 */
	public void OnActivityResult( int ai_RequestCode, int ai_ResultCode, Intent ao_Data ) {}
}
