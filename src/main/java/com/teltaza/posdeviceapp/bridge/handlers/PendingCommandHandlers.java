package com.teltaza.posdeviceapp.bridge.handlers;

import com.teltaza.posdeviceapp.bridge.BridgeDispatcher;

/** Enregistre toutes les commandes "pas encore portées" sur {@link BridgeDispatcher} d'un coup,
 *  chacune avec un {@link NotImplementedCommandHandler}. */
public final class PendingCommandHandlers {

    private PendingCommandHandlers() {}

    /**
     * Each name gets its own handler instance holding that name, so each error reply names the
     * command it came from.
     */
    public static void registerAll(BridgeDispatcher dispatcher) {
        register(dispatcher, "storage.save");
        register(dispatcher, "storage.find");
        register(dispatcher, "remote.startSession");
        register(dispatcher, "remote.stopSession");
    }

    private static void register(BridgeDispatcher dispatcher, String command) {
        dispatcher.register(command, new NotImplementedCommandHandler(command));
    }
}
