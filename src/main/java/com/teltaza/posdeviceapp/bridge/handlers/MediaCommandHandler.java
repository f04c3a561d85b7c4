package com.teltaza.posdeviceapp.bridge.handlers;

import android.content.Context;

import com.teltaza.posdeviceapp.bridge.BridgeDispatcher;
import com.teltaza.posdeviceapp.bridge.BridgeException;
import com.teltaza.posdeviceapp.hardware.media.SaleNumAudioPlayer;

import java.io.IOException;

import org.json.JSONObject;

/** Porte la commande {@code media.playSaleNumAudio} : télécharge et lit le fichier audio d'un
 *  numéro de vente via {@link SaleNumAudioPlayer}. {@code fileName} est le nom du fichier à lire. */
public class MediaCommandHandler {

    private final SaleNumAudioPlayer player;

    public MediaCommandHandler(Context applicationContext) {
        this.player = new SaleNumAudioPlayer(applicationContext);
    }

    public void registerOn(BridgeDispatcher dispatcher) {
        dispatcher.register("media.playSaleNumAudio", this::playSaleNumAudio);
    }

    /**
     * Blocks until player.play returns. Only an IOException is mapped, to download_failed; the
     * reply stays empty on success.
     */
    private JSONObject playSaleNumAudio(JSONObject payload) throws BridgeException {
        String fileName = payload.optString("fileName", null);
        // An empty name is rejected like a missing one, so play never receives "".
        if (fileName == null || fileName.isEmpty()) {
            throw new BridgeException("invalid_payload", "'fileName' est requis");
        }
        // Empêche un appelant de sortir du dossier audio (`..`, sous-chemins...) :
        // on n'accepte qu'un nom de fichier à plat.
        if (fileName.contains("/") || fileName.contains("..")) {
            throw new BridgeException("invalid_payload", "'fileName' invalide");
        }
        try {
            player.play(fileName);
        } catch (IOException e) {
            throw new BridgeException("download_failed", e.getMessage(), e);
        }
        return new JSONObject();
    }
}
