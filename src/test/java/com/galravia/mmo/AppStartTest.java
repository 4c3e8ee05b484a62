/*
 * Launches MainActivity once under Robolectric and checks how the manifest wires the app together.
 * It checks that GameApplication is the application and knows the current activity, and that the
 * stub UnityPlayer is the first child of the content view. It also checks that the stub base
 * activity's onCreate logged the SDK init with the product code and key the activity supplies.
 */
package com.galravia.mmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The app starts as the manifest joins it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithThePlayerViewInMainActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Robolectric builds the application class the manifest names, so this checks the
        // manifest's application entry.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        // setup() has already run create, start and resume, so GameApplication must have recorded
        // this activity by then.
        assertSame(activity, GameApplication.GetCurrentActivity());
        assertTrue(GameApplication.IsInMainActvity());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        // The first QuickSDK log line comes from the stub's initSdk in onCreate, so it shows what
        // getProductCode and getProductKey returned.
        assertEquals("init productCode=06921564284606669528650618431762 productKey=45450103",
                ShadowLog.getLogsForTag("QuickSDK").get(0).msg);
    }
}
