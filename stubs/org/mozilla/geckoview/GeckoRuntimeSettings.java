// Stand-in du moteur GeckoView (non servi ici) : aucun moteur réel derrière, ni rendu, ni réseau, ni JavaScript.
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    public static class Builder {
        public Builder configFilePath(String path) {
            return this;
        }

        public Builder contentBlocking(ContentBlocking.Settings settings) {
            return this;
        }

        public Builder extensionsProcessEnabled(boolean enabled) {
            return this;
        }

        public Builder fissionEnabled(boolean enabled) {
            return this;
        }

        public GeckoRuntimeSettings build() {
            return new GeckoRuntimeSettings();
        }
    }
}
