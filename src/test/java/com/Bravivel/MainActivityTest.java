/*
 * Robolectric tests of MainActivity covering callback relaying, push-intent handoff, the
 * UnityPlayer message bridge, tag-prefixed logging, application facts and free-memory reporting.
 * Each test builds its own activity with setup(), which has already run create, start and resume.
 * Results are read back from ShadowLog, so the message bridge and intent handling are checked
 * through what they log under fixed tags.
 */
package com.Bravivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith( RobolectricTestRunner.class )
public class MainActivityTest
{
	/** Records each event as "<name>.<event>". */
	static class Recorder extends MainActivityCallback
	{
		/**
		 * Prefix that tells the two recorders apart in the shared event list.
		 */
		final String m_Name;
		/**
		 * Shared by both recorders, so the interleaving order across callbacks is visible.
		 */
		final List<String> m_Events;

		Recorder( String ao_Name, List<String> ao_Events )
		{
			m_Name = ao_Name;
			m_Events = ao_Events;
		}

		@Override public void OnStart() { m_Events.add( m_Name + ".Start" ); }
		@Override public void OnRestart() { m_Events.add( m_Name + ".Restart" ); }
		@Override public void OnResume() { m_Events.add( m_Name + ".Resume" ); }
		@Override public void OnPause() { m_Events.add( m_Name + ".Pause" ); }
		@Override public void OnStop() { m_Events.add( m_Name + ".Stop" ); }
		@Override public void OnDestroy() { m_Events.add( m_Name + ".Destroy" ); }
		@Override public void OnActivityResult( int ai_RequestCode, int ai_ResultCode, Intent ao_Data ) { m_Events.add( m_Name + ".Result" + ai_RequestCode + "/" + ai_ResultCode ); }
	}

	/**
	 * ShadowLog keeps accumulating within a test, so a count from this helper includes everything
	 * logged under the tag since the last clear.
	 */
	private static List<String> Messages( String ao_Tag )
	{
		List<String> oMessages = new ArrayList<>();
		for ( ShadowLog.LogItem oItem : ShadowLog.getLogsForTag( ao_Tag ) )
		{
			oMessages.add( oItem.msg );
		}
		return oMessages;
	}

	@Test
	public void lifecycleReachesEveryCallbackInOrder()
	{
		// setup() has already run create, start and resume before any callback exists, so those
		// events are never recorded.
		ActivityController<MainActivity> oController = Robolectric.buildActivity( MainActivity.class ).setup();
		MainActivity oActivity = oController.get();
		List<String> oEvents = new ArrayList<>();
		Recorder oFirst = new Recorder( "A", oEvents );
		Recorder oSecond = new Recorder( "B", oEvents );

		assertTrue( oActivity.RegisterCallback( oFirst ) );
		// A repeated registration returns false and adds nothing: later events show A only once
		// each.
		assertFalse( oActivity.RegisterCallback( oFirst ) );
		assertTrue( oActivity.RegisterCallback( oSecond ) );
		assertTrue( oActivity.IsCallbackRegistered( oSecond ) );

		// Restarting runs Restart, then Start, then Resume.
		oController.pause().stop().restart().resume();
		// Called directly with null data, so the relay must pass null through.
		oActivity.onActivityResult( 7, 1, null );
		// Each event reaches the callbacks in registration order, A before B.
		assertEquals( Arrays.asList( "A.Pause", "B.Pause", "A.Stop", "B.Stop", "A.Restart", "B.Restart", "A.Start", "B.Start",
				"A.Resume", "B.Resume", "A.Result7/1", "B.Result7/1" ), oEvents );

		oEvents.clear();
		assertTrue( oActivity.UnregisterCallback( oSecond ) );
		// Unregistering something that isn't registered returns false.
		assertFalse( oActivity.UnregisterCallback( oSecond ) );
		assertFalse( oActivity.IsCallbackRegistered( oSecond ) );
		// Only A remains, so destroy reaches just it.
		oController.pause().stop().destroy();
		assertEquals( Arrays.asList( "A.Pause", "A.Stop", "A.Destroy" ), oEvents );
	}

