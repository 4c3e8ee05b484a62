/*
 * Handles the alarm broadcasts that CNotifyManager schedules: it reads the notify code from the
 * intent, loads the content and weekday list saved under that code, and posts a notification only
 * when today is in the list. Tapping the notification opens MainActivity and dismisses it. The
 * code also serves as the notification id, so a later alarm with the same code replaces the
 * earlier notification.
 */
package com.galravia.mmo.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.galravia.mmo.MainActivity;

import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * 功能: 接收定时广播，若今天在设定的星期列表中则显示通知
 */
public class BYDailyNotifyReceiver extends BroadcastReceiver {
	
    /**
     * -1 means no code; onReceive overwrites it on every broadcast before showNotification reads
     * it.
     */
    private int mRequestCode = -1;
	@Override
	public void onReceive(Context context, Intent intent) {
        // The code is the notify id plus the manager's offset of 10, e.g. id 2 arrives as 12; a
        // missing extra reads as 0.
        mRequestCode = intent.getExtras().getInt("notifyCode");

        showNotification(context);
	}

    private void showNotification(Context context)
    {
        Log.d("Notify", "showNotification ++++++++++++++++++++++++++++++++++++");
        if(mRequestCode != -1) {
        	
            // Reads the file SetNotifyAppearance writes, named by the same offset code.
            SharedPreferences settings = context.getSharedPreferences("DailyNotify_" + mRequestCode, Context.MODE_PRIVATE);
            String title = settings.getString("Title", "");
            String content = settings.getString("Content","");
            String day = settings.getString("Day","");

            Calendar c = Calendar.getInstance();
            // Maps Calendar's Sunday=1 to Saturday=7 onto 0 to 6 to match the stored day numbers,
            // e.g. Wednesday gives 3.
            int weekDay = c.get(Calendar.DAY_OF_WEEK) - 1;

            boolean toshow = false;
            Log.d("Notify", "+++++ʼ");

            // The plus sign is quoted because it is a regex quantifier; "1+3+5" splits into 1, 3
            // and 5, and an empty day string matches no weekday, so nothing is shown.
            String[] days = day.split(Pattern.quote("+"));
            Log.d("Notify", "----" + day + "====" + weekDay);

            for(int i = 0; i < days.length; i++)
            {
                if(days[i].equals(String.valueOf(weekDay)))
                {
                    toshow = true;
                    break;
                }
            }
            
            if(toshow)
            {
                // getIdentifier returns 0 for an unknown name, and in that case the app's own icon
                // is used.
                int iconResId = getResID(context, "icon_normal_qct", "drawable");
                if(iconResId <= 0)
                {
                    iconResId = context.getApplicationInfo().icon;
                }
                
    	        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,  new Intent(context, MainActivity.class), 0);
    	        NotificationCompat.Builder mBuilder =
    	                new NotificationCompat.Builder(context)
    	                .setSmallIcon(iconResId)
    	                .setContentTitle(title)
    	                .setContentText(content);
    	        mBuilder.setContentIntent(contentIntent);
    	        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
    	        mBuilder.setAutoCancel(true);
    	     
    	        // Sets an ID for the notification
                NotificationManager mNotificationManager =
    	                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	        // Using the code as the id gives each scheduled notify its own slot in the
    	        // notification tray.
    	        mNotificationManager.notify(mRequestCode, mBuilder.build());

            }
        }
        else {
            Log.i("Unity", "can not find requset code");
        }
    }
    
    public int getResID(Context context, String imgName, String type)
    {
        int resId=context.getResources().getIdentifier(imgName, type, context.getPackageName());
        if(resId<=0)
        	Log.i("unity", "resid:"+imgName);
        else 
        	Log.i("unity", "resid: "+imgName+resId);

        return resId;
    }
}
