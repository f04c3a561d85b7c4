package com.teltaza.posdeviceapp.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltaza.posdeviceapp.hardware.payment.caisseap.EthernetCaisseApGateway;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persiste côté natif les derniers résultats de paiement émis, pour que la page
 * puisse les récupérer après coup via {@code payment.lastResult}.
 *
 * <p>Les champs {@code trame} et {@code ticket} sont masqués avant stockage.
 */
public class LastPaymentResult {

    private static final String PREFS = "posdevice_payment";
    private static final String KEY = "last_results";

    /** Nombre maximum d'entrées conservées (plus récente en tête). */
    static final int KEEP = 20;

    private final SharedPreferences prefs;

    public LastPaymentResult(Context context) {
        // The application context is kept, so a caller's activity is not held by the preferences.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Ne conserve que les événements qui tranchent un paiement. */
    public static boolean isResult(String event) {
        return "payment.verifoneResult".equals(event)
                || "payment.result".equals(event)
                || "payment.failed".equals(event);
    }

    /** Forme l'entrée stockée, avec trame et ticket masqués. */
    static JSONObject record(String event, JSONObject payload, long at) {
        JSONObject safe = new JSONObject();
        try {
            if (payload != null) {
                // Deep copy through a string, so masking does not alter the caller's payload,
                // which is still emitted to the page.
                safe = new JSONObject(payload.toString());
            }
            for (String field : new String[] { "trame", "ticket" }) {
                if (safe.has(field) && !safe.isNull(field)) {
                    safe.put(field, EthernetCaisseApGateway.mask(safe.getString(field)));
                }
            }
        } catch (JSONException ignored) {
        }
        JSONObject entry = new JSONObject();
        try {
            // "at" is the caller's timestamp in milliseconds.
            entry.put("event", event).put("payload", safe).put("at", at);
        } catch (JSONException ignored) {
        }
        return entry;
    }

    /** Ajoute en tête et borne le tableau. Fonction pure. */
    static JSONArray append(JSONArray existing, JSONObject entry) {
        JSONArray out = new JSONArray();
        out.put(entry);
        // The new entry goes first, followed by at most KEEP - 1 older ones. With 20 stored
        // entries, the oldest is dropped.
        for (int i = 0; existing != null && i < existing.length() && out.length() < KEEP; i++) {
            out.put(existing.optJSONObject(i));
        }
        return out;
    }

    /**
     * Retourne l'entrée correspondant à {@code attemptId}, ou à défaut à {@code saleNum} ;
     * sans aucun des deux, la plus récente. Plus récent d'abord. Fonction pure.
     */
    static JSONObject find(JSONArray stored, String attemptId, String saleNum) {
        for (int i = 0; stored != null && i < stored.length(); i++) {
            JSONObject entry = stored.optJSONObject(i);
            JSONObject payload = entry == null ? null : entry.optJSONObject("payload");
            // Entries without a payload object are skipped and can never match.
            if (payload == null) {
                continue;
            }
            // With a non-empty attemptId, only attemptId is compared and saleNum is not consulted;
            // no match returns null.
            if (attemptId != null && !attemptId.isEmpty()) {
                if (attemptId.equals(payload.optString("attemptId", null))) {
                    return entry;
                }
            } else if (saleNum == null || saleNum.isEmpty()
                    || saleNum.equals(payload.optString("saleNum", null))) {
                return entry;
            }
        }
        return null;
    }

    /** Point d'entrée de {@link NativeBridge#emit} : ne garde que les résultats. */
    public synchronized void save(String event, JSONObject payload, long at) {
        if (!isResult(event)) {
            return;
        }
        // commit() et non apply() : écriture synchrone
        prefs.edit().putString(KEY, append(load(), record(event, payload, at)).toString()).commit();
    }

    public synchronized JSONObject find(String attemptId, String saleNum) {
        return find(load(), attemptId, saleNum);
    }

    private JSONArray load() {
        try {
            String raw = prefs.getString(KEY, null);
            // Unreadable stored JSON counts as empty, and the next save overwrites it.
            return raw == null ? new JSONArray() : new JSONArray(raw);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
