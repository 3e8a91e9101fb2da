// Stand-in for the Unity player's UnityPlayerNativeActivity: a plain Activity.
// It compiles with the plug-in but stays out of its jar; a game's Unity player brings the real one.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity
{
}
