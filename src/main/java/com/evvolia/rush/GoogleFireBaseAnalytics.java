/*
 * Wraps Firebase Analytics so callers can set user properties and log select-content events. Init
 * must run first, because the other two methods use the instance it stores and would throw a
 * NullPointerException before it.
 */
package com.evvolia.rush;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class GoogleFireBaseAnalytics{
        /**
         * Null until Init assigns it.
         */
        public FirebaseAnalytics mFirebaseAnalytics;

        public void Init(Context context)
        {
            Log.d("Firebase", "Init");
            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);



        }
        public void SetUserProperty(String name,String Data)
        {
            mFirebaseAnalytics.setUserProperty(name, Data);
        }
        public void LogEvent_SelectContent(String item_id,String item_name,String content_type)
        {
        Log.d("Firebase", "LogEvent_SelectContent");
            // Uses Firebase's standard parameter keys so the SELECT_CONTENT event carries the item
            // id, name and content type.
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item_id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,item_name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
}