	@Test
	public void eachPushIntentIsHandedToSwrveOnce()
	{
		// The launch Intent is handed on once during create.
		ActivityController<MainActivity> oController = Robolectric.buildActivity( MainActivity.class, new Intent( "launch" ) ).setup();
		assertEquals( 1, Messages( "Swrve" ).size() );   // onCreate's; onResume sees the same Intent

		// A new Intent followed by a resume hands on only that Intent, so the count rises from 1
		// to 2.
		oController.newIntent( new Intent( "push" ) );
		oController.pause().resume();
		List<String> oHandedOn = Messages( "Swrve" );
		assertEquals( 2, oHandedOn.size() );
		// The logged text is the Intent's description, which includes its action.
		assertTrue( oHandedOn.get( 1 ).contains( "act=push" ) );
	}

	@Test
	public void sendUnityMessageReachesUnityPlayer()
	{
		MainActivity oActivity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		oActivity.SendUnityMessage( "Shop", "Method", "Param" );
		// The three arguments are joined with spaces.
		assertEquals( Arrays.asList( "Shop Method Param" ), Messages( "UnityPlayer" ) );
	}

	@Test
	public void logsUnderThePrefixedTagUntilDisabled()
	{
		MainActivity oActivity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		// Clears what setup logged, so the count below covers only these calls.
		ShadowLog.clear();

		// The tag "Net" is logged as "MainActivity:Net" at verbose level.
		oActivity.Log( "Net", "verbose" );
		// An already prefixed tag is used as given, so all three calls land under one tag.
		oActivity.LogWarning( "MainActivity:Net", "warning" );
		oActivity.LogError( "Net", "error" );
		List<ShadowLog.LogItem> oLogs = ShadowLog.getLogsForTag( "MainActivity:Net" );
		assertEquals( 3, oLogs.size() );
		assertEquals( Log.VERBOSE, oLogs.get( 0 ).type );
		assertEquals( Log.WARN, oLogs.get( 1 ).type );
		assertEquals( Log.ERROR, oLogs.get( 2 ).type );

		// After disabling, none of the three levels logs, so the count stays at 3.
		oActivity.EnableLogging( false );
		oActivity.Log( "Net", "verbose" );
		oActivity.LogWarning( "Net", "warning" );
		oActivity.LogError( "Net", "error" );
		assertEquals( 3, ShadowLog.getLogsForTag( "MainActivity:Net" ).size() );
	}

	@Test
	public void givesTheApplicationFacts()
	{
		MainActivity oActivity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		assertEquals( "Bravivel", oActivity.GetApplicationTitle() );
		assertEquals( "com.Bravivel", oActivity.GetApplicationPackageName() );
		assertEquals( R.string.app_name, oActivity.GetResourceID( "app_name", "string" ) );
		// An unknown resource name gives 0.
		assertEquals( 0, oActivity.GetResourceID( "no_such_name", "string" ) );
	}

	@Test
	public void freeMemoryComesFromTheActivityManager()
	{
		ActivityController<MainActivity> oController = Robolectric.buildActivity( MainActivity.class ).setup();
		ActivityManager.MemoryInfo oInfo = new ActivityManager.MemoryInfo();
		oInfo.availMem = 123456789L;
		// The shadowed ActivityManager reports this availMem.
		shadowOf( (ActivityManager)oController.get().getSystemService( Context.ACTIVITY_SERVICE ) ).setMemoryInfo( oInfo );

		assertEquals( 123456789, MainActivity.HWUtils_getFreeMemory( false ) );
		// With false the value is returned but not logged; with true it is also logged.
		assertFalse( Messages( "MainActivity" ).contains( "Free memory: 123456789" ) );
		assertEquals( 123456789, MainActivity.HWUtils_getFreeMemory( true ) );
		assertTrue( Messages( "MainActivity" ).contains( "Free memory: 123456789" ) );
		// 3 << 30 is 3221225472, which is above Integer.MAX_VALUE (2147483647), so the int result
		// is clamped to that.
		oInfo.availMem = 3L << 30;
		assertEquals( Integer.MAX_VALUE, MainActivity.HWUtils_getFreeMemory( false ) );

		oController.pause().stop().destroy();
		// With the activity destroyed, free memory reads as 0.
		assertEquals( 0, MainActivity.HWUtils_getFreeMemory( true ) );
	}
}
