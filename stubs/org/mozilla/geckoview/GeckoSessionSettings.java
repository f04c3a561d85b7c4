// Stand-in du moteur GeckoView (non servi ici) : aucun moteur réel derrière, ni rendu, ni réseau, ni JavaScript.
package org.mozilla.geckoview;

public class GeckoSessionSettings {
    public static final int VIEWPORT_MODE_DESKTOP = 1;

    public static class Builder {
        public Builder viewportMode(int mode) {
            return this;
        }

        public GeckoSessionSettings build() {
            return new GeckoSessionSettings();
        }
    }
}
