package com.teltaza.posdeviceapp.bridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler d'une commande reçue depuis le content-script.
 *
 * L'exécution est synchrone : le dispatcher garantit qu'elle est appelée hors
 * thread UI (donc l'implémentation peut librement bloquer). Elle retourne le
 * `result` JSON de la réponse, ou lève une {@link BridgeException} pour répondre
 * proprement `ok:false`.
 */
@FunctionalInterface
public interface BridgeCommandHandler {
    /**
     * @param payload le champ `payload` de la requête (jamais null, peut être vide)
     * @return le champ `result` de la réponse
     */
    JSONObject handle(JSONObject payload) throws BridgeException, JSONException;
}
