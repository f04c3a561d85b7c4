/*
 * Drives MainActivity under Robolectric through startup, kiosk lock-task mode, the hidden
 * emergency-unlock gesture, recovery from load errors and engine crashes, the start-up watchdog
 * and the USB permission flow. Page launches the activity and sends requests into it, and its
 * static helpers read the recorded logs and broadcasts and move the main looper's clock forward.
 * Many behaviours run on timers, so tests advance virtual time with idleFor and check the state
 * just before and just after a deadline. Messages to the companion are checked by action name in
 * broadcasts().
 */
package com.teltaza.posdeviceapp.ui;

import static com.teltaza.posdeviceapp.Page.broadcasts;
import static com.teltaza.posdeviceapp.Page.idleFor;
import static com.teltaza.posdeviceapp.Page.logged;
import static com.teltaza.posdeviceapp.Page.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.teltaza.posdeviceapp.Page;
import com.teltaza.posdeviceapp.R;
import com.teltaza.posdeviceapp.core.EmergencyUnlock;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Prefix of each action broadcast to the companion; tests look for COMPANION plus the action
     * name in broadcasts().
     */
    private static final String COMPANION = "com.teltaza.posdevicecompanion.";

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * LOCK_TASK_MODE_LOCKED means the kiosk pin is active; LOCK_TASK_MODE_NONE means it has been
     * released.
     */
    private static int lockTask(Activity activity) {
        return ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState();
    }

    private static GeckoSession session(Activity activity) {
        // Tests call this session's delegates directly to fake events from the web engine.
        return ((GeckoView) activity.findViewById(R.id.geckoview)).getSession();
    }

    private static Activity resumed() {
        // After a recreate this is a new instance; next() throws if no activity is resumed.
        return ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).iterator().next();
    }

    @Test
    public void launchLoadsCheckDevicePageThenKioskHeartbeatAndUsbWarmup() throws Exception {
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Added without permission, so the start-up warmup has a printer to log.
        shadowOf(usb).addOrUpdateUsbDevice(Page.usbPrinter(1155, true), false);

        MainActivity activity = Page.launch();

        // The version on the loading view must match what system.version returns.
        assertEquals("V4.2.8-android7",
                ((TextView) activity.findViewById(R.id.loading_version)).getText().toString());
        assertTrue(logged("WebEngineController", "Extension bridge installée"));
        assertTrue(logged("MainActivity", "Chargement : https://device.pos-vendor.example/checkdevice"));
        assertEquals(View.GONE, activity.findViewById(R.id.loadingview).getVisibility());
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTask(activity));
        assertEquals("V4.2.8-android7", new Page(activity).request("system.version", null)
                .getJSONObject("result").getString("version"));
        // One heartbeat is sent at launch and exactly one more after 15 s of virtual time.
        assertEquals(1, Collections.frequency(broadcasts(), COMPANION + "HEARTBEAT"));
        idleFor(15_000);
        assertEquals(2, Collections.frequency(broadcasts(), COMPANION + "HEARTBEAT"));
        // The warmup log is polled in real time, for up to 500 × 10 ms = 5 s, instead of by idling
        // the looper.
        for (int i = 0; i < 500 && !logged("UsbPermissionWarmup", "vendorId=1155"); i++) {
            Thread.sleep(10);
        }
        assertTrue(logged("UsbPermissionWarmup", "vendorId=1155"));

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fires onAvailable by hand on every registered network callback.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(network).getNetworkCallbacks()) {
            callback.onAvailable(network.getActiveNetwork());
        }
        assertTrue(logged("Network", "réseau disponible"));
    }

    @Test
    public void usbAttachLaunchIsDroppedOnlyDuringTheFirst25SecondsOfBoot() {
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Launched by a USB attach intent at virtual uptime 0, the activity finishes during
        // onCreate before it logs its creation line.
        Activity early = Robolectric.buildActivity(MainActivity.class, attached).create().get();
        assertTrue(early.isFinishing());
        assertTrue(logs("MainActivity").stream().noneMatch(line -> line.startsWith("MainActivity créée")));

        // After 25 s of uptime the same intent is no longer dropped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
        Activity late = Robolectric.buildActivity(MainActivity.class, attached).create().get();
        assertFalse(late.isFinishing());
    }

    @Test
    public void emergencyUnlockAcceptsOnlyTheCurrentCode() {
        // ANDROID_ID is fixed before launch, so any value EmergencyUnlock reads from it stays the
        // same for this test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        MainActivity activity = Page.launch();

        // An empty code is refused, yet the dialog still shows a non-empty message.
        assertFalse(unlock(activity, "").isEmpty());
        assertEquals("Code invalide", ShadowToast.getTextOfLatestToast());
        // Picks a six-digit code that is sure to differ from the current one.
        String wrong = EmergencyUnlock.currentCode(activity).equals("000000") ? "000001" : "000000";
        unlock(activity, wrong);
        assertEquals("Code invalide", ShadowToast.getTextOfLatestToast());
        // Neither wrong code sends the unlock broadcast.
        assertFalse(broadcasts().contains(COMPANION + "EMERGENCY_UNLOCK"));

        String message = unlock(activity, EmergencyUnlock.currentCode(activity));
        assertEquals("Déblocage envoyé", ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts().contains(COMPANION + "EMERGENCY_UNLOCK"));
        // The dialog message includes the device's short identifier.
        assertTrue(message.contains(EmergencyUnlock.shortIdentifier(activity)));
    }

    /** Appui de 3 s dans le coin haut-droit, saisie du code, validation ; rend le message du dialogue. */
    private static String unlock(Activity activity, String code) {
        // The press lands 5 px inside the top-right corner and must be held for 3 s of virtual
        // time before the dialog opens.
        int width = activity.getWindow().getDecorView().getWidth();
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width - 5, 5, 0));
        idleFor(3_000);
        // The dialog's view is cast straight to EditText, so the dialog's content must be the text
        // field itself.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's toast and broadcast before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        String message = shadowOf(dialog).getMessage().toString();
        // Clears the recorded dialogs so later getLatestAlertDialog checks see only new ones.
        ShadowAlertDialog.reset();
        return message;
    }

    @Test
    public void emergencyPressIsCancelledByReleaseOrSecondFingerOrLeavingTheCorner() {
        MainActivity activity = Page.launch();
        int width = activity.getWindow().getDecorView().getWidth();
        // Each cancelling event comes 1 s into the press and away from the corner; 3 s later there
        // is still no dialog, so the pending hold was dropped.
        int[] cancels = {MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_MOVE};
        for (int cancel : cancels) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width - 5, 5, 0));
            idleFor(1_000);
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, cancel, width / 2f, 300, 0));
            idleFor(3_000);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        // A press in the top-left corner never opens the dialog.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idleFor(3_000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loadErrorIsRetriedAfterThreeSeconds() {
        MainActivity activity = Page.launch();
        GeckoSession session = session(activity);
        // The retry for the failed URL must not have started at 2.9 s but must have started by 3.1
        // s.
        session.getNavigationDelegate().onLoadError(session, "https://device.pos-vendor.example/x", null);

        idleFor(2_900);
        assertFalse(logged("MainActivity", "Chargement : https://device.pos-vendor.example/x"));
        idleFor(200);
        assertTrue(logged("MainActivity", "Chargement : https://device.pos-vendor.example/x"));
    }

    @Test
    public void contentLossRecreatesOnceAndTheBreakerStopsAfterThreeLosses() {
        MainActivity activity = Page.launch();
        GeckoSession session = session(activity);
        // onKill then onCrash on the same instance: only the first schedules a recreate, and the
        // second is logged as ignored.
        session.getContentDelegate().onKill(session);
        session.getContentDelegate().onCrash(session);
        assertTrue(logged("MainActivity", "recreateDevice() ignoré"));
        shadowOf(Looper.getMainLooper()).idle();
        Activity second = resumed();
        assertNotSame(activity, second);
        // Chaque perte recrée l'Activité : les pertes se comptent d'une instance à l'autre.
        session(second).getContentDelegate().onCrash(session(second));
        // Idling lets the scheduled recreate run, so a new activity is resumed.
        shadowOf(Looper.getMainLooper()).idle();
        Activity third = resumed();
        assertNotSame(second, third);
        // The third loss, counted across instances, trips the breaker: the same activity stays
        // resumed and only two recreations are logged.
        session(third).getContentDelegate().onCrash(session(third));
        assertTrue(logged("MainActivity", "disjoncteur déclenché"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(third, resumed());
        assertEquals(2, logs("MainActivity").stream()
                .filter(line -> line.contains("récréation=true")).count());
    }

    @Test
    public void noPageWithin30SecondsAsksTheCompanionToRelaunchThenKillsTheProcess() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // Le moteur ne signale plus aucun chargement.
        session(activity).setProgressDelegate(null);
        // Both delegates are cleared, so the watchdog never hears of any load progress.
        session(activity).setContentDelegate(null);

        // The relaunch broadcast goes out at 30 s of virtual time and the process is killed 500 ms
        // later; each is checked just before and just after its deadline.
        idleFor(29_000);
        assertFalse(broadcasts().contains(COMPANION + "RELAUNCH_APP"));
        idleFor(1_000);
        assertTrue(broadcasts().contains(COMPANION + "RELAUNCH_APP"));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        idleFor(500);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void lostKioskModeIsEnabledAgainByTheForegroundCheck() {
        MainActivity activity = Page.launch();
        // After lock task is stopped, the periodic foreground check must lock it again within 30
        // s.
        activity.stopLockTask();

        idleFor(30_000);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTask(activity));
    }

    /** Le système : garde la PendingIntent de chaque demande de permission USB, par action. */
    @Implements(UsbManager.class)
    public static class PermissionDialog extends ShadowUsbManager {
        /**
         * Keyed by the PendingIntent's action, so the test can answer the request later.
         */
        static final Map<String, PendingIntent> asked = new ConcurrentHashMap<>();

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            // Records the request instead of showing a system dialog, so it stays pending until
            // the test sends the PendingIntent.
            asked.put(shadowOf(pi).getSavedIntent().getAction(), pi);
        }
    }

    @Test
    @Config(shadows = PermissionDialog.class)
    public void kioskIsOffWhileAUsbPermissionIsAskedAndBackOnAfter() throws Exception {
        String action = "com.teltaza.posdeviceapp.hardware.printer.USB_PERMISSION";
        PermissionDialog.asked.clear();
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice printer = Page.usbPrinter(1155, true);
        shadowOf(usb).addOrUpdateUsbDevice(printer, false);
        MainActivity activity = Page.launch();
        Page page = new Page(activity);

        // send returns an id without waiting for the reply, so the test can act while the print
        // waits for permission.
        String id = page.send("printer.testPrint", new JSONObject().put("destination",
                new JSONObject().put("type", "usb").put("vendorId", "1155")));
        // Waits up to about 5 s of real time until both the kiosk is released and the permission
        // request has been recorded.
        for (int i = 0; i < 500 && (lockTask(activity) != ActivityManager.LOCK_TASK_MODE_NONE
                || !PermissionDialog.asked.containsKey(action)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTask(activity));
        // Réponse du système à la demande de permission, par la PendingIntent reçue.
        shadowOf(usb).addOrUpdateUsbDevice(printer, true);
        // Sending the saved PendingIntent with the device and a granted flag delivers the system's
        // answer to the app.
        PermissionDialog.asked.get(action).send(app, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, printer)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));

        // The pending print then completes, and lock task is back on.
        assertTrue(page.awaitReply(id).getBoolean("ok"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTask(activity));
    }

    @Test
    public void closeFinishesAndRecreateHappensOnce() throws Exception {
        MainActivity activity = Page.launch();
        Page page = new Page(activity);
        // Two recreate requests in a row lead to only one recreation.
        page.request("system.recreate", null);
        page.request("system.recreate", null);
        assertNotSame(activity, resumed());
        assertEquals(1, logs("MainActivity").stream()
                .filter(line -> line.contains("récréation=true")).count());

        Activity current = resumed();
        // closeDevice finishes whichever activity is current, here the recreated one.
        new Page(current).request("system.closeDevice", null);
        assertTrue(current.isFinishing());
    }
}
