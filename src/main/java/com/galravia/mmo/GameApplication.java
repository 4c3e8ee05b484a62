/*
 * Keeps a static reference to the running application, set in onCreate before the superclass runs,
 * so static helpers can read and set the current foreground activity. Those helpers dereference
 * that reference and so work only after onCreate has run.
 */
package com.galravia.mmo;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.QuickSdkApplication;

public class GameApplication extends QuickSdkApplication {

	private static GameApplication thisApplication;
	public static final String LogTag = "MMO_SDK";
    @Override
    public void onCreate() {
    	thisApplication = this;
        super.onCreate();

        Log.d(LogTag, "Application oncreate");
    }
    private Activity currentActivity;
    
    public static Activity GetCurrentActivity()
    {
    	return thisApplication.currentActivity;
    }
    
    public static void SetCurrentActivity(Activity act)
    {
    	thisApplication.currentActivity = act;
    }
    
    public static boolean IsInMainActvity()
    {
    	// Returns false when no activity has been set yet, because instanceof on null is false.
    	if(thisApplication.currentActivity instanceof MainActivity)
    		return true;
    	else 
    	{
    		return false;
    	}
    }
}
