/*
 * Runs the app as a line-based bridge: main runs the run method through JUnit under Robolectric
 * and exits with 0 or 1 depending on its outcome. run starts CloudServer, queues stdin lines from
 * a daemon thread and launches MainActivity. It then loops every 10 ms: it advances the main
 * looper by the real time elapsed, opens a port on each newly resumed activity, prints app
 * messages to the real stdout and posts input requests to the port. It tracks unanswered ids until
 * input ends and the app goes quiet, or until the maximum wait passes.
 */
package com.teltaza.posdeviceapp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.teltaza.posdeviceapp.R;
import com.teltaza.posdeviceapp.ui.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cloud.CloudServer;

/**
 * Démarre PosDeviceApp sous Robolectric (l'hôte Android ici) puis joue la page : une requête
 * JSON {id, command, payload} par ligne sur stdin, chaque réponse ou événement en une ligne JSON
 * sur stdout, le journal de l'app sur stderr. Ce n'est pas un test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Silence après la dernière réponse avant de s'arrêter, et attente maximale en fin d'entrée. */
    private static final long QUIET_MS = 3_000;
    private static final long MAX_WAIT_MS = 240_000;

    public static void main(String[] args) throws Exception {
        // stdout ne porte que les messages de l'app vers la page.
        System.setOut(System.err);
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Bound to file descriptor 1 directly, so it still reaches the real stdout after main has
     * redirected System.out; autoflush sends each line out at once.
     */
    private final PrintStream page = new PrintStream(
            new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    /**
     * Filled through the consumer handed to connectNative each time the app posts to the port, and
     * drained only by the main loop.
     */
    private final BlockingQueue<Object> fromApp = new LinkedBlockingQueue<>();
    private final Set<String> pending = new HashSet<>();

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.err;
        // Le remplaçant du cloud, sous le même fournisseur TLS que l'app.
        CloudServer.start(Paths.get("target/cloud/uploads"), Paths.get("stubs/cloud/audio").toAbsolutePath(),
                "target/cloud.jks", "changeit");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread stdin = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                System.err.println("lecture de stdin interrompue : " + e);
            }
            // An empty string marks the end of input and is added after EOF or a read error, so a
            // blank line in the input also ends it.
            lines.add("");
        });
        // Daemon, so a readLine still blocked on stdin does not keep the JVM running.
        stdin.setDaemon(true);
        stdin.start();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcher).setup();
        Activity connected = null;
        WebExtension.Port port = null;
        boolean endOfInput = false;
        long lastActivity = System.currentTimeMillis();
        long endedAt = 0;
        long clock = System.currentTimeMillis();
        while (true) {
            // L'horloge d'Android suit le temps réel : heartbeat et chiens de garde tournent.
            long now = System.currentTimeMillis();
            // Example: if the last pass took 12 ms, the looper runs the tasks due within those 12
            // ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;

            Activity current = resumed();
            // The old port is left as it is; connectNative may give null, and then later requests
            // are not posted.
            if (current != null && current != connected) {
                // Page (re)chargée : le content-script se reconnecte au pont.
                connected = current;
                GeckoView view = current.findViewById(R.id.geckoview);
                port = view.getSession().connectNative("posdevice", fromApp::add);
            }
            for (Object message; (message = fromApp.poll()) != null; ) {
                page.println(message);
                // A message without an id removes "", which pending never holds, because requests
                // without an id are never added.
                pending.remove(((JSONObject) message).optString("id"));
                lastActivity = now;
            }
            for (String line; !endOfInput && (line = lines.poll()) != null; ) {
                if (line.isEmpty()) {
                    endOfInput = true;
                    endedAt = now;
                    break;
                }
                JSONObject request = new JSONObject(line);
                if (request.has("id")) pending.add(request.optString("id"));
                registerAudio(request);
                if (port != null) port.postFromPage(request);
                lastActivity = now;
            }
            // Example: input ends at t and the last reply comes at t+1 s with nothing pending, so
            // the loop stops just after t+4 s; if a reply never arrives, it stops at t+240 s.
            if (endOfInput && ((pending.isEmpty() && now - lastActivity > QUIET_MS)
                    || now - endedAt > MAX_WAIT_MS)) {
                break;
            }
            Thread.sleep(10);
        }
        Activity last = resumed();
        // A recreated activity is not the controller's, so it is finished on its own; the final
        // idle runs the tasks that teardown posted.
        if (last != null && last != controller.get()) {
            last.finish();
        }
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the first resumed activity, or null when none is, which the loop reads as no page to
     * connect to yet.
     */
    private static Activity resumed() {
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED)) {
            return activity;
        }
        return null;
    }

    /** Le MediaPlayer de Robolectric ne lit que les sources qu'on lui a déclarées. */
    private void registerAudio(JSONObject request) {
        if (!"media.playSaleNumAudio".equals(request.optString("command"))) return;
        // A missing payload gives an empty name, so the declared path is the files directory
        // itself; each source gets a 1000 ms duration and no preparation delay.
        String name = request.optJSONObject("payload") == null ? ""
                : request.optJSONObject("payload").optString("fileName");
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), name);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
}
