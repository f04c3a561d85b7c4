package com.teltaza.posdeviceapp.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.teltaza.posdeviceapp.core.PosLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.WebExtension;

/**
 * Pont JSON natif <-> contenu web exposé via {@link WebExtension.Port}.
 *
 * <p>Les requêtes sont traitées par le {@link BridgeDispatcher} et la réponse renvoyée
 * sur le port d'origine ; les événements asynchrones sont émis via
 * {@link #emit(String, JSONObject)} (cf. {@link BridgeEventEmitter}).
 *
 * <p>Le natif ne suit qu'UN port actif à la fois ({@link #activePort}) : le dernier connecté.
 */
public class NativeBridge implements WebExtension.MessageDelegate, BridgeEventEmitter {

    private static final String TAG = "NativeBridge";

    private final BridgeDispatcher dispatcher;

    /** Mémorise les derniers résultats de paiement, rendus via {@code payment.lastResult}. */
    private final LastPaymentResult lastPaymentResult;

    /**
     * Événements {@code payment.*} émis alors qu'aucune page n'était connectée.
     * Vidé à la lecture par {@code bridge.drainEvents}.
     */
    private final PendingEventQueue pendingEvents = new PendingEventQueue();

    /**
     * Port writes are always posted to the main thread through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written on the main thread when a port connects or disconnects, and read by emit() from any
     * thread.
     */
    private volatile WebExtension.Port activePort;

    public NativeBridge(BridgeDispatcher dispatcher, Context context) {
        this.dispatcher = dispatcher;
        this.lastPaymentResult = new LastPaymentResult(context);
        // Rend les événements mis en attente à la page.
        dispatcher.register("bridge.drainEvents", payload -> {
            // The queue is emptied here, so each queued event is returned only once; a second call
            // returns an empty array.
            JSONArray events = pendingEvents.drain(System.currentTimeMillis());
            if (events.length() > 0) {
                PosLogger.i(TAG, events.length() + " événement(s) de paiement rendus à la page");
            }
            // Events are sent as a JSON string under "json", along with their count.
            return new JSONObject().put("json", events.toString()).put("count", events.length());
        });
        // Rend le dernier résultat connu pour ce couple d'identifiants.
        dispatcher.register("payment.lastResult", payload -> {
            // Missing keys become null, so with neither id the most recent stored result is
            // returned.
            JSONObject found = lastPaymentResult.find(
                    payload.optString("attemptId", null),
                    payload.optString("saleNum", null));
            // "json" is an empty string when nothing is found.
            return new JSONObject()
                    .put("found", found != null)
                    .put("json", found == null ? "" : found.toString());
        });
    }

    @Override
    public void onConnect(WebExtension.Port port) {
        PosLogger.i(TAG, "Content-script connecté sur le port bridge");
        // The newest connection replaces the previous one for events; requests on an older port
        // are still answered on that port.
        activePort = port;
        port.setDelegate(new WebExtension.PortDelegate() {
            @Override
            public void onPortMessage(Object message, WebExtension.Port p) {
                if (!(message instanceof JSONObject)) {
                    PosLogger.w(TAG, "Message de port ignoré (pas un JSONObject) : " + message);
                    return;
                }
                // The reply goes to p, the port the request came from, not to activePort.
                dispatcher.dispatch((JSONObject) message,
                        response -> mainHandler.post(() -> safePost(p, response)));
            }

            @Override
            public void onDisconnect(WebExtension.Port p) {
                PosLogger.i(TAG, "Content-script déconnecté du port bridge");
                // Cleared only if this port is still the active one, so a newer connection is not
                // dropped.
                if (activePort == p) {
                    activePort = null;
                }
            }
        });
    }

    @Override
    public GeckoResult<Object> onMessage(String nativeApp, Object message, WebExtension.MessageSender sender) {
        // Le bridge communique exclusivement via des Port.
        PosLogger.w(TAG, "onMessage inattendu (nativeApp=" + nativeApp + "), le bridge n'utilise que les Port");
        // This bridge uses ports only; direct messages are answered with null.
        return GeckoResult.fromValue(null);
    }

    /**
     * Envoi d'événement asynchrone du natif vers le content-script actif.
     * Si aucun content-script n'est connecté, les événements {@code payment.*} sont mis
     * en attente, les autres sont ignorés (loggés).
     */
    @Override
    public void emit(String event, JSONObject payload) {
        // Une défaillance de la mémorisation ne doit pas empêcher l'émission.
        try {
            // Runs before the port check, so results are stored even when no page is connected;
            // only result events are persisted.
            lastPaymentResult.save(event, payload, System.currentTimeMillis());
        } catch (Throwable t) {
            PosLogger.e(TAG, "Résultat de paiement non persisté", t);
        }

        // The volatile field is read once, so the same port is checked and used for the post.
        WebExtension.Port port = activePort;
        if (port == null) {
            if (PendingEventQueue.keeps(event)) {
                // Only payment.* events are queued; any other event is dropped when no page is
                // connected.
                pendingEvents.add(event, payload, System.currentTimeMillis());
                PosLogger.w(TAG, "emit('" + event + "') mis en attente : aucun content-script connecté");
            } else {
                PosLogger.w(TAG, "emit('" + event + "') ignoré : aucun content-script connecté");
            }
            return;
        }
        JSONObject message = new JSONObject();
        try {
            message.put("event", event);
            // A null payload is sent as {}.
            message.put("payload", payload == null ? new JSONObject() : payload);
        } catch (JSONException e) {
            PosLogger.e(TAG, "Impossible de construire l'événement '" + event + "'", e);
            return;
        }
        // On repasse sur le main thread avant d'écrire sur le port.
        mainHandler.post(() -> safePost(port, message));
    }

    private void safePost(WebExtension.Port port, JSONObject message) {
        try {
            // Writing to a port that has been disconnected can throw; the message is then lost and
            // only logged.
            port.postMessage(message);
        } catch (RuntimeException e) {
            PosLogger.e(TAG, "Échec d'envoi sur le port bridge (probablement déconnecté)", e);
        }
    }
}
