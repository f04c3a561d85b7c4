/*
 * Tests the CaisseAp payment path over TCP against a loopback terminal thread, which reads one
 * frame line, waits on latches, then writes an answer. Through the bridge, checkout answers at
 * once with an empty result, and the outcome arrives later as a payment event. Called directly,
 * EthernetCaisseApGateway reports to a ResultListener; Outcome records each call as a tagged
 * string in a queue. Latches fix the order of each exchange: release holds the answer back, and
 * hangUp keeps the connection open after it. The last tests cover the fallback delivery and the
 * masking of frames.
 */
package com.teltaza.posdeviceapp.hardware.payment.caisseap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teltaza.posdeviceapp.Page;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /** TPE local : lit la trame puis répond {@code answer} (null : ferme sans répondre). */
    private static ServerSocket terminal(String answer, CountDownLatch release) throws Exception {
        // A zero-count latch never blocks, so the connection closes right after the answer.
        return terminal(answer, release, new CountDownLatch(0));
    }

    /** Idem, la connexion restant ouverte après la réponse jusqu'à {@code hangUp}. */
    private static ServerSocket terminal(String answer, CountDownLatch release, CountDownLatch hangUp)
            throws Exception {
        // Port 0 picks a free port; the backlog is one and only the loopback address is bound.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                // readLine returns at the first newline or when the gateway closes its side; the
                // frame content itself is not checked.
                new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                release.await();
                if (answer != null) {
                    socket.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                }
                hangUp.await();
            } catch (Exception ignored) {
            }
        }).start();
        return server;
    }

    /**
     * Each checkout carries a sale number and an attempt id, so the later events can be matched
     * back to it.
     */
    private static JSONObject checkout(int port) throws Exception {
        return new JSONObject().put("trame", "CZ0040300").put("host", "127.0.0.1")
                .put("port", port).put("saleNum", "S7").put("attemptId", "T7");
    }

    @Test
    public void checkoutRepliesAtOnceThenEmitsTheTerminalAnswerOrAnUnknownResult() throws Exception {
        Page page = new Page(Page.launch());
        CountDownLatch release = new CountDownLatch(1);
        try (ServerSocket answering = terminal("AE0021OK", release)) {
            // The result object is empty: the bridge answers before the terminal does, since
            // release is still held.
            assertEquals(0, page.request("payment.caisseap.checkout", checkout(answering.getLocalPort()))
                    .getJSONObject("result").length());
            release.countDown();
            JSONObject result = page.awaitEvent("payment.result", 30);
            assertEquals("AE0021OK", result.getString("trame"));
            assertEquals("S7", result.getString("saleNum"));
            assertEquals("T7", result.getString("attemptId"));
        }
        // With a null answer, the terminal closes after reading, and the event reports
        // UNKNOWN_RESULT because the frame had already gone out.
        try (ServerSocket silent = terminal(null, new CountDownLatch(0))) {
            page.request("payment.caisseap.checkout", checkout(silent.getLocalPort()));
            JSONObject failed = page.awaitEvent("payment.failed", 30);
            assertEquals("UNKNOWN_RESULT", failed.getString("code"));
            assertEquals("T7", failed.getString("attemptId"));
        }
        // Without trame and port, the payload is refused as invalid.
        JSONObject invalid = page.request("payment.caisseap.checkout", new JSONObject().put("host", "127.0.0.1"));
        assertEquals("invalid_payload", invalid.getJSONObject("error").getString("code"));
    }

    /** Issue rendue par la passerelle : "success:…", "failure:…" ou "unknown:…". */
    private static final class Outcome implements CaisseApGateway.ResultListener {
        /**
         * next waits up to 30 seconds and returns null on timeout, which then fails the equality
         * check.
         */
        final BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();

        @Override public void onSuccess(String reponseCaisse, String saleNum) {
            outcomes.add("success:" + reponseCaisse);
        }

        @Override public void onFailure(String reason) {
            outcomes.add("failure:" + reason);
        }

        @Override public void onUnknown(String reason) {
            outcomes.add("unknown:" + reason);
        }

        String next() throws InterruptedException {
            return outcomes.poll(30, TimeUnit.SECONDS);
        }
    }

    @Test
    public void gatewayOutcomesAnsweredTimedOutUnreachableAndBusy() throws Exception {
        EthernetCaisseApGateway gateway = new EthernetCaisseApGateway(500, 500);
        Outcome outcome = new Outcome();
        CountDownLatch release = new CountDownLatch(1);
        try (ServerSocket slow = terminal("AE0021OK", release)) {
            gateway.checkoutPayment("CZ0040300", "127.0.0.1", slow.getLocalPort(), "S1", outcome);
            // The same gateway gets a second checkout while the first is still held by release.
            gateway.checkoutPayment("CZ0040300", "127.0.0.1", slow.getLocalPort(), "S2", outcome);
            // The second call is refused at once as busy. The first, held past the 500 ms
            // settings, then ends as unknown rather than failed.
            assertEquals("failure:TPE en cours d'utilisation", outcome.next());
            assertEquals("unknown:TPE sans réponse", outcome.next());
            release.countDown();
        }
        try (ServerSocket answering = terminal("AE0021OK", new CountDownLatch(0))) {
            new EthernetCaisseApGateway(500, 500)
                    .checkoutPayment("CZ0040300", "127.0.0.1", answering.getLocalPort(), "S3", outcome);
            assertEquals("success:AE0021OK", outcome.next());
        }
        CountDownLatch hangUp = new CountDownLatch(1);
        // This terminal answers but keeps the socket open, so success must come from the answer
        // line, not from the connection closing.
        try (ServerSocket keepsOpen = terminal("AE0021OK", new CountDownLatch(0), hangUp)) {
            new EthernetCaisseApGateway(500, 500)
                    .checkoutPayment("CZ0040300", "127.0.0.1", keepsOpen.getLocalPort(), "S5", outcome);
            assertEquals("success:AE0021OK", outcome.next());
            hangUp.countDown();
        }
        int closedPort;
        // Closing the server frees the port, so nothing listens there and the later connect is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        new EthernetCaisseApGateway(500, 500).checkoutPayment("CZ0040300", "127.0.0.1", closedPort, "S4", outcome);
        assertEquals("failure:TPE non joignable", outcome.next());
    }

    @Test
    public void fallbackReportsUnknownOnlyOnceTheFrameWasSent() throws Exception {
        Outcome sent = new Outcome();
        // Fallback with the frame already sent reports unknown; without it, it reports a plain
        // failure.
        EthernetCaisseApGateway.deliverFallback(new EthernetCaisseApGateway.OnceListener(sent), true, "S");
        assertEquals("unknown:Résultat du paiement inconnu", sent.next());
        Outcome notSent = new Outcome();
        EthernetCaisseApGateway.OnceListener once = new EthernetCaisseApGateway.OnceListener(notSent);
        EthernetCaisseApGateway.deliverFallback(once, false, "S");
        // OnceListener forwards only the first outcome, so this second fallback is swallowed and
        // the queue is empty after one read.
        EthernetCaisseApGateway.deliverFallback(once, true, "S");
        assertEquals("failure:Erreur interne du paiement", notSent.next());
        assertTrue(notSent.outcomes.isEmpty());
    }

    @Test
    public void maskHidesTheCardFieldAndLongDigitRuns() {
        assertEquals("AA016************7890CZ0040300", EthernetCaisseApGateway.mask("AA0164970101234567890CZ0040300"));
        assertEquals("AA002****BB0011", EthernetCaisseApGateway.mask("AA00212BB0011"));
        assertEquals("ZZ9X ************3456", EthernetCaisseApGateway.mask("ZZ9X 4970101234563456"));
        assertEquals("AA-**************3456", EthernetCaisseApGateway.mask("AA-014970101234563456"));
        assertEquals("AA010123", EthernetCaisseApGateway.mask("AA010123"));
        // Null input passes through as null.
        assertNull(EthernetCaisseApGateway.mask(null));
    }
}
