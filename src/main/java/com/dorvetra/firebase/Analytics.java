/*
 * Holds one shared FirebaseAnalytics handle for the app. GetInstance creates the singleton on its
 * first call. Init must run before LogEvent_SelectContent or SetUserProperty, because both call
 * through mFirebaseAnalytics, which stays null until then.
 */
package com.dorvetra.firebase;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {
	String log_tag = "Firebase_Analytics";
	private static Analytics instance;
	
	public FirebaseAnalytics mFirebaseAnalytics;
	
	public static Analytics GetInstance()
	{
		if(null == instance) 
		{
			instance = new Analytics();
        }
        return instance;
	}
	
	public void Init(Context mContext)
	{
		Log.d(log_tag, "Init");
		
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
	}
	
	public void LogEvent_SelectContent(String item_id, String item_name, String content_type)
	{
		Log.d(log_tag, "LogEvent_SelectContent");
	
		Bundle bundle = new Bundle();
		// The three strings go under the library's standard item-id, item-name and content-type
		// keys, which SELECT_CONTENT reports use.
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item_id);
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type);
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,
				bundle);
	}
	
	

	public void SetUserProperty(String name, String value){
		mFirebaseAnalytics.setUserProperty(name,value);
	}

}
