/*
 * Unity activity that exposes native services to the game through public methods. onCreate sets up
 * permission checks and analytics and clears this app's notifications. Activity and permission
 * results are forwarded to their helpers, and billing calls are relayed to an InAppBilling
 * instance. That instance exists only after InitIAB runs, so the billing relay methods do nothing
 * before it, and onDestroy disposes it.
 */
package com.evvolia.rush;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.dorvetra.firebase.Analytics;
import com.dorvetra.permission.PermissionCheck;
import com.evvolia.inappbilling.util.IabException;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;

import ru.lenovo.banner_2;

public class MainActivity extends UnityPlayerActivity{
	public static boolean			DEBUG				= true;



	/**
	 * Set only by SetUnityObjectName. InAppBilling keeps its own name from InitIAB, so the two can
	 * differ.
	 */
	String 							mUnityObjectName	= null;

	Analytics						analytics;
	PermissionCheck 				permissionCheck;

	static final String 		TAG 				= "SRNative";
	//--------------------------------------------------------------------------------------------------------------------------------------------- [InAppBilling]--------------------------------------------------------------------------------------------------------------------------------------------------
	InAppBilling 					mIAB;
	/**
	 * The body is empty, so every LogD call in this class outputs nothing.
	 */
	void LogD(String tag, String msg)
	{
	}

	void UnitySendMessage( String funcName, String args)
	{
		UnityPlayer.UnitySendMessage( mUnityObjectName,funcName,args);
	}

	//------------------------------------------------------------------------------------------------------- [ToastMessage]--------------------------------------------------------------------------------------------------------------------------------------------------
	public void ToastMessage( String msg )
	{
		// Posting message 0 with the text moves the Toast onto the Handler's thread, so callers on
		// other threads, such as Unity's, can show it.
		m_Handler.sendMessage(m_Handler.obtainMessage(0, msg)); // runHandler Send 0 Called!
	}


	public Handler m_Handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			switch(msg.what)
			{
			// Only message code 0 is handled; any other code is ignored.
			case 0 :
				Toast.makeText( getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;

			}
		}
	};

	//------------------------------------------------------------------------------------------------------- [GetAppVersion]--------------------------------------------------------------------------------------------------------------------------------------------------
	// 현재 Application Version Code를 int형태로 리턴
	public int GetAppVersion()
	{
		PackageInfo pInfo = null;

		try {
			// Flag 0 asks for the basic PackageInfo, which already contains versionCode.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return pInfo.versionCode;
	}

	public String GetIMEI()
	{
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// On Android, getDeviceId requires the phone-state permission and throws SecurityException
		// without it.
		return telephonyManager.getDeviceId();
	}

	public String GetAndroidAssignedID()
	{
		return Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	//=============================================================================================================================	[UNITY CALLBACK FUNCTION]
	public void SetUnityObjectName( String unityObjectName )
	{
		mUnityObjectName = unityObjectName;
	}

	//--------------------------------------------------------------------------------------------------------------------------------------------- [UnityCallBack InitIAP]--------------------------------------------------------------------------------------------------------------------------------------------------
	public void InitIAB( String unityObjectName, String appID, String skuJson, String base64_Pub_Key, boolean enableDebug )
	{

		// Each call puts a new instance in mIAB; its setup and inventory query then run
		// asynchronously.
		mIAB = new InAppBilling();
		mIAB.InitIAB(unityObjectName, appID, skuJson, base64_Pub_Key, enableDebug);

		LogD(TAG, "InitIAB Called");
	}

	public void CustomKeyboardOpen( final String UnityObjectName, final String Text, final int keyboardType, final int MultiLine, final int Secue, final String Hint, final int characterLimit )
	{
		// Unity passes these flags as ints, and only 1 means true, e.g. 2 gives false.
		final boolean _MultiLine = ( MultiLine == 1 );
		final boolean _Secue = ( Secue == 1 );

		Bundle bundle = new Bundle();
		bundle.putString( "UnityObjectName", UnityObjectName );
		bundle.putString( "Text", Text );
		bundle.putInt("KeyboardType", keyboardType);
		bundle.putBoolean("MultiLine", _MultiLine);
		bundle.putBoolean("Secue", _Secue);
		bundle.putString("Hint", Hint);
		bundle.putInt("CharacterLimit", characterLimit);

		CustomDialogKeyboard keyboard = new CustomDialogKeyboard(this, bundle);
		keyboard.show();
	}

	//------------------------------------------------------------------------------------------------------- [Activity Life Cycle]--------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate, so it receives the activity before the Unity player
		// activity's own setup.
		banner_2.lenovo(this);

		super.onCreate(savedInstanceState);
		Dlog.DEBUG = false;

		permissionCheck = PermissionCheck.GetInstance();
		permissionCheck.SetUnityActivity(this);

		analytics = Analytics.GetInstance();
		analytics.Init( getApplicationContext() );

		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification this app has posted each time the activity is created.
		notificationManager.cancelAll();

		LogD(TAG, "Native onCreate" );

	}

    @Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Disposing billing stops its pending listeners; the analytics and permission references
		// are only dropped.
		if( mIAB != null ) {
			mIAB.onDestroy();
			mIAB = null;
		}

		if( analytics != null ){
			analytics = null;
		}

		if( permissionCheck != null ){
			permissionCheck = null;
		}

	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		//Pass on the activity result to the helper for handling
		if( mIAB == null || mIAB.handleActivityResult(requestCode, resultCode, data) == false ){
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		permissionCheck.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}


	//------------------------------------------------------------------------------------------------------- [InAppBilling Function Call Func ]--------------------------------------------------------------------------------------------------------------------------------------------------
	public void onInAppBuy( String sku, String developerPayload ) {
		LogD(TAG, "onInAppBuy Called");
		if( mIAB != null )
			mIAB.onInAppBuy( sku,  developerPayload);
	}

	public void consumeAsync( String sku ) {
		LogD(TAG, "consumeAsync Called");
		if( mIAB != null )
			mIAB.consumeAsync( sku );
	}
	/**
	 * Malformed JSON from Unity throws to the caller; before InitIAB both request methods do
	 * nothing.
	 */
	public void requestProduct(String jsonSku) throws JSONException, IabException {

		LogD(TAG, "requestProduct Called");
		if( mIAB != null )
			mIAB.requestProduct( jsonSku );
	}

	public void requestProductAsync( String jsonSku ) throws JSONException, IabException {

		LogD(TAG, "requestProductAsync Called");
		if( mIAB != null )
			mIAB.requestProductAsync( jsonSku );
	}




}
