// Stand-in for Google's analytics service (FirebaseAnalytics), which is not on Maven Central: it
// sends nothing anywhere, and logs each event with its parameters, and each user property, under
// the tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public final class FirebaseAnalytics {
	static final String TAG = "FirebaseAnalytics";
	private static FirebaseAnalytics instance;

	public static final class Param {
		public static final String ITEM_ID = "item_id";
		public static final String ITEM_NAME = "item_name";
		public static final String CONTENT_TYPE = "content_type";
	}

	public static final class Event {
		public static final String SELECT_CONTENT = "select_content";
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	/**
	 * A null params throws NullPointerException here, while Firebase accepts null.
	 */
	public void logEvent(String name, Bundle params) {
		TreeMap<String, Object> values = new TreeMap<String, Object>();
		for (String key : params.keySet()) {
			values.put(key, params.get(key));
		}
		Log.i(TAG, "event " + name + " " + values);
	}

	public void setUserProperty(String name, String value) {
		Log.i(TAG, "user property " + name + "=" + value);
	}
}
