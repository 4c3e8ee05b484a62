/*
 * Hosts the game's Unity player and offers public helpers to query memory, free disk space, remote
 * file size and a device id, install a downloaded package, show a two-button dialog, and schedule
 * or cancel local notifications. onCreate must run first: it registers this activity with the
 * notification manager and the application, and caches the ActivityManager, a reusable MemoryInfo
 * and the screen size that later methods read. Dialog buttons, the back key and restarts are
 * passed back through callUnityFunc with a function name.
 */
package com.galravia.mmo;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galravia.mmo.notify.CNotifyManager;
import com.quicksdk.unity.QuickUnityPlayerproxyActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class MainActivity extends QuickUnityPlayerproxyActivity

{
	private ActivityManager activityManager;
	/**
	 * isLowMemory and GetMemoryAvailbale share this one object and refresh it before each read.
	 */
	protected ActivityManager.MemoryInfo mMemInfo;
	private int m_width, m_height;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(GameApplication.LogTag, "MainActivity oncreate");
        // Must come before any notification call, because CNotifyManager posts its work through
        // this activity's UI thread.
        CNotifyManager.Instance().Init(this);
        GameApplication.SetCurrentActivity(this);
        
        activityManager =(ActivityManager)getSystemService(ACTIVITY_SERVICE); 
        mMemInfo = new ActivityManager.MemoryInfo();
        
        // The screen size at creation; onConfigurationChanged puts it back on the player view, so
        // after a rotation the view keeps the original width and height.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        m_width = dm.widthPixels; 
        m_height = dm.heightPixels;
	}
	
	public boolean isLowMemory()
	{
		activityManager.getMemoryInfo(mMemInfo);
		return mMemInfo.lowMemory;
	}
	
	public long GetMemoryAvailbale()
	{
		activityManager.getMemoryInfo(mMemInfo);
		return mMemInfo.availMem;	
	}
	
	public long GetAppUsedMemory()
	{
		// Counts only the bytes allocated on the native heap, not the Java heap or total process
		// memory.
		return Debug.getNativeHeapAllocatedSize();
	}
	
	public void InstallApp(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The new-task flag is needed because the intent is started from the application context
		// rather than from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + url),"application/vnd.android.package-archive");
		getApplicationContext().startActivity(intent);	
	}

	
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	mUnityPlayer.getView().getLayoutParams().width = m_width;
    	mUnityPlayer.getView().getLayoutParams().height = m_height;
    	mUnityPlayer.configurationChanged(newConfig);

    }

	
    @Override
    public void onBackPressed(){
    	// Super is not called, so the default back handling that would finish the activity does
    	// not run; an empty name and argument are passed instead.
    	callUnityFunc("", "");
    }

    @Override
    protected void onRestart(){
    	super.onRestart();
    	// Sends "ReCheck" each time the activity comes back from being stopped.
    	callUnityFunc("ReCheck", "");
    }

    @Override
    public String getProductKey() {
        return "45450103";
    }

    @Override
    public String getProductCode() {
        return "06921564284606669528650618431762";
    }    


    /**\brief get filesize of a remote file
     * \param strURL the url's to get the filesize from
     * */
    public int GetURLFileSize(String strURL) 
    { 
        // Returns 0 when any exception is thrown, while getContentLength gives -1 when the server
        // sends no length, so 0 and -1 mean different things to callers.
        int nFileLength = 0; 
        HttpURLConnection urlConnect = null;
        try { 
        URL url = new URL(strURL); 
            urlConnect = (HttpURLConnection)url.openConnection(); 
            urlConnect.setRequestMethod("GET"); 
            urlConnect.setRequestProperty("User-Agent", "NetFox"); 
            //below one lyes the key point, "bytes=0-" means start from byte 0 to last byte 
            //this way HTTP Content-Length comes out as filelength,otherwise -1 as file size;
            urlConnect.setRequestProperty("Range", "bytes=0-");  
            urlConnect.connect();

        nFileLength = urlConnect.getContentLength(); 
        } catch (Exception e) { 
            e.printStackTrace(); 
            nFileLength = 0;
        } finally {
            // Runs on success and on failure; the null check covers a bad URL that throws before a
            // connection exists.
            if (urlConnect != null)
                urlConnect.disconnect();
        } 
        return nFileLength; 

    }
    
    /**\brief get the free space for a path
     * \param sDirPath the path(on sd card) to get the free space from
     * \return the free space for sDirPath(in bytes)
     * */
    @SuppressLint("NewApi")
	public long GetPathFreeSpace(String sDirPath)
    {
    	// An invalid path makes StatFs throw, and this method does not catch it.
    	StatFs stat = new StatFs(sDirPath); 
	    stat.restat(sDirPath); 
	    long blockSize = 0;
	    long availableBlocks = 0;
	    // The long getters exist only from API 18; older devices use the int getters, whose
	    // results are widened to long here.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
	    {
	    	blockSize = stat.getBlockSizeLong();
	    	availableBlocks = stat.getAvailableBlocksLong();
		}
	    else
	    {
	    	blockSize = stat.getBlockSize();
	    	availableBlocks = stat.getAvailableBlocks();
	    }
	    
	    // Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes give
	    // 4,096,000; both are long, so the product cannot overflow an int.
	    return availableBlocks*blockSize; 
    }
    
    public void OnShowTips(String title, String msg, String btnok, String btnCancel, final String okCallName, final String cancelCallName)
    {
    	// The builder is made on the calling thread and shown on the UI thread; each button sends
    	// its own callback name to callUnityFunc with an empty argument.
    	final AlertDialog.Builder b = new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton (btnok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	callUnityFunc(okCallName, "");
        }
    })
            .setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	callUnityFunc(cancelCallName, "");
        }
    });
    	
    	this.runOnUiThread(new Runnable() {
    		public void run() {
    			b.show();
    		}
    	});
    }

    public void initNotification(String extraParam)
    {
    	// Only surrounding whitespace is removed; null is passed on, and the manager then sets no
    	// alarms.
    	if(extraParam != null)
    		extraParam = extraParam.trim();
        CNotifyManager.Instance().InitNotification(extraParam);
    }

    public void cancelNotifies(String tagList)
    {
        // tagList is a plus-separated list of notify ids, e.g. "1+3", which is the form
        // CNotifyManager parses.
        CNotifyManager.Instance().clearExtraNitifaction(tagList);
    }

    public void setNotification(String title, String content, String day, int flag)
    {
        // flag picks which stored record the receiver reads, and day is a plus-separated list of
        // weekday numbers with 0 for Sunday.
        CNotifyManager.Instance().SetNotifyAppearance(title, content, day, flag);
    }
    

    public String getUniqueDeviceId()
    {
        String uniqueId = "";
        try {
            TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
            String tmDevice, tmSerial, androidId;
            // The empty-string prefix turns a null result into the text "null", so hashCode below
            // still works.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
            androidId = "" + Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // The high 64 bits come from the Android id hash; the low 64 bits hold the device id
            // hash in the upper half ORed with the SIM serial hash.
            UUID deviceUuid = new UUID(androidId.hashCode(),
                    ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            uniqueId = deviceUuid.toString();
        } catch (Exception e) {
            // Any exception gives the text "error!" in place of an id.
            uniqueId = "error!";
            Log.e("Unity", e.toString());
        }
        return uniqueId;
    }
}
