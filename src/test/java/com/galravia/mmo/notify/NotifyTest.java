/*
 * Tests the daily notification flow. JSON given to MainActivity.initNotification becomes
 * AlarmManager alarms whose request code is 10 plus t_id. setNotification stores each id's title,
 * content and weekdays in its own SharedPreferences file, and cancelNotifies removes alarms by id.
 * A fired alarm posts a notification only when today's weekday is among the stored days. Alarms
 * and posted notifications are read through Robolectric shadows.
 */
package com.galravia.mmo.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import com.galravia.mmo.MainActivity;
import com.galravia.tianjing.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Daily notifications through MainActivity and the alarm's receiver. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {

    private MainActivity activity;
    /**
     * Shadow of the activity's AlarmManager, which every test uses to find scheduled alarms.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    }

    /**
     * Idles the main looper after the call, so any work it posted has run before alarms are read.
     */
    private void schedule(String json) {
        activity.initNotification(json);
        ShadowLooper.idleMainLooper();
    }

    /**
     * For example, entry(4, 2, "08:30:00") gives {"t_id":4,"t_day":2,"t_notify_time":"08:30:00"}.
     */
    private static String entry(int id, int day, String time) {
        return "{\"t_id\":" + id + ",\"t_day\":" + day + ",\"t_notify_time\":\"" + time + "\"}";
    }

    /**
     * Finds an alarm by its PendingIntent request code; returns null when none matches.
     */
    private ScheduledAlarm alarm(int requestCode) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == requestCode)
                return alarm;
        return null;
    }

    /**
     * Local time daysAhead days from now at hour:minute:00; milliseconds are left as they are,
     * which is why callers allow up to 1000 ms of difference.
     */
    private static long at(int daysAhead, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysAhead);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void initNotificationSchedulesOneAlarmPerValidEntry() {
        // This payload lacks its closing brackets, so parsing fails and no alarm is set.
        schedule("{\"notifies\":[" + entry(1, -1, "20:00:00"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Surrounding spaces are accepted, while entry 5's time lacks seconds and gets no alarm,
        // which leaves alarms for ids 1 and 4.
        schedule(" {\"notifies\":[" + entry(1, -1, "20:00:00") + "," + entry(4, 2, "08:30:00") + ","
                + entry(5, 1, "20:00") + "]} ");
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Id 1 gives request code 11. A t_day of -1 makes a repeating RTC alarm every 24 hours at
        // the next 20:00: today if that time has not passed yet, otherwise tomorrow.
        ScheduledAlarm daily = alarm(11);
        long today = at(0, 20, 0);
        long expected = today < System.currentTimeMillis() ? at(1, 20, 0) : today;
        assertEquals(AlarmManager.RTC, daily.type);
        assertEquals(24 * 60 * 60 * 1000L, daily.interval);
        assertTrue(Math.abs(daily.triggerAtTime - expected) < 1000);

        // A t_day of 2 gives a one-shot alarm (interval 0) two days ahead at 08:30.
        ScheduledAlarm once = alarm(14);
        assertEquals(0, once.interval);
        assertTrue(Math.abs(once.triggerAtTime - at(2, 8, 30)) < 1000);
    }

    @Test
    public void setNotificationStoresTheAppNameContentAndDays() {
        // The first argument is ignored and the stored Title is the app_name string. The id 3
        // selects the file DailyNotify_13, the same 10-plus-id offset used for request codes.
        activity.setNotification("unused", "Come back for your reward", "1+3+5", 3);
        ShadowLooper.idleMainLooper();

        SharedPreferences prefs = activity.getSharedPreferences("DailyNotify_13", 0);
        assertEquals(activity.getString(R.string.app_name), prefs.getString("Title", null));
        assertEquals("Come back for your reward", prefs.getString("Content", null));
        assertEquals("1+3+5", prefs.getString("Day", null));
    }

    @Test
    public void cancelNotifiesRemovesOnlyTheNamedAlarms() {
        schedule("{\"notifies\":[" + entry(1, -1, "20:00:00") + "," + entry(4, 1, "12:00:00") + ","
                + entry(7, -1, "09:00:00") + "]}");

        // Ids are joined by +, so 1+4 removes request codes 11 and 14 and leaves 17.
        activity.cancelNotifies("1+4");

        List<Integer> left = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
            left.add(shadowOf(alarm.operation).getRequestCode());
        assertEquals(List.of(17), left);
    }

    @Test
    public void firedAlarmShowsTheStoredNotificationOnlyOnListedDays() throws Exception {
        // Calendar weekdays run from 1 (Sunday) to 7, so subtracting 1 gives 0 to 6. Id 2's days
        // include today plus a 9 that matches no weekday, and id 3's days name only tomorrow.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        activity.setNotification("", "Daily reward", "9+" + today, 2);
        activity.setNotification("", "Weekly boss", String.valueOf((today + 1) % 7), 3);
        schedule("{\"notifies\":[" + entry(2, -1, "20:00:00") + "]}");
        // Each id gets its own initNotification call, and this second call must leave id 2's alarm
        // in place, since both are fired below.
        schedule("{\"notifies\":[" + entry(3, -1, "21:00:00") + "]}");

        // Sending each alarm's PendingIntent delivers it to the receiver as if the alarm had gone
        // off.
        alarm(12).operation.send();
        alarm(13).operation.send();
        ShadowLooper.idleMainLooper();

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The notification id equals the request code, 12. The notification carries the app name,
        // the stored content, the small icon, and a tap intent that opens MainActivity.
        Notification shown = shadowOf(manager).getNotification(12);
        assertNotNull(shown);
        assertEquals(activity.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Daily reward", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon_normal_qct, shown.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Id 3's days list only tomorrow, so nothing is posted under 13.
        assertNull(shadowOf(manager).getNotification(13));
    }

    @Test
    public void appNameIsTheManifestLabel() {
        // getAppName must return the application's label, which is Galravia MMO here.
        assertEquals("Galravia MMO", CNotifyManager.getAppName(activity));
    }
}
