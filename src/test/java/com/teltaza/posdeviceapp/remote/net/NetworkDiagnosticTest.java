/*
 * Tests the network diagnostic's exception classifier and its run through the URL, DNS, TCP and
 * HTTPS steps. The resolver, connector and status probe are passed in as lambdas, so no real
 * network is touched.
 */
package com.teltaza.posdeviceapp.remote.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

public class NetworkDiagnosticTest {

    private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();

    @Test
    public void causesAreClassifiedFromTheMostSpecific() {
        // Timeouts are split by their message: a connect-timeout text, or a ConnectException
        // mentioning ETIMEDOUT, counts as a connect delay, while a read-timeout text or a bare
        // InterruptedIOException counts as a read delay.
        assertEquals("DNS_INTROUVABLE", NetworkDiagnostic.classify(new UnknownHostException("x")));
        assertEquals("DELAI_CONNEXION", NetworkDiagnostic.classify(new SocketTimeoutException("Connect timed out")));
        assertEquals("DELAI_LECTURE", NetworkDiagnostic.classify(new SocketTimeoutException("Read timed out")));
        assertEquals("DELAI_LECTURE", NetworkDiagnostic.classify(new InterruptedIOException()));
        assertEquals("DELAI_CONNEXION", NetworkDiagnostic.classify(new ConnectException("failed: ETIMEDOUT")));
        assertEquals("CONNEXION_REFUSEE", NetworkDiagnostic.classify(new ConnectException("Connection refused")));
        assertEquals("PAS_DE_ROUTE", NetworkDiagnostic.classify(new NoRouteToHostException()));
        assertEquals("TLS", NetworkDiagnostic.classify(new SSLHandshakeException("certificat")));
        assertEquals("CONNEXION_FERMEE", NetworkDiagnostic.classify(new EOFException()));
        assertEquals("CONNEXION_RESET", NetworkDiagnostic.classify(new SocketException("Connection RESET")));
        assertEquals("RESEAU_INJOIGNABLE", NetworkDiagnostic.classify(new SocketException("Network is unreachable")));
        // A SocketException with no recognised message falls back to SOCKET; an exception outside
        // I/O gives AUTRE.
        assertEquals("SOCKET", NetworkDiagnostic.classify(new SocketException()));
        assertEquals("AUTRE", NetworkDiagnostic.classify(new IllegalStateException()));
    }

    @Test
    public void runStopsAtTheFirstFailingStep() {
        // The constructor takes a resolver from host to addresses, a connector called with
        // address, port and timeout, and a probe that takes a URL and timeout and returns a status
        // code.
        NetworkDiagnostic.Result invalid = new NetworkDiagnostic(h -> null, (a, p, t) -> { }, (u, t) -> 200)
                .run("pas une url");
        assertEquals("URL", invalid.failedStep);
        assertEquals("INVALID_URL", invalid.cause);

        // An empty address array counts as a DNS failure with the same cause as an unknown host.
        NetworkDiagnostic.Result noAddress = new NetworkDiagnostic(h -> new InetAddress[0], (a, p, t) -> { },
                (u, t) -> 200).run("https://device.pos-vendor.example");
        assertEquals("DNS", noAddress.failedStep);
        assertEquals("DNS_INTROUVABLE", noAddress.cause);

        // probed counts calls to the status probe; it stays at 0 because the TCP failure ends the
        // run first.
        int[] probed = {0};
        NetworkDiagnostic.Result refused = new NetworkDiagnostic(h -> new InetAddress[]{LOCAL},
                (a, p, t) -> {
                    // The connector gets port 443 even though the URL gives http on 8080, so the
                    // TCP step does not take its port from the URL.
                    assertEquals(443, p);
                    throw new ConnectException("Connection refused");
                }, (u, t) -> ++probed[0]).run("http://device.pos-vendor.example:8080");
        assertEquals("TCP", refused.failedStep);
        assertEquals(0, probed[0]);
        // The summary keeps the steps that passed before the failure.
        assertTrue(refused.summary.startsWith("DNS OK"));

        NetworkDiagnostic.Result serverError = new NetworkDiagnostic(h -> new InetAddress[]{LOCAL, LOCAL},
                (a, p, t) -> { }, (u, t) -> 503).run("https://device.pos-vendor.example");
        assertEquals("HTTPS", serverError.failedStep);
        assertEquals("HTTP_503", serverError.cause);
        // With two resolved addresses, the extra one is shown as (+1).
        assertTrue(serverError.summary.contains("(+1)"));

        NetworkDiagnostic.Result redirect = new NetworkDiagnostic(h -> new InetAddress[]{LOCAL},
                (a, p, t) -> { }, (u, t) -> 302).run("https://device.pos-vendor.example");
        // 302 passes while 503 fails, so a redirect status is not counted as an HTTPS failure.
        assertNull(redirect.failedStep);
    }
}
