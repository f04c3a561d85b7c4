/*
 * Checks the jobs Android starts outside the main activity. Each test drives one entry point
 * through Robolectric: the boot receiver, the default uncaught-exception handler, the rotating log
 * file, the file provider and the remote agent service. Each then asserts on shadows or on the
 * lines PosLogger writes under a tag. The tests share only the application object. The log-file
 * test first calls Page.newProcessLog, because static logger state survives from earlier tests.
 */
package com.teltaza.posdeviceapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.teltaza.posdeviceapp.core.PosAppExceptionHandler;
import com.teltaza.posdeviceapp.core.PosLogger;
import com.teltaza.posdeviceapp.remote.RemoteAgentService;
import com.teltaza.posdeviceapp.ui.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Jobs lancés par Android hors de MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AndroidJobsTest {

    /**
     * Robolectric's application for this test; broadcasts, started activities and written files
     * are all read back through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootCompletedStartsMainActivityInANewTaskAndOtherActionsAreIgnored() {
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        // Broadcast delivery is queued on the main looper; without idling, no receiver runs and
        // the null check below would pass for the wrong reason.
        shadowOf(Looper.getMainLooper()).idle();
        // The locked-boot action must start nothing, so the queue of started activities is still
        // empty here.
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The activity is started from a receiver context, which has no task of its own, so the
        // new-task flag has to be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void uncaughtExceptionsAreLoggedAndPassedOnExceptWynidOnes() throws Exception {
        // The process default is already the app's handler by the time the test runs; the handler
        // built below is separate, so only its own delegate list is inspected.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof PosAppExceptionHandler);
        List<Throwable> passedOn = new ArrayList<>();
        // The lambda plays the next handler in the chain and collects each throwable handed on to
        // it.
        PosAppExceptionHandler handler = new PosAppExceptionHandler((thread, e) -> passedOn.add(e));

        IllegalStateException crash = new IllegalStateException("panne");
        handler.uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, passedOn.get(0));
        assertTrue(Page.logged("UncaughtException", "Uncaught exception on thread"));

        RuntimeException wynid = new RuntimeException("sdk");
        // Only the cause carries a frame whose class starts with wynid; the wrapping exception has
        // the test's own frames, so the handler has to look through to the cause to absorb it.
        wynid.setStackTrace(new StackTraceElement[]{
                new StackTraceElement("wynid.Terminal", "run", "Terminal.java", 1)});
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("enveloppe", wynid));
        // Still one entry: the wrapped wynid crash was logged as absorbed and not handed on.
        assertEquals(1, passedOn.size());
        assertTrue(Page.logged("UncaughtException", "absorbée"));
    }

    @Test
    public void logLinesGoToTheRotatingLogFile() throws Exception {
        Page.newProcessLog();
        PosLogger.i("Test", "ligne du fichier de log");
        // Flushing first makes buffered lines reach disk before the files are read.
        PosLogger.flush();
        File[] files = PosLogger.logFiles(app);
        StringBuilder text = new StringBuilder();
        // Rotation can spread lines over several files, so all of them are concatenated before
        // searching.
        for (File file : files) {
            text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        // The line format checked is the level, then the tag, each in brackets, then the message.
        assertTrue(files[0].getName().startsWith("poslog.log"));
        assertTrue(text.toString().contains("[INFO] [Test] ligne du fichier de log"));
    }

    @Test
    public void fileProviderServesTheAppFilesAsContentUris() throws Exception {
        File file = new File(app.getFilesDir(), "ticket.txt");
        Files.write(file.toPath(), "ticket".getBytes(StandardCharsets.UTF_8));

        // FileProvider rejects an authority that no declared provider uses, so this string must
        // match the app's provider; what comes back is a content URI, not a file path.
        Uri uri = FileProvider.getUriForFile(app, "com.teltaza.posdeviceapp.provider", file);
        assertEquals("content", uri.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("ticket", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void remoteAgentServiceLogsThatItIsNotImplementedAndStops() {
        ServiceController<RemoteAgentService> service = Robolectric.buildService(RemoteAgentService.class).create();
        // The log line and the self-stop are both checked after one start command.
        service.startCommand(0, 1);
        assertTrue(Page.logged("RemoteAgentService", "pas encore implémenté"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
