// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt): it holds the activity
// that Unity would set and shows each message sent to a game object in Android's log, tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
