/*
 * Checks, with Robolectric's clock advanced by idleFor, when MainActivity is recreated. A
 * system.checkHealth request sent through Page restarts the wait, so the activity is still resumed
 * after 18 minutes in all, yet 11 minutes after that request a new activity is resumed. Once the
 * session has loaded an outside address, 12 quiet minutes leave the same activity in place.
 */
package com.teltaza.posdeviceapp.ui;

import static com.teltaza.posdeviceapp.Page.idleFor;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.teltaza.posdeviceapp.Page;
import com.teltaza.posdeviceapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Les handlers lisent ici l'horloge de Robolectric, que les tests avancent. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.teltaza.posdeviceapp.bridge.handlers")
public class StaleHeartbeatTest {

    /**
     * Returns the first resumed activity; with none resumed, next() throws and the test fails.
     */
    private static Activity resumed() {
        return ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).iterator().next();
    }

    @Test
    public void checkHealthKeepsTheCloudPageAliveAndItsAbsenceRecreatesIt() throws Exception {
        MainActivity activity = Page.launch();
        idleFor(9 * 60_000);
        new Page(activity).request("system.checkHealth", null);
        idleFor(9 * 60_000);
        assertSame(activity, resumed());

        // Example: 9 + 2 = 11 minutes have now passed since checkHealth, while the earlier check
        // came 9 minutes after it.
        idleFor(2 * 60_000);
        assertNotSame(activity, resumed());
    }

    @Test
    public void anExternalPageIsNeverRecreatedForAStaleHeartbeat() {
        MainActivity activity = Page.launch();
        ((GeckoView) activity.findViewById(R.id.geckoview)).getSession().loadUri("https://example.org/");
        idleFor(12 * 60_000);
        assertSame(activity, resumed());
    }
}
