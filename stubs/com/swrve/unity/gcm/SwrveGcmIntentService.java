// Stand-in for Swrve's push service, which comes with the game: an intent handed on is logged
// under the tag Swrve.
package com.swrve.unity.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SwrveGcmIntentService
{
	public static void processIntent( Context ao_Context, Intent ao_Intent )
	{
		Log.i( "Swrve", "processIntent " + ao_Intent );
	}
}
