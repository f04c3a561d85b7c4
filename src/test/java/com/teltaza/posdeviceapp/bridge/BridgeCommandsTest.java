/*
 * Drives the page-to-app bridge end to end. Most tests launch MainActivity, open a Page on its
 * Gecko session and post requests by command name. They then check replies, broadcasts, log lines
 * or files. Error replies carry ok set to false and an error code, which errorCode extracts. The
 * last two tests exercise PendingEventQueue and LastPaymentResult directly with explicit
 * timestamps, so capacity, age limits and retention are checked without waiting.
 */
package com.teltaza.posdeviceapp.bridge;

import static com.teltaza.posdeviceapp.Page.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.teltaza.posdeviceapp.Page;
import com.teltaza.posdeviceapp.ui.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridgeCommandsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fails the test unless the reply is an error, then returns its code so the caller compares
     * one string.
     */
    private static String errorCode(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("ok"));
        return reply.getJSONObject("error").getString("code");
    }

    @Test
    public void unknownCommandsAndMalformedRequestsStillGetAReply() throws Exception {
        Page page = new Page(Page.launch());
        // An unknown command must still be answered, with unknown_command, rather than dropped.
        assertEquals("unknown_command", errorCode(page.request("printer.explode", null)));

        // These three posts lack an id, lack a command, or are not an object; whatever they
        // produce is skipped by awaitReply, which matches on id.
        page.port.postFromPage(new JSONObject().put("command", "system.version"));
        page.port.postFromPage(new JSONObject().put("id", "sans-commande"));
        page.port.postFromPage("pas un objet");
        String id = page.send("system.version", null);
        // Getting this reply shows the malformed messages did not stop the bridge from handling
        // later requests.
        assertEquals("V4.2.8-android7", page.awaitReply(id).getJSONObject("result").getString("version"));
    }

    @Test
    public void identityAndUpgradeAreBroadcastToTheCompanion() throws Exception {
        Page page = new Page(Page.launch());
        page.request("system.setDeviceIdentity", new JSONObject().put("deviceCode", "D1").put("licenseKey", "K9"));
        page.request("system.upgrade", null);
        // An empty device code is refused with invalid_payload and sends no broadcast, which is
        // why exactly one identity intent is counted below.
        assertEquals("invalid_payload", errorCode(page.request("system.setDeviceIdentity",
                new JSONObject().put("deviceCode", "").put("licenseKey", "K9"))));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent identity = sent.stream().filter(i -> i.getAction().endsWith(".SET_IDENTITY")).findFirst().get();
        // Identity intents are addressed to the companion package only, not sent to every
        // receiver.
        assertEquals("com.teltaza.posdevicecompanion", identity.getPackage());
        assertEquals("D1", identity.getStringExtra("deviceCode"));
        assertEquals("K9", identity.getStringExtra("licenseKey"));
        assertEquals(1, sent.stream().filter(i -> i.getAction().endsWith(".SET_IDENTITY")).count());
        assertTrue(sent.stream().anyMatch(i -> "com.teltaza.posdevicecompanion.UPGRADE_APP".equals(i.getAction())));
    }

    @Test
    public void paymentEventsWithNoPageAreDrainedOnceAndLastResultsAreFoundMasked() throws Exception {
        MainActivity activity = Page.launch();
        Page first = new Page(activity);
        CountDownLatch pageGone = new CountDownLatch(1);
        // A loopback terminal on a free port. Its thread reads the frame line, then waits until
        // the first page has disconnected before answering.
        try (ServerSocket terminal = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = terminal.accept()) {
                    new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    pageGone.await();
                    socket.getOutputStream().write("AA0164970101234567890\n".getBytes());
                } catch (Exception ignored) {
                }
            }).start();
            // Checkout replies at once; the payment result comes later as an event, which by then
            // has no page to go to.
            first.request("payment.caisseap.checkout", new JSONObject().put("trame", "AA003123")
                    .put("host", "127.0.0.1").put("port", terminal.getLocalPort())
                    .put("saleNum", "S1").put("attemptId", "A1"));
            // Disconnecting before the answer forces the bridge to queue the payment event instead
            // of posting it.
            first.port.disconnectFromPage();
            pageGone.countDown();
            // Polls the log for about five seconds (500 rounds of 10 ms), because the terminal's
            // answer is handled off the test thread.
            for (int i = 0; i < 500 && !logged("NativeBridge", "mis en attente"); i++) {
                Thread.sleep(10);
            }
        }

        // A new Page on the same activity plays the reloaded page that collects what was queued.
        Page page = new Page(activity);
        JSONObject drained = page.request("bridge.drainEvents", null).getJSONObject("result");
        assertEquals(1, drained.getInt("count"));
        JSONObject event = new JSONArray(drained.getString("json")).getJSONObject(0);
        assertEquals("payment.result", event.getString("event"));
        // Draining empties the queue, so a second drain reports zero.
        assertEquals(0, page.request("bridge.drainEvents", null).getJSONObject("result").getInt("count"));

        JSONObject last = page.request("payment.lastResult", new JSONObject().put("attemptId", "A1"))
                .getJSONObject("result");
        assertTrue(last.getBoolean("found"));
        // The stored result holds the masked frame, not the raw answer the terminal sent.
        assertEquals("AA016************7890",
                new JSONObject(last.getString("json")).getJSONObject("payload").getString("trame"));
        // Lookup also works by sale number, and an attempt id that was never saved finds nothing.
        assertTrue(page.request("payment.lastResult", new JSONObject().put("saleNum", "S1"))
                .getJSONObject("result").getBoolean("found"));
        assertFalse(page.request("payment.lastResult", new JSONObject().put("attemptId", "A2"))
                .getJSONObject("result").getBoolean("found"));
    }

    @Test
    public void cleanLogsEmptiesTheLogsFolderAndAppendLogWritesAtItsLevel() throws Exception {
        Page page = new Page(Page.launch());
        File logs = new File(app.getFilesDir(), "logs");
        // mkdirs returns false if the folder already exists, so this also checks that the test
        // starts from a fresh logs folder.
        assertTrue(logs.mkdirs() && new File(logs, "verifone.log").createNewFile());
        page.request("remote.cleanLogs", null);
        assertEquals(0, logs.list().length);

        // The first line is sent at severe level, the second with no level; both must reach the
        // page's log tag.
        page.request("remote.appendLog", new JSONObject().put("level", "severe").put("message", "alerte page"));
        page.request("remote.appendLog", new JSONObject().put("message", "info page"));
        // logs().contains needs a whole line equal to the message, while logged only looks for a
        // substring.
        assertTrue(Page.logs("teltaza-devices-gwt").contains("alerte page"));
        assertTrue(logged("teltaza-devices-gwt", "info page"));
    }

    @Test
    public void placeholderCommandsAnswerNotImplementedWithTheirName() throws Exception {
        Page page = new Page(Page.launch());
        // Each placeholder command must answer not_implemented and name itself in the message.
        for (String command : new String[]{"storage.save", "storage.find", "remote.startSession", "remote.stopSession"}) {
            JSONObject reply = page.request(command, null);
            assertEquals("not_implemented", errorCode(reply));
            assertTrue(reply.getJSONObject("error").getString("message").contains(command));
        }
    }

    @Test
    public void pendingQueueKeepsOnlyFreshPaymentEventsWithinItsCapacity() throws Exception {
        // Times are passed in milliseconds, and age is measured against the time given to drain.
        PendingEventQueue queue = new PendingEventQueue();
        // These two are stamped 0, older than MAX_AGE_MS when drained at 1000 + MAX_AGE_MS, so
        // neither can reach the drain below.
        queue.add("printer.done", null, 0);
        queue.add("payment", null, 0);
        // CAPACITY + 1 progress events at time 1000 is one more than fits; the oldest, n = 0, is
        // pushed out, so n = 1 comes first.
        for (int i = 0; i <= PendingEventQueue.CAPACITY; i++) {
            queue.add("payment.progress", new JSONObject().put("n", i), 1_000);
        }
        assertEquals(PendingEventQueue.CAPACITY, queue.size());
        // Draining exactly MAX_AGE_MS after the events still returns them, so the limit is
        // inclusive, and ageMs reports that difference.
        JSONArray drained = queue.drain(1_000 + PendingEventQueue.MAX_AGE_MS);
        assertEquals(1, drained.getJSONObject(0).getJSONObject("payload").getInt("n"));
        assertEquals(PendingEventQueue.MAX_AGE_MS, drained.getJSONObject(0).getLong("ageMs"));

        queue.add("payment.failed", null, 0);
        // One millisecond past the limit, the failed event is dropped and the drain is empty.
        assertEquals(0, queue.drain(PendingEventQueue.MAX_AGE_MS + 1).length());
    }

    @Test
    public void lastResultsKeepTheNewestTwentyResultEventsOnly() throws Exception {
        // Saves take explicit times, which find reports back in the at field.
        LastPaymentResult results = new LastPaymentResult(app);
        results.save("payment.progress", new JSONObject().put("attemptId", "P"), 1);
        // A progress event is not a result and is not stored.
        assertNull(results.find("P", null));
        // Saves KEEP + 1 results, alternating failed and verifone results, at times 0 to KEEP. The
        // oldest, A0, falls out, while A1 at time 1 remains.
        for (int i = 0; i <= LastPaymentResult.KEEP; i++) {
            results.save(i % 2 == 0 ? "payment.failed" : "payment.verifoneResult",
                    new JSONObject().put("attemptId", "A" + i).put("saleNum", "S"), i);
        }
        assertNull(results.find("A0", null));
        assertEquals(1, results.find("A1", null).getLong("at"));
        // With no criteria, or with an empty attempt id and sale number S, find returns the newest
        // result, saved at KEEP.
        assertEquals(LastPaymentResult.KEEP, results.find(null, null).getLong("at"));
        assertEquals(LastPaymentResult.KEEP, results.find("", "S").getLong("at"));
        // A non-empty attempt id that matches nothing yields null even though the sale number
        // matches; find does not fall back to the sale number.
        assertNull(results.find("A99", "S"));
    }
}
