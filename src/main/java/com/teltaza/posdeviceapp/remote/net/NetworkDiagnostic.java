/*
 * Runs a stepwise connectivity check against one URL: it resolves the host, opens a TCP connection
 * to port 443 on the first resolved address, then sends an HTTP HEAD request, timing each stage.
 * Each stage appends a line to a shared step list that becomes the summary. The first failure goes
 * through fail, which classifies the exception and stops the run. The three probes come in through
 * interfaces, and the no-argument constructor wires in the real socket and HTTP implementations.
 */
package com.teltaza.posdeviceapp.remote.net;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLException;

/**
 * Diagnostic réseau : DNS → TCP 443 → HTTPS, chaque étape chronométrée et classée.
 *
 * <p>Les sondes sont injectables : la logique de classification se teste sans
 * réseau ni Android.
 */
public class NetworkDiagnostic {

    public interface Resolver { InetAddress[] resolve(String host) throws Exception; }
    public interface Connector { void connect(InetAddress addr, int port, int timeoutMs) throws Exception; }
    public interface Prober { int head(String url, int timeoutMs) throws Exception; }

    /**
     * The same limit covers the TCP connect and both the connect and read timeouts of the HEAD
     * request.
     */
    static final int TIMEOUT_MS = 5000;

    private final Resolver resolver;
    private final Connector connector;
    private final Prober prober;

    /** En production : vraies sondes. */
    public NetworkDiagnostic() {
        this(host -> InetAddress.getAllByName(host),
             NetworkDiagnostic::tcpConnect,
             NetworkDiagnostic::httpsHead);
    }

    NetworkDiagnostic(Resolver resolver, Connector connector, Prober prober) {
        this.resolver = resolver;
        this.connector = connector;
        this.prober = prober;
    }

    /** Résultat : étape en échec (null si tout passe) + cause classée + résumé. */
    public static final class Result {
        public final String failedStep;   // "URL", "DNS", "TCP", "HTTPS" ou null
        public final String cause;        // cause classée ou null
        public final String summary;      // résumé lisible (étapes, codes, durées)

        Result(String failedStep, String cause, String summary) {
            this.failedStep = failedStep;
            this.cause = cause;
            this.summary = summary;
        }
    }

    /** Teste DNS → TCP 443 → HTTPS sur l'URL donnée, chaque étape chronométrée, s'arrête au premier échec. */
    public Result run(String url) {
        // An unparsable or host-less URL is rejected before any step is timed, with failedStep
        // "URL".
        String host = hostOf(url);
        if (host == null) {
            return new Result("URL", "INVALID_URL", "URL invalide : " + url);
        }
        List<String> steps = new ArrayList<>();

        InetAddress[] addrs;
        long t = System.currentTimeMillis();
        try {
            addrs = resolver.resolve(host);
            // An empty answer is turned into UnknownHostException, so classify reports it as
            // DNS_INTROUVABLE, just like a real lookup failure.
            if (addrs == null || addrs.length == 0) throw new UnknownHostException(host);
            // With three addresses, only the first is printed, followed by "(+2)".
            steps.add("DNS OK " + (System.currentTimeMillis() - t) + " ms "
                    + addrs[0].getHostAddress()
                    + (addrs.length > 1 ? " (+" + (addrs.length - 1) + ")" : ""));
        } catch (Throwable e) {
            return fail(steps, "DNS", e, t);
        }

        t = System.currentTimeMillis();
        try {
            // Only the first address is tried, and always on port 443, whatever port the URL
            // names.
            connector.connect(addrs[0], 443, TIMEOUT_MS);
            steps.add("TCP OK " + (System.currentTimeMillis() - t) + " ms");
        } catch (Throwable e) {
            return fail(steps, "TCP", e, t);
        }

        t = System.currentTimeMillis();
        try {
            // The prober gets the original URL, not the address already resolved.
            int code = prober.head(url, TIMEOUT_MS);
            // Only codes 500 and above fail the run; a 404 or 301 still ends with failedStep null.
            steps.add("HTTPS " + code + " " + (System.currentTimeMillis() - t) + " ms");
            // Un 5xx est remonté comme échec de l'étape HTTPS.
            if (code >= 500) return new Result("HTTPS", "HTTP_" + code, host + " : " + String.join(", ", steps));
        } catch (Throwable e) {
            return fail(steps, "HTTPS", e, t);
        }
        // The success summary starts with the host; summaries built by fail do not.
        return new Result(null, null, host + " : " + String.join(", ", steps));
    }

