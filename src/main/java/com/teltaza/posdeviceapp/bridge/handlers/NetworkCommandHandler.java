/*
 * Runs a connectivity diagnostic against an upload origin, logs a one-line summary and returns it
 * as JSON, limited to one real run per interval. A full call reads the network state, runs the
 * diagnostic, and logs at info when no step failed or at warn otherwise. It then caches the
 * result, and calls within the interval get a copy of that cache. diagnose is synchronized, so the
 * timestamp and the cached result are read and written together.
 */
package com.teltaza.posdeviceapp.bridge.handlers;

import android.content.Context;
import android.os.SystemClock;

import com.teltaza.posdeviceapp.bridge.BridgeDispatcher;
import com.teltaza.posdeviceapp.core.AppConfig;
import com.teltaza.posdeviceapp.core.PosLogger;
import com.teltaza.posdeviceapp.remote.net.NetworkDiagnostic;
import com.teltaza.posdeviceapp.remote.net.NetworkStateWatcher;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkCommandHandler {

    private static final String TAG = "NetDiag";

    // Délai minimal entre deux diagnostics : un appel plus rapproché renvoie
    // le dernier résultat, marqué "throttled".
    static final long MIN_INTERVAL_MS = 60_000;

    private final Context context;
    private final NetworkDiagnostic diagnostic;
    /**
     * Starts one interval in the past, so the first call is not throttled even if the boot clock
     * is small; a null lastResult also forces a run.
     */
    private long lastRunAt = -MIN_INTERVAL_MS;
    private JSONObject lastResult;

    /**
     * Package-private constructor lets another NetworkDiagnostic be supplied; the public one
     * creates the default.
     */
    NetworkCommandHandler(Context context, NetworkDiagnostic diagnostic) {
        this.context = context.getApplicationContext();
        this.diagnostic = diagnostic;
    }

    public NetworkCommandHandler(Context context) {
        this(context, new NetworkDiagnostic());
    }

    public void registerOn(BridgeDispatcher dispatcher) {
        dispatcher.register("network.diagnose", this::diagnose);
    }

    private synchronized JSONObject diagnose(JSONObject payload) throws JSONException {
        // Monotonic time since boot, so wall-clock changes do not shift the throttle window.
        long now = SystemClock.elapsedRealtime();
        if (lastResult != null && now - lastRunAt < MIN_INTERVAL_MS) {
            // Example: last run at 40,000 ms, now 90,000 ms gives 50,000 < 60,000, so the cache is
            // returned. It is copied by reparsing its text, so adding throttled leaves the cached
            // object unmarked.
            return new JSONObject(lastResult.toString()).put("throttled", true);
        }
        String origin = payload.optString("origin", "");
        // A missing or empty origin falls back to the configured upload base URL.
        if (origin.isEmpty()) origin = AppConfig.uploadBaseUrl();
        String reason = payload.optString("reason", "");

        String state = NetworkStateWatcher.describe(context);
        NetworkDiagnostic.Result result = diagnostic.run(origin);

        String summary = state + " | " + result.summary;
        // With reason "boot" the line reads "[boot] state | summary"; with no reason there is no
        // prefix.
        String logLine = (reason.isEmpty() ? "" : "[" + reason + "] ") + summary;
        // Logging errors are ignored so they cannot stop the result from being returned.
        try {
            if (result.failedStep == null) PosLogger.i(TAG, logLine);
            else PosLogger.w(TAG, logLine);
            PosLogger.flush();
        } catch (RuntimeException ignored) {
        }

        JSONObject out = new JSONObject()
                .put("summary", summary)
                .put("failedStep", result.failedStep == null ? JSONObject.NULL : result.failedStep)
                .put("cause", result.cause == null ? JSONObject.NULL : result.cause);
        // Cache and timestamp change only after a complete run; if run or a put throws, the
        // previous ones stay in place.
        lastRunAt = now;
        lastResult = out;
        return out;
    }
}
