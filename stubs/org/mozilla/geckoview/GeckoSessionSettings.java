// Stand-in for the GeckoView engine (not served here): no real engine behind it.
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
