package com.teltaza.posdeviceapp.bridge;

import org.json.JSONObject;

/**
 * Contrat d'émission d'événements asynchrones du natif vers le content-script.
 *
 * <p>Permet de notifier la page (progression d'un paiement, résultat, …) sans être
 * couplé à l'implémentation concrète du bridge ({@code NativeBridge}).
 */
public interface BridgeEventEmitter {

    /**
     * Émet un événement asynchrone vers le content-script.
     *
     * @param event   nom de l'événement
     * @param payload charge utile JSON
     */
    void emit(String event, JSONObject payload);
}
