// Stand-in du moteur GeckoView (non servi ici) : aucun moteur réel derrière, ni rendu, ni réseau, ni JavaScript.
package org.mozilla.geckoview;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

public class WebExtension {
    private final Map<String, MessageDelegate> messageDelegates = new HashMap<>();

    public void setMessageDelegate(MessageDelegate delegate, String nativeApp) {
        messageDelegates.put(nativeApp, delegate);
    }

    MessageDelegate messageDelegate(String nativeApp) {
        return messageDelegates.get(nativeApp);
    }

    public interface MessageDelegate {
        void onConnect(Port port);

        GeckoResult<Object> onMessage(String nativeApp, Object message, MessageSender sender);
    }

    public interface PortDelegate {
        void onPortMessage(Object message, Port port);

        void onDisconnect(Port port);
    }

    public static class MessageSender {
    }

    /** Port entre l'application native et le content-script de la page. */
    public static class Port {
        private final Consumer<Object> toPage;
        private PortDelegate delegate;

        Port(Consumer<Object> toPage) {
            this.toPage = toPage;
        }

        /** Côté natif : message vers la page. */
        public void postMessage(JSONObject message) {
            toPage.accept(message);
        }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }

        /** Côté page : message vers l'application native. */
        public void postFromPage(Object message) {
            if (delegate != null) delegate.onPortMessage(message, this);
        }

        /** Côté page : la page ferme le port (rechargement, fermeture). */
        public void disconnectFromPage() {
            if (delegate != null) delegate.onDisconnect(this);
        }
    }
}
