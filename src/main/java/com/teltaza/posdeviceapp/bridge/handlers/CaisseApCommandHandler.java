/*
 * Validates a card-checkout request, starts the payment on the gateway and replies right away with
 * an empty object, while the real outcome reaches the client later as an event. Each of the three
 * listener callbacks builds one event from its own arguments plus the request's attemptId and
 * saleNum, which are captured from the payload, and hands it to the shared emitter. A gateway
 * result is sent as payment.result. An explicit failure or an unknown outcome is sent as
 * payment.failed.
 */
package com.teltaza.posdeviceapp.bridge.handlers;

import com.teltaza.posdeviceapp.bridge.BridgeDispatcher;
import com.teltaza.posdeviceapp.bridge.BridgeEventEmitter;
import com.teltaza.posdeviceapp.bridge.BridgeException;
import com.teltaza.posdeviceapp.hardware.payment.caisseap.CaisseApGateway;

import org.json.JSONException;
import org.json.JSONObject;

/** Porte la commande {@code payment.caisseap.checkout} : déclenche le paiement carte CaisseAP et
 *  remonte le résultat par un événement {@link BridgeEventEmitter} ({@code payment.result}/{@code payment.failed}). */
public class CaisseApCommandHandler {

    private final CaisseApGateway gateway;
    private final BridgeEventEmitter eventEmitter;

    public CaisseApCommandHandler(CaisseApGateway gateway, BridgeEventEmitter eventEmitter) {
        this.gateway = gateway;
        this.eventEmitter = eventEmitter;
    }

    /**
     * Binds the checkout command name to checkout, so the dispatcher can route that command here
     * once this has been called.
     */
    public void registerOn(BridgeDispatcher dispatcher) {
        dispatcher.register("payment.caisseap.checkout", this::checkout);
    }

    private JSONObject checkout(JSONObject payload) throws BridgeException {
        String trame    = payload.optString("trame",    null);
        String host     = payload.optString("host",     null);
        // A missing port becomes -1, so absent, zero and negative ports all fail the check below;
        // saleNum and attemptId may stay null.
        int    port     = payload.optInt("port",        -1);
        String saleNum  = payload.optString("saleNum",  null);
        String attemptId = payload.optString("attemptId", null);

        if (trame == null || host == null || port <= 0) {
            throw new BridgeException("invalid_payload", "'trame', 'host' et 'port' sont requis");
        }

        // fire-and-forget : on renvoie une réponse vide, le résultat remonte plus tard via événement.
        gateway.checkoutPayment(trame, host, port, saleNum, new CaisseApGateway.ResultListener() {
            // Reports the sale number returned by the gateway, not the one sent in the request;
            // attemptId is echoed only when the request carried one, so the client can match the
            // event to its attempt.
            @Override public void onSuccess(String resultTrame, String resultSaleNum) {
                JSONObject evt = new JSONObject();
                try {
                    evt.put("trame", resultTrame);
                    evt.put("saleNum", resultSaleNum);
                    if (attemptId != null) evt.put("attemptId", attemptId);
                } catch (JSONException ignored) { }
                // Emitted even if a put above failed and was swallowed, so the event may lack
                // fields.
                eventEmitter.emit("payment.result", evt);
            }
            @Override public void onFailure(String message) {
                JSONObject evt = new JSONObject();
                try {
                    evt.put("message", message);
                    if (attemptId != null) evt.put("attemptId", attemptId);
                    if (saleNum != null) evt.put("saleNum", saleNum);
                } catch (JSONException ignored) { }
                eventEmitter.emit("payment.failed", evt);
            }
            // An undetermined outcome goes out under the same event name as onFailure and differs
            // only by code UNKNOWN_RESULT, so the client must check code to tell them apart.
            @Override public void onUnknown(String message) {
                JSONObject evt = new JSONObject();
                try {
                    evt.put("message", message);
                    evt.put("code", "UNKNOWN_RESULT");
                    if (attemptId != null) evt.put("attemptId", attemptId);
                    if (saleNum != null) evt.put("saleNum", saleNum);
                } catch (JSONException ignored) { }
                eventEmitter.emit("payment.failed", evt);
            }
        });
        // The reply carries no payment data; the client waits for payment.result or payment.failed
        // instead.
        return new JSONObject();
    }
}
