package com.teltaza.posdeviceapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.os.Looper;
import android.os.Parcelable;

import com.teltaza.posdeviceapp.core.PosLogger;
import com.teltaza.posdeviceapp.ui.MainActivity;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** La page web côté tests : joue le content-script sur le Port de la session Gecko. */
public final class Page {

    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private final List<JSONObject> events = new ArrayList<>();
    public final WebExtension.Port port;
    private int lastId;

    public Page(Activity activity) {
        GeckoView view = activity.findViewById(R.id.geckoview);
        port = view.getSession().connectNative("posdevice", message -> received.add((JSONObject) message));
    }

    /** Envoie une requête et attend la réponse portant le même id. */
    public JSONObject request(String command, JSONObject payload) throws Exception {
        return awaitReply(send(command, payload));
    }

    /** Envoie une requête sans attendre ; rend son id. */
    public String send(String command, JSONObject payload) throws JSONException {
        String id = Integer.toString(++lastId);
        port.postFromPage(new JSONObject().put("id", id).put("command", command)
                .put("payload", payload == null ? new JSONObject() : payload));
        return id;
    }

    public JSONObject awaitReply(String id) throws Exception {
        return awaitMessage("id", id, 60);
    }

    /** Démarre MainActivity par l'intent du lanceur, comme Android. */
    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** Lignes journalisées sous le tag {@code tag} de PosLogger. */
    public static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PosDeviceApp:" + tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    public static boolean logged(String tag, String text) {
        for (String line : logs(tag)) {
            if (line.contains(text)) return true;
        }
        return false;
    }

    /**
     * Robolectric garde les statiques d'un test à l'autre : PosLogger écrit, comme dans un
     * process neuf, dans les fichiers de l'application de ce test.
     */
    public static void newProcessLog() {
        FileHandler previous = ReflectionHelpers.getStaticField(PosLogger.class, "fileHandler");
        if (previous != null) {
            Logger.getLogger("PosDeviceApp.file").removeHandler(previous);
            previous.close();
        }
        ReflectionHelpers.setStaticField(PosLogger.class, "fileLogger", null);
        PosLogger.init(RuntimeEnvironment.getApplication());
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Actions des broadcasts envoyés par l'app. */
    public static List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** Imprimante USB : interface 0 avec un endpoint Bulk OUT, ou aucune interface. */
    public static UsbDevice usbPrinter(int vendorId, boolean withInterface) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        usbInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, 2, 64, 0)});
        configuration.setInterfaces(withInterface ? new Parcelable[]{usbInterface} : new Parcelable[0]);
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + (withInterface ? 2 : 3), vendorId, 1, 7, 1, 2,
                "Fabricant", "Imprimante", "1.0", new UsbConfiguration[]{configuration}, "S1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Attend l'événement {@code event} (déjà reçu ou à venir). */
    public JSONObject awaitEvent(String event, int seconds) throws Exception {
        for (JSONObject e : events) {
            if (event.equals(e.optString("event"))) {
                events.remove(e);
                return e.getJSONObject("payload");
            }
        }
        return awaitMessage("event", event, seconds).getJSONObject("payload");
    }

    private JSONObject awaitMessage(String key, String value, int seconds)
            throws InterruptedException, JSONException {
        // Compté en tours de 10 ms : l'horloge de l'app peut être celle de Robolectric.
        for (int turn = 0; turn < seconds * 100; turn++) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject message = received.poll(10, TimeUnit.MILLISECONDS);
            if (message == null) continue;
            if (value.equals(message.optString(key))) return message;
            if (message.has("event")) events.add(message);
        }
        throw new AssertionError("rien reçu pour " + key + "=" + value);
    }
}