    private Result fail(List<String> steps, String step, Throwable e, long t) {
        // Because callers catch Throwable, even an Error reaches here and is classified as AUTRE.
        String cause = classify(e);
        // Example step: "TCP ÉCHEC 5003 ms DELAI_CONNEXION (SocketTimeoutException : connect timed
        // out)".
        steps.add(step + " ÉCHEC " + (System.currentTimeMillis() - t) + " ms " + cause
                + " (" + e.getClass().getSimpleName()
                + (e.getMessage() != null ? " : " + e.getMessage() : "") + ")");
        return new Result(step, cause, String.join(", ", steps));
    }

    /** Classe une exception en cause exploitable (ordre : du plus spécifique au plus générique). */
    static String classify(Throwable e) {
        if (e instanceof UnknownHostException) return "DNS_INTROUVABLE";
        // This check must stay before the InterruptedIOException test, because
        // SocketTimeoutException is a subclass of it.
        if (e instanceof SocketTimeoutException) {
            // A message such as "connect timed out" contains "connect" and gives DELAI_CONNEXION;
            // any other timeout is treated as a read delay.
            String m = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
            return m.contains("connect") ? "DELAI_CONNEXION" : "DELAI_LECTURE";
        }
        if (e instanceof InterruptedIOException) return "DELAI_LECTURE";
        // ConnectException, NoRouteToHostException and PortUnreachableException all extend
        // SocketException, so they must be tested before the generic SocketException branch.
        if (e instanceof ConnectException) {
            String m = e.getMessage() == null ? "" : e.getMessage();
            // This match is case-sensitive, unlike the lowercase matching used for the other
            // messages.
            return m.contains("ETIMEDOUT") ? "DELAI_CONNEXION" : "CONNEXION_REFUSEE";
        }
        if (e instanceof NoRouteToHostException || e instanceof PortUnreachableException) return "PAS_DE_ROUTE";
        if (e instanceof SSLException) return "TLS";
        if (e instanceof EOFException) return "CONNEXION_FERMEE";
        // Any remaining SocketException is sorted by its message text alone, and falls back to
        // SOCKET.
        if (e instanceof SocketException) {
            String m = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
            if (m.contains("reset")) return "CONNEXION_RESET";
            if (m.contains("unreachable")) return "RESEAU_INJOIGNABLE";
            return "SOCKET";
        }
        return "AUTRE";
    }

    static String hostOf(String url) {
        try {
            // A URL like "file:/x" parses but has an empty host, so it yields null, just like a
            // malformed URL that throws.
            String h = new URL(url).getHost();
            return (h == null || h.isEmpty()) ? null : h;
        } catch (Exception e) {
            return null;
        }
    }

    private static void tcpConnect(InetAddress addr, int port, int timeoutMs) throws Exception {
        // Try-with-resources closes the socket right away; success only proves the TCP handshake
        // completed.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(addr, port), timeoutMs);
        }
    }

    /** HEAD sur l'URL donnée suivie de « / », sans redirection ni cache ; renvoie le code HTTP. */
    private static int httpsHead(String url, int timeoutMs) throws Exception {
        URL probe = new URL(url + "/");
        HttpURLConnection c = (HttpURLConnection) probe.openConnection();
        try {
            c.setRequestMethod("HEAD");
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setUseCaches(false);
            // Redirects are not followed, so a 301 or 302 is returned as the code itself.
            c.setInstanceFollowRedirects(false);
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Set.of returns an immutable one-element set and throws NullPointerException when the element
     * is null.
     */
    public static Set singleton(Object element) {
        return Set.of(element);
    }
}
