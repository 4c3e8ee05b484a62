/*
 * Schedules, cancels and stores the text of local notifications that BYDailyNotifyReceiver shows.
 * A lazily created singleton keeps the activity passed to Init, and every other method uses it, so
 * Init must come first. InitNotification parses a JSON list of notifies and sets one alarm per
 * entry, SetNotifyAppearance saves one entry's content and weekday list in its own preferences
 * file, and clearExtraNitifaction cancels alarms by id. All three add the same offset of 10 to the
 * id to get the request code, the intent extra and the file name suffix, which is how a fired
 * alarm finds its saved text.
 */
package com.galravia.mmo.notify;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * 功能: 管理本地定时通知的注册、取消及显示内容
 */
public class CNotifyManager {

    /**
     * The receiver builds the same name from its notify code to find the saved text.
     */
    public static final String PREFS_NAME 	= "DailyNotify_";
    public static final String PREFS_NAME_0	= "DailyNotify_0";
    public static final String PREFS_NAME_1	= "DailyNotify_1";
    public static final String PREFS_NAME_2 = "DailyNotify_2";

    // 通知id的偏移量
    private final int startTag = 10;

    // 本类对象实例
	private static CNotifyManager mInstance = null;
	// 当前isActivity
	private Activity mActivity = null;
	
	// 单例
	public CNotifyManager() {
	}
	/**
	 * Creates the instance on first use; until Init is called its activity is null.
	 */
	public static CNotifyManager Instance() {
		if (mInstance == null) {
			mInstance = new CNotifyManager();
		}
		return mInstance;
	}
	
	public void Init(Activity activity)
	{
		mActivity = activity;
	}

    public void InitNotification(final String extraParam)
    {
        // Posted to the UI thread, so when called from another thread the alarms may be set after
        // this method returns.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent myIntent = new Intent(mActivity, BYDailyNotifyReceiver.class);
                // The action and target class must match those in clearExtraNitifaction, because a
                // PendingIntent is matched by these and not by extras, which is how cancel finds
                // the same alarm.
                myIntent.setAction("com.galravia.mmo.NOTIFICATION");

                if (extraParam != null && extraParam != "") {
                        NotifyContainer nc = Tools.parseJsonToObj(extraParam, NotifyContainer.class);
                        Log.e("notifyMgr", "1");
                        String[] timeArr;
                        int hour, min, second;
                        if (nc != null && nc.notifies != null && nc.notifies.size() > 0) {
                            for (int i = 0; i < nc.notifies.size(); i++) {
                                Notify notify = nc.notifies.get(i);
                                Log.e("notifyMgr", "regist alarm, notify:" + notify);
                                notify.to_String();
                                // Entries without a time are skipped, and so are times with fewer
                                // than three colon-separated parts.
                                if (notify.t_notify_time == null || notify.t_notify_time == "")
                                    continue;

                                timeArr = notify.t_notify_time.split(":");
                                Log.e("notifyMgr", timeArr + Arrays.toString(timeArr));
                                if (timeArr == null || timeArr.length < 3)
                                    continue;

                                // The time is "HH:MM:SS", e.g. "20:30:00" sets 20:30:00 on today's
                                // date; a part that is not a number throws NumberFormatException.
                                hour = Integer.parseInt(timeArr[0]);
                                min = Integer.parseInt(timeArr[1]);
                                second = Integer.parseInt(timeArr[2]);
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, min);
                                calendar.set(Calendar.SECOND, second);
                                // A positive t_day moves the time that many days ahead, e.g. 2
                                // with 20:30:00 means 20:30:00 two days from now, and 0 keeps
                                // today.
                                if (notify.t_day > 0)
                                    calendar.add(Calendar.DATE, notify.t_day);
                                Log.e("notifyMgr", "regist alarm, calendar:" + calendar);

                                // t_day == -1 表示每天重复，时间已过则从明天开始
                                if (notify.t_day == -1 && calendar.getTimeInMillis() < System.currentTimeMillis())
                                    calendar.add(Calendar.DATE, 1);
                                Log.e("notifyMgr", "3");

                                // t_id 3 gives code 13, which the receiver uses as both the
                                // notification id and the file suffix.
                                myIntent.putExtra("notifyCode", notify.t_id + startTag);
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, notify.t_id + startTag, myIntent, 0);
                                AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
                                // Clears any earlier alarm for this code before the new one is
                                // set, so registering the same list twice leaves one alarm per id.
                                alarmManager.cancel(pendingIntent);
                                Log.e("notifyMgr", "regist alarm, notify.t_day:" + notify.t_day);

                                // RTC uses wall-clock time and does not wake the device.
                                if (notify.t_day == -1)
                                    alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
                                else
                                    alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
                            }
                        } else {
                            Log.d("Unity", "extraParam::" + extraParam);
                        }
                    }
            }
        });
    }

    public void SetNotifyAppearance(String title, final String content, final String day, final int flag)
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String appName = getAppName(mActivity);
                // flag 1 writes the file DailyNotify_11, which is what the receiver reads for code
                // 11.
                SharedPreferences settings = mActivity.getSharedPreferences(PREFS_NAME + (flag + startTag), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.putString("Title", appName);
                editor.putString("Content", content);
                editor.putString("Day", day);
                // commit writes synchronously on the UI thread, so the values are stored when run
                // returns.
                editor.commit();
            }
        });
    }

    public static String getAppName(Context context)
    {
        String resultString;
        try{
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            // labelRes is 0 when the label is a plain string rather than a resource; getString
            // then throws, and the fixed fallback text is returned.
            int labelRes = packageInfo.applicationInfo.labelRes;
            resultString = context.getResources().getString(labelRes);
        }catch (Exception e)
        {
            e.printStackTrace();
            resultString = "主宰霸业-";
        }
        return resultString;
    }

    /**
     * Unlike the other methods, this one runs on the calling thread rather than being posted to
     * the UI thread.
     */
    public void clearExtraNitifaction(String tagList) {
        Log.e("notifyMgr","clearExtraNitifaction, tagList:" + tagList);

        Intent myIntent = new Intent(mActivity, BYDailyNotifyReceiver.class);
        myIntent.setAction("com.galravia.mmo.NOTIFICATION");
        if(tagList == null || tagList.isEmpty())
            return;

        // Ids are plus-separated, e.g. "1+3" cancels codes 11 and 13; an id that is not a number
        // throws NumberFormatException and stops the loop.
        String[] tags = tagList.split(Pattern.quote("+"));
        for (int i=0; i<tags.length; i++) {
            int tag = Integer.parseInt(tags[i]);
            myIntent.putExtra("notifyCode", tag + startTag);

            // An equal intent with the same request code yields the PendingIntent the alarm holds,
            // and cancel matches on that.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, tag + startTag, myIntent, 0);

            AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }
}
