/*
 * Handles the remote screenshot command: checks deviceCode and licenseKey, asks the UI thread to
 * capture the GeckoView, and blocks until a bitmap or an error arrives. It then writes the bitmap
 * as a JPEG in the cache directory, uploads it, and deletes the file. The lock lets only one
 * command run at a time. sendScreenshot must not run on the main looper thread, since it waits for
 * a task posted there.
 */
package com.teltaza.posdeviceapp.bridge.handlers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.teltaza.posdeviceapp.bridge.BridgeDispatcher;
import com.teltaza.posdeviceapp.bridge.BridgeException;
import com.teltaza.posdeviceapp.core.AppConfig;
import com.teltaza.posdeviceapp.core.PosLogger;
import com.teltaza.posdeviceapp.remote.log.LogUploader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoView;

/**
 * Commande {@code remote.sendScreenshot} : capture la GeckoView, l'encode en JPEG
 * dans un fichier temporaire et l'envoie à
 * {@code /log/android/screenshot/{licenseKey}/{deviceCode}}.
 */
public class ScreenshotCommandHandler {

    private static final String TAG = "ScreenshotCommandHandler";

    /** Qualité JPEG de la capture envoyée au serveur. */
    private static final int JPEG_QUALITY = 80;

    /** Délai max d'une capture (la capture est lancée sur le thread UI). */
    private static final long CAPTURE_TIMEOUT_SECONDS = 10;

    private final Context context;
    /**
     * Read on the UI thread at each capture; a null view ends in capture_failed.
     */
    private final Supplier<GeckoView> geckoView;
    private final Handler mainHandler;
    /**
     * Held through the capture wait (up to 10 s) and the upload, so concurrent callers queue
     * behind it.
     */
    private final Object lock = new Object();

    public ScreenshotCommandHandler(Context context, Supplier<GeckoView> geckoView,
            Handler mainHandler) {
        this.context = context.getApplicationContext();
        this.geckoView = geckoView;
        this.mainHandler = mainHandler;
    }

    /** Enregistre la commande sur le dispatcher. */
    public void registerOn(BridgeDispatcher dispatcher) {
        dispatcher.register("remote.sendScreenshot", this::sendScreenshot);
    }

    private JSONObject sendScreenshot(JSONObject params) throws BridgeException {
        // The null fallback makes a missing key fail the check below; an empty string still
        // passes.
        String deviceCode = params.optString("deviceCode", null);
        String licenseKey = params.optString("licenseKey", null);
        if (deviceCode == null || licenseKey == null) {
            throw new BridgeException("invalid_payload",
                    "'deviceCode' et 'licenseKey' sont requis");
        }
        // Une capture à la fois.
        synchronized (lock) {
            Bitmap bitmap = capture();
            // The name uses a millisecond timestamp, and the lock means this handler has at most
            // one such file at a time.
            File screenshot = new File(context.getCacheDir(),
                    "screenshot-" + System.currentTimeMillis() + ".jpg");
            try {
                try (FileOutputStream output = new FileOutputStream(screenshot)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output);
                }
                // Frees the pixel memory once it is encoded; the bitmap is not used after this.
                bitmap.recycle();
                PosLogger.i(TAG, "sendScreenshot : capture prête ("
                        + screenshot.length() / 1024 + " Ko), envoi...");
                String url = AppConfig.uploadBaseUrl() + "/log/android/screenshot/"
                        + licenseKey + "/" + deviceCode;
                LogUploader.upload(url, screenshot);
                PosLogger.i(TAG, "sendScreenshot : envoi réussi (deviceCode=" + deviceCode + ")");
            } catch (IOException e) {
                // Covers failures both when writing the file and when uploading it.
                throw new BridgeException("upload_failed", e.getMessage(), e);
            } finally {
                // Runs on success and failure alike; capture errors occur before the file exists.
                screenshot.delete();
            }
        }
        return new JSONObject();
    }

    /**
     * Capture la GeckoView sur le thread UI et attend le bitmap.
     *
     * @throws BridgeException si la vue est absente ou la capture ne revient pas à temps
     */
    private Bitmap capture() throws BridgeException {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Bitmap> result = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        // Each path in this task counts the latch down exactly once: missing view, bitmap, or
        // capture error.
        mainHandler.post(() -> {
            GeckoView view = geckoView.get();
            if (view == null) {
                error.set(new IllegalStateException("GeckoView indisponible"));
                latch.countDown();
                return;
            }
            view.capturePixels().accept(
                    bitmap -> {
                        result.set(bitmap);
                        latch.countDown();
                    },
                    throwable -> {
                        error.set(throwable);
                        latch.countDown();
                    });
        });
        try {
            // A false result means the timeout ran out; a late callback then writes into a
            // reference nobody reads.
            if (!latch.await(CAPTURE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw new BridgeException("capture_failed", "Capture non obtenue en "
                        + CAPTURE_TIMEOUT_SECONDS + " s");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            throw new BridgeException("capture_failed", "Capture interrompue", e);
        }
        // A null bitmap with no error reports "Capture vide"; otherwise the message is the error's
        // toString.
        if (result.get() == null) {
            Throwable cause = error.get();
            throw new BridgeException("capture_failed",
                    cause == null ? "Capture vide" : String.valueOf(cause), cause);
        }
        return result.get();
    }
}
