package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the engine's player class: the engine is not rebuilt here. It holds the Activity
 * the bridges work in and prints each message they send to the engine's scripts as one line,
 * "object.method: message".
 */
public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String object, String method, String message) {
		System.out.println(object + "." + method + ": " + message);
	}
}
