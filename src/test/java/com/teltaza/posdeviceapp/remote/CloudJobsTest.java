/*
 * Runs the upload, sale-number audio and network-diagnosis requests through Page against a local
 * HTTPS server from CloudServer, then inspects what reached that server's temporary directories.
 * Each test gets fresh upload and audio folders and a fresh server from the Before/After pair, so
 * one test's files cannot affect another. Uploads are found by path, with the licence key before
 * the device code, and arrived() requires exactly one file there. Audio is checked through
 * Robolectric's MediaPlayer shadow and through the app's files directory, which serves as the
 * download cache.
 */
package com.teltaza.posdeviceapp.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpsServer;
import com.teltaza.posdeviceapp.Page;
import com.teltaza.posdeviceapp.core.PosLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cloud.CloudServer;

/** Envois, audio et diagnostic réseau contre le remplaçant du cloud (stubs/cloud). */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Folder where the server writes received uploads; tests read from it and can also block an
     * upload by planting a file in it.
     */
    private Path uploads;
    /**
     * Folder the server serves audio from, so writing or deleting a file here decides whether a
     * download can succeed.
     */
    private Path audio;
    private HttpsServer cloud;

    @Before
    public void startCloud() throws Exception {
        uploads = Files.createTempDirectory("uploads");
        audio = Files.createTempDirectory("audio");
        // The trust store path comes from the test JVM's javax.net.ssl.trustStore property; if
        // that property is unset, null is passed.
        cloud = CloudServer.start(uploads, audio, System.getProperty("javax.net.ssl.trustStore"), "changeit");
    }

    @After
    public void stopCloud() {
        // A delay of 0 closes the server at once, without waiting for exchanges still in progress.
        cloud.stop(0);
    }

    /**
     * Both fields are needed for an upload; tests that leave one out expect invalid_payload.
     */
    private static JSONObject identity(String deviceCode) throws Exception {
        return new JSONObject().put("deviceCode", deviceCode).put("licenseKey", "K9");
    }

    /**
     * Returns null on success, so assertNull(errorCode(...)) means the request succeeded; a failed
     * reply with no error.code throws JSONException.
     */
    private static String errorCode(JSONObject reply) throws Exception {
        return reply.getBoolean("ok") ? null : reply.getJSONObject("error").getString("code");
    }

    /** Le seul fichier arrivé sous {@code path}. */
    private File arrived(String path) {
        // listFiles returns null when the folder is missing, so an upload that never arrived fails
        // here with a NullPointerException before the count is checked.
        File[] files = uploads.resolve(path).toFile().listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void logsVerifoneLogsAndScreenshotsArriveUnderTheDeviceIdentity() throws Exception {
        Page.newProcessLog();
        Page page = new Page(Page.launch());
        PosLogger.i("Test", "ligne à envoyer");
        // mkdirs must return true, so the logs folder must not exist yet when this test starts.
        File logs = new File(app.getFilesDir(), "logs");
        assertTrue(logs.mkdirs());
        Files.write(new File(logs, "verifone-1.log").toPath(), "tpe".getBytes(StandardCharsets.UTF_8));

        // All three requests share one identity, so each kind of upload is told apart only by its
        // own folder prefix.
        assertNull(errorCode(page.request("remote.sendLogs", identity("D1"))));
        assertNull(errorCode(page.request("remote.sendVerifoneLogs", identity("D1"))));
        assertNull(errorCode(page.request("remote.sendScreenshot", identity("D1"))));

        StringBuilder logText = new StringBuilder();
        // Every entry must start with poslog.log, which also admits rotated parts; their text is
        // joined before the logged line is searched for.
        try (ZipFile zip = new ZipFile(arrived("log/android/K9/D1"))) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                assertTrue(entry.getName().startsWith("poslog.log"));
                logText.append(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // The logger is expected to write the tag in brackets in front of the message.
        assertTrue(logText.toString().contains("[Test] ligne à envoyer"));
        // The second archive keeps the log file's own name as its entry name.
        try (ZipFile zip = new ZipFile(arrived("log/verifone/K9/D1"))) {
            assertEquals("tpe", new String(zip.getInputStream(zip.getEntry("verifone-1.log")).readAllBytes(),
                    StandardCharsets.UTF_8));
        }
        // Only the two-byte JPEG start marker is checked, not the image itself.
        byte[] jpeg = Files.readAllBytes(arrived("log/android/screenshot/K9/D1").toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void uploadsWithoutIdentityOrRefusedByTheServerFail() throws Exception {
        Page page = new Page(Page.launch());
        assertEquals("invalid_payload", errorCode(page.request("remote.sendLogs",
                new JSONObject().put("deviceCode", "D1"))));
        assertEquals("invalid_payload", errorCode(page.request("remote.sendScreenshot",
                new JSONObject().put("licenseKey", "K9"))));
        // Un fichier là où le serveur range les envois : il refuse.
        Files.createDirectories(uploads.resolve("log/android/K9"));
        // D2 is used instead of D1 so the blocking file affects only this upload; the server's
        // refusal must surface as upload_failed.
        Files.createFile(uploads.resolve("log/android/K9/D2"));
        assertEquals("upload_failed", errorCode(page.request("remote.sendLogs", identity("D2"))));
    }

    @Test
    public void saleNumAudioIsDownloadedOnceThenPlayedFromTheCache() throws Exception {
        // Three bytes let cached.length() confirm later that the whole file was copied into the
        // cache.
        Files.write(audio.resolve("042.mp3"), new byte[]{1, 2, 3});
        File cached = new File(app.getFilesDir(), "042.mp3");
        // Media info is registered for the local cache path, not the server URL, so playback works
        // only if the player is given the cached file; 1000 ms is the duration and 0 the
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created, so the number of plays can be counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Page page = new Page(Page.launch());

        assertNull(errorCode(page.request("media.playSaleNumAudio", new JSONObject().put("fileName", "042.mp3"))));
        assertEquals(3, cached.length());
        // With the source gone, the second request can succeed only from the cache.
        Files.delete(audio.resolve("042.mp3"));
        assertNull(errorCode(page.request("media.playSaleNumAudio", new JSONObject().put("fileName", "042.mp3"))));
        // Two players means one per request, so the cached copy is still played.
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

        assertEquals("download_failed", errorCode(page.request("media.playSaleNumAudio",
                new JSONObject().put("fileName", "043.mp3"))));
        // A failed download leaves no file under the cache name.
        assertFalse(new File(app.getFilesDir(), "043.mp3").exists());
        // Connexion coupée en plein téléchargement : rien ne reste sous le nom du cache.
        cloud.createContext("/audio/mp3/044.mp3", exchange -> {
            // Length 0 selects a chunked response; two bytes are sent and the handler then throws,
            // so the body ends early.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[]{1, 2});
            exchange.getResponseBody().flush();
            throw new IOException("coupure");
        });
        assertEquals("download_failed", errorCode(page.request("media.playSaleNumAudio",
                new JSONObject().put("fileName", "044.mp3"))));
        assertFalse(new File(app.getFilesDir(), "044.mp3").exists());
        // A name with a parent-directory segment is refused, as is a payload with no fileName.
        assertEquals("invalid_payload", errorCode(page.request("media.playSaleNumAudio",
                new JSONObject().put("fileName", "../042.mp3"))));
        assertEquals("invalid_payload", errorCode(page.request("media.playSaleNumAudio", new JSONObject())));
    }

    @Test
    public void networkDiagnosisPassesEveryStepThenIsThrottled() throws Exception {
        Page page = new Page(Page.launch());
        JSONObject first = page.request("network.diagnose", new JSONObject().put("reason", "test"))
                .getJSONObject("result");
        assertTrue(first.isNull("failedStep"));
        String summary = first.getString("summary");
        // The summary lists each step: DNS for the configured host, then TCP, then the HTTPS
        // status code.
        assertTrue(summary, summary.contains("device.pos-vendor.example : DNS OK")
                && summary.contains("TCP OK") && summary.contains("HTTPS 200"));
        assertTrue(Page.logged("NetDiag", "[test] "));

        // A second run straight after, even with an empty payload, reports throttled and carries
        // the first run's summary.
        JSONObject second = page.request("network.diagnose", new JSONObject()).getJSONObject("result");
        assertTrue(second.getBoolean("throttled"));
        assertEquals(summary, second.getString("summary"));
    }
}
