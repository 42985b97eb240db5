// Stand-in for Unity's UnityPlayerActivity, which comes with the game: a plain Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
