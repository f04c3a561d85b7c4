package com.teltaza.posdeviceapp.remote.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.teltaza.posdeviceapp.core.PosLogger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Horodate dans le journal les changements d'état du réseau par défaut
 * (disponible, perdu, validé ou non par Android).
 *
 * <p>Volontairement PASSIF : on ne change jamais rien à l'état réseau de
 * l'app (pas de requestNetwork, pas de bindProcessToNetwork) — on observe
 * seulement.
 *
 * <p>Les erreurs (service réseau absent ou refusé) ne font jamais tomber
 * l'app : c'est du diagnostic (voir {@link #log} / {@link #describe}).
 */
public class NetworkStateWatcher {

    private static final String TAG = "Network";

    private final Context context;
    /**
     * A non-null value means the callback is registered. It also serves as the "started" flag.
     */
    private ConnectivityManager.NetworkCallback callback;
    /** Dernier état "validé par Android" connu, pour ne logger QUE les vrais changements. */
    private volatile Boolean lastValidated;

    public NetworkStateWatcher(Context context) {
        // The application context is kept so that the watcher never holds on to an Activity.
        this.context = context.getApplicationContext();
    }

    /** Démarre l'écoute. No-op (n'échoue jamais) si déjà démarrée ou si le service réseau est indisponible. */
    public void start() {
        ConnectivityManager cm = cm();
        if (cm == null || callback != null) return;
        callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                log("réseau disponible : " + describe(context));
            }
            @Override public void onLost(Network network) {
                // Resetting to unknown means the first capability report on the next network is
                // always logged.
                lastValidated = null;
                log("réseau PERDU");
            }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                // Ce callback se déclenche souvent : on ne remonte QUE si
                // "internet joignable" a changé.
                boolean validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                // One operand is primitive, so this compares by value. A null value means unknown,
                // so the first report is always logged.
                if (lastValidated != null && lastValidated == validated) return;
                lastValidated = validated;
                log(validated ? "Internet joignable (validé par Android)" : "Internet NON validé par Android");
            }
        };
        try {
            // Registration can throw at runtime, for example when permission is missing. The
            // callback is cleared so that a later start() can try again.
            cm.registerDefaultNetworkCallback(callback);
        } catch (RuntimeException e) {
            callback = null;
            log("suivi du réseau impossible : " + e.getMessage());
        }
    }

    /** Arrête l'écoute. No-op si jamais démarrée. */
    public void stop() {
        ConnectivityManager cm = cm();
        if (cm != null && callback != null) {
            try {
                cm.unregisterNetworkCallback(callback);
            } catch (RuntimeException ignored) {
            }
        }
        // The callback is cleared even if unregistering threw, so that start() can register again.
        callback = null;
    }

    /**
     * Description lisible du réseau actif MAINTENANT : transport, signal Wi-Fi,
     * validation par Android et serveurs DNS.
     */
    public static String describe(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetwork() returns null when there is no default network.
            Network active = cm == null ? null : cm.getActiveNetwork();
            if (active == null) return "AUCUN RÉSEAU";
            NetworkCapabilities nc = cm.getNetworkCapabilities(active);
            StringBuilder out = new StringBuilder();
            if (nc == null) {
                out.append("réseau sans capacités");
            } else {
                // Ethernet is tested before Wi-Fi and VPN is tested last, so a VPN running over
                // Wi-Fi shows as WIFI.
                out.append(transport(nc));
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    out.append(' ').append(wifiRssi(context));
                }
                out.append(nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        ? " validé" : " NON validé");
            }
            LinkProperties lp = cm.getLinkProperties(active);
            if (lp != null && !lp.getDnsServers().isEmpty()) {
                List<String> dns = new ArrayList<>();
                for (InetAddress a : lp.getDnsServers()) {
                    dns.add(a.getHostAddress());
                }
                out.append(", DNS ").append(String.join(" ", dns));
            }
            return out.toString();
        } catch (RuntimeException e) {
            // Un état réseau inattendu ne doit jamais faire tomber le diagnostic.
            return "état réseau illisible (" + e.getClass().getSimpleName() + ")";
        }
    }

    private static String transport(NetworkCapabilities nc) {
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ETHERNET";
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "WIFI";
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "MOBILE";
        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "VPN";
        return "AUTRE";
    }

    /** RSSI Wi-Fi en dBm (le SSID n'est pas lu). */
    @SuppressWarnings("deprecation")
    private static String wifiRssi(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // Only the RSSI is read from the connection info.
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            if (info == null) return "signal ?";
            return info.getRssi() + " dBm";
        } catch (RuntimeException ignored) {
            return "signal ?";
        }
    }

    private ConnectivityManager cm() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static void log(String msg) {
        try {
            PosLogger.i(TAG, msg);
        } catch (RuntimeException ignored) {
            // le journal ne doit jamais faire échouer l'appelant
        }
    }
}
