/*
 * Calls the Java methods the game uses on a launched MainActivity and checks each against
 * Robolectric's shadows of the system services. Every test starts from the activity that launch
 * builds. Effects meant for the game are read back from the stub UnityPlayer's log under the Unity
 * tag. External state, such as memory info, phone ids, file system stats and an HTTP server, is
 * arranged before the call it should influence.
 */
package com.galravia.mmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;

/** The calls Unity makes on MainActivity as the app launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so tests can push the same activity through later lifecycle steps, such as
     * configurationChange and restart.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // setup() runs create, start, resume and visible, so each test begins with a shown
        // activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * The stub logs each sendMessage under the Unity tag, so the newest entry is the last message
     * sent; this throws if nothing has been logged yet.
     */
    private static String lastUnityMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void memoryQueriesReturnWhatTheDeviceReports() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 123456789L;
        info.lowMemory = true;
        // The memory info is set after launch, so these checks pass only if the activity asks
        // ActivityManager when it is called.
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);

        assertTrue(activity.isLowMemory());
        assertEquals(123456789L, activity.GetMemoryAvailbale());
        assertEquals(Debug.getNativeHeapAllocatedSize(), activity.GetAppUsedMemory());
    }

    @Test
    public void installAppStartsThePackageInstallerIntent() {
        activity.InstallApp("/sdcard/update.apk");

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("file:///sdcard/update.apk"), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // Only the NEW_TASK bit is tested, so other flags may also be set.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void rotationKeepsThePlayerSizeAndTellsThePlayer() {
        // The sizes are taken before rotating; after the switch to the land qualifier, the
        // player's layout params must still hold these, not the new display size.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();

        // The controller keeps the same instance, so the activity handled the change itself
        // instead of being recreated.
        assertSame(activity, controller.get());
        View player = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(width, player.getLayoutParams().width);
        assertEquals(height, player.getLayoutParams().height);
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE, which the stub's
        // configurationChanged logs as it arrives.
        assertEquals("configurationChanged orientation=2", lastUnityMessage());
    }

    @Test
    public void backPressGoesToUnityAndRestartSendsReCheck() {
        // Both the down and the up event are sent; the logged "message ()" shows the back key
        // reaches Unity with no method name or parameter text, and the activity keeps running.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("message ()", lastUnityMessage());
        assertFalse(activity.isFinishing());

        // Returning through pause, stop and restart must make the activity send ReCheck to Unity.
        controller.pause().stop().restart();
        assertEquals("message ReCheck()", lastUnityMessage());
    }

    @Test
    public void urlFileSizeIsTheContentLengthOrZeroOnFailure() throws Exception {
        // Port 0 lets the system choose a free loopback port; the handler answers with a 1234-byte
        // body, so the response's length is 1234.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/res.zip", exchange -> {
            byte[] body = new byte[1234];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/res.zip";
        try {
            assertEquals(1234, activity.GetURLFileSize(url));
        } finally {
            // The server is stopped before the second call, so that request cannot connect and the
            // method must return 0 rather than throw.
            server.stop(0);
        }
        assertEquals(0, activity.GetURLFileSize(url));
    }

    @Test
    public void pathFreeSpaceIsAvailableBlocksTimesBlockSize() {
        // This registers 1000 total, 400 free and 300 available blocks; the expected value uses
        // the available count, so it is 300 times BLOCK_SIZE.
        ShadowStatFs.registerStats("/sdcard", 1000, 400, 300);

        assertEquals(300L * ShadowStatFs.BLOCK_SIZE, activity.GetPathFreeSpace("/sdcard"));
    }

    @Test
    public void tipsDialogSendsTheChosenButtonsCallToUnity() {
        // The arguments run: title, message, positive label, negative label, then the Unity method
        // for each button.
        activity.OnShowTips("Update", "Download now?", "OK", "Later", "OnTipsOk", "OnTipsCancel");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("Download now?", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper so the click's Unity message is logged before it is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("message OnTipsOk()", lastUnityMessage());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("message OnTipsCancel()", lastUnityMessage());
    }

    @Test
    public void deviceIdIsBuiltFromThePhoneIdsOrErrorWhenRefused() {
        ShadowTelephonyManager phone = shadowOf(activity.getSystemService(TelephonyManager.class));
        phone.setDeviceId("356938035643809");
        phone.setSimSerialNumber("8991101200003204510");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        // The id is a UUID whose high 64 bits are the ANDROID_ID string's hashCode, and whose low
        // 64 bits put the device id's hashCode above the SIM serial's. An int hashCode widens with
        // sign extension, so a negative SIM hash would set the whole top half; the expectation
        // copies that widening.
        String expected = new UUID("9774d56d682e549c".hashCode(),
                ((long) "356938035643809".hashCode() << 32) | "8991101200003204510".hashCode()).toString();
        assertEquals(expected, activity.getUniqueDeviceId());

        // With the phone-state permission refused, the same call returns the literal error!
        // instead of throwing.
        phone.setReadPhoneStatePermission(false);
        assertEquals("error!", activity.getUniqueDeviceId());
    }
}
