package com.teltaza.posdeviceapp.bridge.handlers;

import com.teltaza.posdeviceapp.bridge.BridgeCommandHandler;
import com.teltaza.posdeviceapp.bridge.BridgeException;

import org.json.JSONObject;

/** Handler factice pour les commandes pas encore portées depuis le legacy : répond toujours avec
 *  le code {@code "not_implemented"}, pour que la web app voie une réponse propre plutôt qu'un
 *  échec muet le temps du portage. */
public final class NotImplementedCommandHandler implements BridgeCommandHandler {

    private final String command;

    public NotImplementedCommandHandler(String command) {
        this.command = command;
    }

    /**
     * Always throws and ignores the payload. The command name is placed in the message so the
     * caller can tell which command is unported.
     */
    @Override
    public JSONObject handle(JSONObject payload) throws BridgeException {
        throw new BridgeException("not_implemented",
                "Commande '" + command + "' pas encore portée depuis le legacy");
    }
}
