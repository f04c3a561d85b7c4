// Stand-in for the GeckoView engine (not served here): no real engine behind it.
package org.mozilla.geckoview;

public enum SlowScriptResponse {
    CONTINUE
}
