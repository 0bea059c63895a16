/*
 * Bridges Android runtime permission checks to a Unity scene, keeping all state in one lazily
 * created singleton. PermissionListInit names the receiving Unity object and fixes the permission
 * list, and SetUnityActivity supplies the activity and its application context. Both must run
 * before RequestPermissions and the check methods, which read those fields. The host activity must
 * forward its onRequestPermissionsResult here, and the outcome goes back to the named object
 * through UnitySendMessage.
 */
package com.dorvetra.permission;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public class PermissionCheck {
	String log_tag = "permission_check";
	private static PermissionCheck instance;
	/**
	 * Tags the request in RequestPermissions so that onRequestPermissionsResult answers only this
	 * request; any other code falls to the default branch and sends nothing.
	 */
	private static final int PERMISSIONS_REQUEST_CODE = 1;
	
	String mUnityObjectName;
	private String[] permissionList;
	Context mUnityContext;
	Activity mUnityActivity;

	public static PermissionCheck GetInstance()
	{
		if(null == instance) 
		{
			instance = new PermissionCheck();
        }
        return instance;
	}
	
	public void PermissionListInit(String objectName) {
		
		mUnityObjectName = objectName;

		LogD(log_tag, "PermissionListInit : " + mUnityObjectName);

		// With one entry, PermissionMaxCount returns 1 and CheckPermissionCount returns 0 or 1.
		permissionList = new String[] {
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
	}
	
	public void SetUnityActivity(Activity activity) {
		
		mUnityActivity = activity;
		
		// Later permission checks and the settings launch use this application context; passing a
		// null activity fails here.
		mUnityContext = mUnityActivity.getApplicationContext();
	}
	
	public void RequestPermissions() {

		LogD(log_tag, "RequestPermissions");

	    ActivityCompat.requestPermissions(mUnityActivity, permissionList, PERMISSIONS_REQUEST_CODE);
        
	}

	public int CheckPermissionCount() {

		LogD(log_tag, "CheckPermissionCount");

		int allowCount = 0;

		// Callers can compare the result with PermissionMaxCount: 1 of 1 means every permission in
		// the list is granted.
		int maxCount = PermissionMaxCount();
		for (int i = 0; i < maxCount; i++) {
			if (true == CheckPermission(permissionList[i])) {
				allowCount++;
			}
		}

		return allowCount;
	}

	public int PermissionMaxCount() {
		
		
		
		return permissionList.length;
	}

	/**
	 * Returns true only for PERMISSION_GRANTED; mUnityContext must already be set by
	 * SetUnityActivity.
	 */
	public boolean CheckPermission(String checkPermission)
    {
		boolean b_rtn = false;
		
	    if ( ContextCompat.checkSelfPermission(mUnityContext, checkPermission ) != PackageManager.PERMISSION_GRANTED ) {         
	    	
            LogD(log_tag, "checkSelfPermission : 권한 허용안한 상태");
        }
	    else
	    {
	    	LogD(log_tag, "checkSelfPermission : 권한 허용한 상태");
	    	b_rtn = true;
	    }
	    
	    return b_rtn;
    }

	public void OpenAppInfo()
	{
		ComponentName cn = new ComponentName("com.android.settings","com.android.settings.applications.InstalledAppDetails");

		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// Needed because the settings screen is started from an application context rather than
		// from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("package:com.evvolia.rush"));
		intent.setComponent(cn);
		try {
			mUnityContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// This settings app has no such class: let the action find its details page.
			intent.setComponent(null);
			mUnityContext.startActivity(intent);
		}
	}
	
	
	/**
	 * Any single denial, or an interrupted request (empty grantResults), sends PermissionCancelPopup
	 * and returns at once; PermissionGrantedComplete goes out only when none were denied.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        
        switch (requestCode) {
        case PERMISSIONS_REQUEST_CODE:
        	if(grantResults.length == 0) {
        		UnitySendMessage("PermissionCancelPopup", "");
        		return;
        	}
        	for(int i = 0 ; i < grantResults.length ; i++) {
        		if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
					LogD(log_tag, "PERMISSION_DENIED");
					
					UnitySendMessage("PermissionCancelPopup", "");
            		
            		return;
        		}
        	}
        	
        	
        	LogD(log_tag, "PERMISSION_GRANTED");
        	UnitySendMessage("PermissionGrantedComplete", "");
        	
        	break;
        default:
            break;
        }
    }
	
	void LogD(String tag, String msg) {
	}
	
	/**
	 * Goes to the object named in PermissionListInit, so that call must come first.
	 */
	void UnitySendMessage(String methodName, String param) {
		LogD(log_tag, mUnityObjectName + " : " + methodName + " : " + param);
		UnityPlayer.UnitySendMessage(mUnityObjectName, methodName, param);
	}
}
