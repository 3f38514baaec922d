/*
 * Registers the device for Google Cloud Messaging push, keeps the token and the app versionCode in
 * the app's private SharedPreferences, and passes the token and a notification value to Unity game
 * objects through UnitySendMessage. regist checks Play Services, reads any stored token through
 * getRegistrationId, and only when none is usable starts registerProc, which runs gcm.register on
 * an AsyncTask that stores the token, stores the versionCode and then sends the token to Unity.
 * All state is static, so one set of listener names and one stored value serve the whole process.
 */
package com.evritro.remotepush;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class RemoteNotification {

    private static final String TAG = "RemoteNotification";
	/**
	 * Value carried by a notification: set by SendUd or read once from the launching intent, and
	 * kept until clearOpenType sets it back to null.
	 */
	private static String StrOpenType = null;
	private static String StrOpenTypeGameObjectName = "";	
	private static String StrOpenTypeFuncName = "";		
	private static String _objName="";
	private static String _funcName="";
	/**
	 * Non-null only while a background registration is running; registerProc checks it so a second
	 * regist call does not start a second registration.
	 */
	private static RemoteNotification _instance = null;

	private static boolean isEmpty( final String _arg ) 
	{
		return (_arg == null) || _arg.length() == 0;
	}	

	// 開始処理で使える
    public static void regist(final Activity activity, final String strSenderID,final String objName, final String funcName)
	{
		_objName = objName;
		_funcName = funcName;

    	//if the app has the Google play services dependencies installed
    	if( checkPlayServices(activity) )
    	{

    		gcm = GoogleCloudMessaging.getInstance(activity);

    		String regid = getRegistrationId(activity,strSenderID);

    		//if no registration ID exists, needs to send one
    		if( isEmpty(regid) )
    		{
    			registerProc(activity,strSenderID);
    		}
    	}
	}
    
    //Cancels the push notification shown in the status bar.
    public static void clearRemoteNotification(Activity activity)
    {
        NotificationManager notificationManager =
                (NotificationManager) activity.getApplicationContext().getSystemService( Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(101);        
    }

    public static void sendTokenToUnity(String _token){
        // Both names start as empty strings rather than null, so these checks pass even if regist
        // was never called.
        if( _objName != null ) {
            if (_funcName != null) {
                UnityPlayer.UnitySendMessage( _objName, _funcName, _token );
            }
        }
    }
	
	public static void setListener( final String strObjName, final String strFuncName )
	{
		StrOpenTypeGameObjectName = strObjName;
		StrOpenTypeFuncName = strFuncName;
	}
	
	public static void SendUd( final String strUd )
	{
		
		// The value is stored in both branches, so getOpenType can return it later even when no
		// listener was set at the time it arrived.
		if( isEmpty(StrOpenTypeGameObjectName) 
		 || isEmpty(StrOpenTypeFuncName) 
		)
		{
			// まだ設置されていない
			StrOpenType = strUd;
		}
		else
		{
			UnityPlayer.UnitySendMessage(StrOpenTypeGameObjectName,StrOpenTypeFuncName,strUd);
			StrOpenType = strUd;
		}
	}
	
	public static String getOpenType( final Activity activity )
	{
		// A stored value wins over the intent, so a value from SendUd is returned before the
		// launch extra is read.
		if( !isEmpty( StrOpenType ) )
		{
			return StrOpenType;
		}		
		Intent i = activity.getIntent();
		StrOpenType = i.getStringExtra( "remote_ud" );
		// The extra is removed after it is copied, so after clearOpenType a later call returns
		// null instead of the same launch value again.
		i.removeExtra( "remote_ud" );

	    return StrOpenType;
	}
	
	public static void clearOpenType()
	{
		StrOpenType = null;
		
	}
	
	
	//VersionNumberを取得
	private static int getCurrentVersionCode(Activity activity){
		PackageInfo packageInfo = null;
		try {
			packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Read by getRegistrationId to see if the app was upgraded, and stored by the background
		// task once registration succeeds.
		return packageInfo.versionCode;
	}
	
	
	
	//VersionNumberを登録
	private static void setVersionCode(Activity activity, int currentVersionNum){
		SharedPreferences prefs = activity.getSharedPreferences(
				activity.getPackageName(), Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("versionCode", currentVersionNum).commit();
	}
	
	//RegistrationId（token）を取得
	private static String getTokenStr(Activity activity){
		SharedPreferences prefs = activity.getSharedPreferences(
				activity.getPackageName(), Context.MODE_PRIVATE);
		return prefs.getString("devicetoken", null);
	}
	
	//RegistrationId（token）を登録
	private static void setTokenStr(Activity activity, String _regid){
		SharedPreferences prefs = activity.getSharedPreferences(
				activity.getPackageName(), Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putString("devicetoken", _regid).commit();
	}
	
	//アプリが更新されてるかをチェック
	private static boolean isNewVersion(Activity activity, int currentVersion){
		SharedPreferences prefs = activity.getSharedPreferences(
				activity.getPackageName(), Context.MODE_PRIVATE);
		// A missing entry reads as 0, so any versionCode of 1 or more counts as new until
		// setVersionCode has run once.
		int savedVersion = prefs.getInt("versionCode", 0);
		if(currentVersion > savedVersion){
			return true;
		}else{
			return false;
		}
	}
	
	//after checking, playservice is available
	//if n/a then return false
	public static Boolean  checkPlayServices( Activity activity )
	{
		try        {
        		int resultCode =
        				GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        		// A recoverable error shows the Play Services dialog, but the method still returns
        		// false, so regist does nothing on this call.
        		if (resultCode != ConnectionResult.SUCCESS) 
        		{
        			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
        			{             
        				GooglePlayServicesUtil.getErrorDialog(resultCode,
        						activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
        			}             
        			Log.i(TAG, "This device is not supported.");             
        			return false;             
        		}
        	}
        	catch( Exception e	) 
        	{
        		// If the availability check throws, the exception is only logged and control falls
        		// through to return true.
        		Log.i(TAG, "exception = " + e.toString()  );             
        	}

        return true;
	}


	//check if Registration ID exists
	private static String getRegistrationId(Activity activity,String strSenderID)
	{
		// regidがあれば取得する
		String registrationId = getTokenStr(activity);

		// An empty string, never null, comes back for a missing token, and regist treats it as
		// "register now".
		if (isEmpty(registrationId))
		{
			Log.i(TAG, "Registration not found.");
			
			return "";
		}
		
		//アプリをアップグレードした結果、VersionCodeが変わっていた場合、regidをリセットする
		int currentVersionCode = getCurrentVersionCode(activity);
		// Example: stored versionCode 3 and installed versionCode 4 give true here, the token is
		// dropped, and regist registers again; after that, 4 is stored and the stored token is
		// used.
		if(isNewVersion(activity, currentVersionCode)){
			registrationId = "";
		}
		
		return registrationId;
	}

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 0;

	private static GoogleCloudMessaging gcm;
	private static String regid;

	
	private RemoteNotification( Activity activity, String strSenderID )
	{
		registerInBackground(activity,strSenderID);
	}
	
	private static void registerProc( Activity activity, String strSenderID )
	{
		if( _instance == null )
		{
			// The constructor itself starts the AsyncTask, so creating the instance is what starts
			// the registration.
			_instance = new RemoteNotification( activity, strSenderID );
		}

	}
	
    private void registerInBackground(final Activity activity,final String strSenderID)
    {
        new AsyncTask<Void,Void,String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {

                String msg = "";
                try
                {
                    if (gcm == null) 
                    {

                        gcm = GoogleCloudMessaging.getInstance(activity);

                    }

                    // A blocking network call, which is why it runs in doInBackground and not on
                    // the UI thread.
                    regid = gcm.register(strSenderID);

                    msg = "Device registered, registration ID=" + regid;

                    // The token is stored before the versionCode, and both are written only on
                    // success; after an IOException nothing is saved and the next regist tries
                    // again.
                    setTokenStr(activity, regid);
                    setVersionCode(activity, getCurrentVersionCode(activity));


                    sendTokenToUnity( regid );
                }
                catch( IOException ex )
                {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg)
            {
                Log.i(TAG, msg + "\n");

                // onPostExecute runs on the UI thread, and clearing the instance here lets a later
                // regist start a new attempt, whether this one worked or failed.
                _instance = null;
            }
        }.execute(null, null, null);
    }

	
	
	
}
