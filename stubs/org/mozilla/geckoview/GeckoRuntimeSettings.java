// Stand-in for the GeckoView engine (not served here): no real engine behind it.
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    private final String configFilePath;

    private GeckoRuntimeSettings(String configFilePath) {
        this.configFilePath = configFilePath;
    }

    /** Yaml de configuration que le moteur lirait au démarrage, ou null. */
    public String getConfigFilePath() {
        return configFilePath;
    }

    public static class Builder {
        private String configFilePath;

        public Builder configFilePath(String path) {
            configFilePath = path;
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
            return new GeckoRuntimeSettings(configFilePath);
        }
    }
}
