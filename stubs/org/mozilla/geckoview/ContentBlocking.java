// Stand-in du moteur GeckoView (non servi ici) : aucun moteur réel derrière, ni rendu, ni réseau, ni JavaScript.
package org.mozilla.geckoview;

public class ContentBlocking {
    public static final class EtpLevel {
        public static final int NONE = 0;
    }

    public static class Settings {
        public static class Builder {
            public Builder enhancedTrackingProtectionLevel(int level) {
                return this;
            }

            public Settings build() {
                return new Settings();
            }
        }
    }
}
