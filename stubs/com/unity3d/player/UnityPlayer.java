// Stand-in for the Unity engine's UnityPlayer, which is not to be had outside Unity: it holds the
// current activity and keeps, in order, every message that the Java side sends to the game's objects.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Each message sent, as { object, method, text }, oldest first. */
	public static final List<String[]> messages = new ArrayList<String[]>();

	public static void UnitySendMessage(String objectName, String method, String text) {
		messages.add(new String[] { objectName, method, text });
	}
}
