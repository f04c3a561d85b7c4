package com.teltaza.posdeviceapp.hardware.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utilitaire partagé de demande de permission USB.
 */
public final class UsbPermissionRequester {

    /**
     * Waiting bound shared by the blocking and the async request: 20 s.
     */
    private static final long TIMEOUT_SECONDS = 20;

    private UsbPermissionRequester() {
    }

    /**
     * Demande la permission USB et attend la réponse de manière synchrone (bloquant, au plus
     * {@link #TIMEOUT_SECONDS} secondes). À ne PAS appeler depuis le thread UI.
     */
    public static boolean requestBlocking(Context context, UsbManager usbManager, UsbDevice usbDevice, String action) {
        // Count of one: the first matching reply releases the waiting thread, and later replies
        // change nothing.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean granted = new AtomicBoolean(false);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // The filter already matches this action; the check also drops any intent without
                // it.
                if (!action.equals(intent.getAction())) return;
                UsbDevice device = extractDevice(intent);
                // Replies for another device with the same action are ignored, so they can't be
                // taken as this device's answer.
                if (!usbDevice.equals(device)) return;
                // A reply without the extra counts as a refusal.
                granted.set(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                latch.countDown();
            }
        };

        // Registered before requestPermission so that a quick reply can't arrive with no receiver
        // listening.
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
        try {
            // Mutable so the system can add the device and the grant extras that onReceive reads;
            // explicit, as Android 14 requires for a mutable PendingIntent.
            PendingIntent pi = PendingIntent.getBroadcast(
                    context, 0, new Intent(action).setPackage(context.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            usbManager.requestPermission(usbDevice, pi);
            // The await result is ignored: on timeout no reply was seen and granted stays false.
            latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag for the caller; the method then returns false unless a
            // reply already came.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on timeout, interruption, or an exception from requestPermission, so the
            // receiver never outlives the call.
            context.unregisterReceiver(receiver);
        }
        return granted.get();
    }

    /**
     * Demande la permission USB de manière asynchrone (fire-and-forget). Le receiver est
     * désenregistré à la réception de la réponse ou après {@link #TIMEOUT_SECONDS} secondes.
     */
    public static void requestAsync(Context context, UsbManager usbManager, UsbDevice usbDevice, String action) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // One-slot holder so the cleanup lambda can clear the reference; cleanup does nothing once
        // the slot is null.
        BroadcastReceiver[] receiverHolder = new BroadcastReceiver[1];
        Runnable cleanup = () -> {
            if (receiverHolder[0] == null) return;
            try {
                context.unregisterReceiver(receiverHolder[0]);
            } catch (IllegalArgumentException ignored) {
            }
            receiverHolder[0] = null;
        };

        receiverHolder[0] = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (!action.equals(intent.getAction())) return;
                // The Handler is new for each call, so this removes only this request's timeout.
                mainHandler.removeCallbacksAndMessages(null);
                cleanup.run();
            }
        };

        ContextCompat.registerReceiver(context, receiverHolder[0], new IntentFilter(action),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        PendingIntent pi = PendingIntent.getBroadcast(
                context, 0, new Intent(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        usbManager.requestPermission(usbDevice, pi);
        // Fallback cleanup after 20 000 ms if no reply arrives. It runs on the main thread, like
        // onReceive for a receiver registered without a handler.
        mainHandler.postDelayed(cleanup, TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS));
    }

    private static UsbDevice extractDevice(Intent intent) {
        // API 33 adds the typed overload; older versions only have the untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
        }
        //noinspection deprecation
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }
}
