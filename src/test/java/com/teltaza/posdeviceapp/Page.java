package com.teltaza.posdeviceapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;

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
        String id = Integer.toString(++lastId);
        port.postFromPage(new JSONObject().put("id", id).put("command", command)
                .put("payload", payload == null ? new JSONObject() : payload));
        return awaitMessage("id", id, 60);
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
