package com.Bravivel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the game's native side. Starts MainActivity, binds the store stand-in with the
 * catalog of -Dstore= (example/store.json) and makes the calls of -Dcalls= (example/calls.txt),
 * one a line: "<binding or MainActivity method> <arguments>". Run with
 * mvn -q test -Dtest=UnityHostExample
 */
@RunWith( RobolectricTestRunner.class )
public class UnityHostExample
{
	/**
	 * Returns the first method with that name, or null. With overloads, the one found depends on
	 * the array's order.
	 */
	private static Method Find( Method[] ao_Methods, String ao_Name )
	{
		for ( Method oMethod : ao_Methods )
		{
			if ( oMethod.getName().equals( ao_Name ) )
			{
				return oMethod;
			}
		}
		return null;
	}

	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		MainActivity oActivity = Robolectric.buildActivity( MainActivity.class ).setup().get();

		Application oApplication = RuntimeEnvironment.getApplication();
		JSONObject oCatalog = new JSONObject( Files.readString( Paths.get( System.getProperty( "store", "example/store.json" ) ) ) );
		PlayStoreStandIn oStore = new PlayStoreStandIn( oApplication, oCatalog );
		Intent oBind = new Intent( "com.android.vending.billing.InAppBillingService.BIND" ).setPackage( "com.android.vending" );
		shadowOf( oApplication ).setComponentNameAndServiceForBindServiceForIntent( oBind, new ComponentName( "com.android.vending", "InAppBillingService" ), oStore );

		for ( String oLine : Files.readAllLines( Paths.get( System.getProperty( "calls", "example/calls.txt" ) ) ) )
		{
			String[] oWords = oLine.trim().split( " ", 2 );
			if ( oWords[0].isEmpty() )
			{
				continue;
			}

			// A binding of the purchases manager, as JNI calls it, or else a public call of the activity
			Object oTarget = PurchasesManager.GetInstance();
			// A binding is named without its SarbaPurchaseManager_ prefix and may be private,
			// hence setAccessible below.
			Method oMethod = Find( PurchasesManager.class.getDeclaredMethods(), "SarbaPurchaseManager_" + oWords[0] );
			if ( oMethod == null )
			{
				oTarget = oActivity;
				// Only public methods are found here. An unknown name leaves null and throws at
				// getParameterTypes.
				oMethod = Find( MainActivity.class.getMethods(), oWords[0] );
			}

			Class<?>[] oTypes = oMethod.getParameterTypes();
			// The split limit keeps spaces in the last argument: "<name> a b c" with two
			// parameters gives "a" and "b c". A method with parameters but a line without
			// arguments throws.
			String[] oTexts = ( oTypes.length == 0 ) ? new String[0] : oWords[1].split( " ", oTypes.length );
			Object[] oArgs = new Object[oTypes.length];
			for ( int iCmpt = 0; iCmpt < oTypes.length; iCmpt++ )
			{
				// Any other parameter type gets the raw text, so invoke throws unless it accepts a
				// String.
				oArgs[iCmpt] = ( oTypes[iCmpt] == int.class ) ? (Object)Integer.valueOf( oTexts[iCmpt] )
						: ( oTypes[iCmpt] == boolean.class ) ? (Object)Boolean.valueOf( oTexts[iCmpt] ) : oTexts[iCmpt];
			}

			oMethod.setAccessible( true );
			Object oResult = oMethod.invoke( oTarget, oArgs );
			String oArgsText = Arrays.toString( oArgs );
			System.out.println( oWords[0] + "(" + oArgsText.substring( 1, oArgsText.length() - 1 ) + ") -> " + oResult );
			// Runs the main thread's posted work before looking for a started purchase screen.
			shadowOf( Looper.getMainLooper() ).idle();

			// The store's purchase screen, when the call opened it, answers, and Android hands the
			// answer to the activity.
			Intent oBuyIntent = shadowOf( oApplication ).getNextStartedActivity();
			if ( oBuyIntent != null )
			{
				Instrumentation.ActivityResult oAnswer = oStore.AnswerPurchaseScreen( oBuyIntent );
				oActivity.onActivityResult( shadowOf( oActivity ).getLastIntentSenderRequest().requestCode, oAnswer.getResultCode(), oAnswer.getResultData() );
				shadowOf( Looper.getMainLooper() ).idle();
			}
		}
	}
}
