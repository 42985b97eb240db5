// Stand-in for Unity's UnityPlayer, which comes with the game: a message to the game is logged
// under the tag UnityPlayer as "<gameObject> <method> <parameter>".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static void UnitySendMessage( String ao_GameObject, String ao_Method, String ao_Parameter )
	{
		Log.i( "UnityPlayer", ao_GameObject + " " + ao_Method + " " + ao_Parameter );
	}
}
