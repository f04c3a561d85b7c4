/*
 * Runs the terminal's single full-screen activity. On creation it builds a command dispatcher,
 * registers the command handlers on it, and connects a native bridge to a GeckoView web engine
 * that loads the device-check page. Self-rescheduling runnables on one main-thread Handler keep
 * the terminal alive: a heartbeat broadcast to the companion package, a staleness health check
 * that recreates the activity, and a lock-task check that re-enables kiosk mode. A one-shot load
 * watchdog asks for a relaunch and kills the process. A process-wide deque of Gecko content losses
 * acts as a circuit breaker against recreation loops, and onDestroy undoes what onCreate set up.
 */
package com.teltaza.posdeviceapp.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.teltaza.posdeviceapp.R;
import com.teltaza.posdeviceapp.bridge.BridgeDispatcher;
import com.teltaza.posdeviceapp.bridge.NativeBridge;
import com.teltaza.posdeviceapp.bridge.handlers.CaisseApCommandHandler;
import com.teltaza.posdeviceapp.bridge.handlers.MediaCommandHandler;
import com.teltaza.posdeviceapp.bridge.handlers.NetworkCommandHandler;
import com.teltaza.posdeviceapp.bridge.handlers.PendingCommandHandlers;
import com.teltaza.posdeviceapp.bridge.handlers.PrinterCommandHandler;
import com.teltaza.posdeviceapp.bridge.handlers.RemoteLogCommandHandler;
import com.teltaza.posdeviceapp.bridge.handlers.ScreenshotCommandHandler;
import com.teltaza.posdeviceapp.bridge.handlers.SystemCommandHandler;
import com.teltaza.posdeviceapp.core.AppConfig;
import com.teltaza.posdeviceapp.core.EmergencyUnlock;
import com.teltaza.posdeviceapp.core.PosLogger;
import com.teltaza.posdeviceapp.engine.WebEngineController;
import com.teltaza.posdeviceapp.engine.WebEngineNavigationListener;
import com.teltaza.posdeviceapp.hardware.payment.caisseap.EthernetCaisseApGateway;
import com.teltaza.posdeviceapp.hardware.printer.PrintSession;
import com.teltaza.posdeviceapp.hardware.usb.UsbPermissionGate;
import com.teltaza.posdeviceapp.hardware.usb.UsbPermissionWarmup;
import com.teltaza.posdeviceapp.remote.net.NetworkStateWatcher;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.geckoview.GeckoView;

/** Activité principale de la borne (orchestrateur). Compose le pont natif, le contrôleur GeckoView et le mode kiosque. */
public class MainActivity extends Activity implements SystemCommandHandler.ActivityController, UsbPermissionGate {

    private static final String TAG = "MainActivity";
    /**
     * Every broadcast sent from this activity (heartbeat, relaunch, emergency unlock) is limited
     * to this package through setPackage, so only that app receives it.
     */
    private static final String COMPANION_PACKAGE = "com.teltaza.posdevicecompanion";
    /**
     * Period of runHealthCheck; the first check also runs one full interval after onCreate.
     */
    private static final long HEALTH_CHECK_INTERVAL_MS = 60_000L;
    private static final String RELAUNCH_APP_ACTION = "com.teltaza.posdevicecompanion.RELAUNCH_APP";
    private static final String HEARTBEAT_ACTION = "com.teltaza.posdevicecompanion.HEARTBEAT";
    /** Intervalle du signal périodique envoyé au Companion. */
    private static final long HEARTBEAT_INTERVAL_MS = 15_000L;
    /** Délai avant auto-guérison si aucune page ne finit de charger. */
    private static final long GECKO_LOAD_TIMEOUT_MS = 30_000L;
    private static final String EMERGENCY_UNLOCK_ACTION = "com.teltaza.posdevicecompanion.EMERGENCY_UNLOCK";
    /**
     * The finger must stay down inside the corner this long, without lifting, leaving the zone or
     * adding a second pointer, before the unlock dialog opens.
     */
    private static final long EMERGENCY_UNLOCK_PRESS_DURATION_MS = 3_000L;
    /**
     * Side of the square top-right touch zone in dp; onCreate converts it to pixels, e.g. density
     * 2.0 gives 144 px.
     */
    private static final int EMERGENCY_UNLOCK_CORNER_DP = 72;
    /** Temporisation avant une nouvelle tentative après un échec de chargement. */
    private static final long RETRY_DELAY_MS = 3_000L;
    /**
     * Period of runForegroundCheck, which re-enables kiosk mode when lock-task mode has dropped.
     */
    private static final long FOREGROUND_CHECK_INTERVAL_MS = 30_000L;

    /** Au-delà de CONTENT_GONE_MAX_IN_WINDOW pertes de contenu Gecko dans une fenêtre de 5 minutes, le disjoncteur arrête les recréations automatiques. */
    private static final long CONTENT_GONE_WINDOW_MS = 5 * 60_000L;
    /**
     * The breaker trips when the deque size exceeds this after the new loss is added, so the
     * fourth loss inside the window is the first one that is not recovered.
     */
    private static final int CONTENT_GONE_MAX_IN_WINDOW = 3;

    /** Compteur de MainActivity vivantes dans ce process : plus d'une = deux pages,
     *  donc deux sessions TPE concurrentes. Faux positif possible lors d'une
     *  recréation (nouvelle instance créée avant la destruction de l'ancienne). */
    private static final AtomicInteger LIVE_INSTANCES = new AtomicInteger();

    /** Trace la création de l'instance pour vérifier le mono-page. */
    private void logInstanceCreated(Bundle savedInstanceState) {
        // Incremented only after the premature-launch check has passed; onDestroy decrements only
        // when kioskController is non-null, so instances that exit early are never counted.
        int count = LIVE_INSTANCES.incrementAndGet();
        Intent intent = getIntent();
        // The identity hash in hex tells apart two instances that coexist, which the creation and
        // destruction log lines both print.
        String detail = "instance=" + Integer.toHexString(System.identityHashCode(this))
                + ", vivantes=" + count
                + ", récréation=" + (savedInstanceState != null)
                + ", action=" + (intent == null ? null : intent.getAction())
                + ", flags=0x" + (intent == null ? "0" : Integer.toHexString(intent.getFlags()))
                + ", tâche=" + getTaskId()
                + ", racine=" + isTaskRoot()
                + ", uptime=" + SystemClock.elapsedRealtime() + "ms";
        // More than one live instance usually means two pages and two payment sessions, but during
        // a recreation this can briefly be a false alarm.
        if (count > 1) {
            PosLogger.w(TAG,
                    "PLUSIEURS MainActivity vivantes (deux pages, deux sessions TPE) : " + detail);
        } else {
            PosLogger.i(TAG, "MainActivity créée : " + detail);
        }
    }

    /** true dès qu'une recréation est demandée — empêche les recréations en cascade. */
    private final AtomicBoolean recreateRequested = new AtomicBoolean();

    /** Horodatages (currentTimeMillis) des pertes de contenu Gecko dans la fenêtre en cours ;
     *  partagés par le process, car chaque perte recrée l'Activité. */
    private static final ArrayDeque<Long> contentGoneTimestamps = new ArrayDeque<>();

    /**
     * Each runnable is stored once in a field because Handler.removeCallbacks matches by identity;
     * a fresh method reference at each call could never be cancelled.
     */
    private final Runnable healthWatchdog = this::runHealthCheck;
    private final Runnable heartbeat = this::sendHeartbeat;
    /** Programmé dans onCreate(), annulé au début ou à la fin d'un chargement de page. */
    private final Runnable geckoLoadWatchdog = this::onGeckoLoadTimeout;
    private final Runnable foregroundWatchdog = this::runForegroundCheck;

    private GeckoView geckoView;
    private View loadingView;
    private KioskController kioskController;
    private NetworkStateWatcher networkStateWatcher;
    /**
     * Every watchdog, retry and long-press timer runs on this main-looper handler, so they all run
     * on the UI thread, one after another.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SystemCommandHandler systemCommandHandler;
    private WebEngineController webEngineController;
    private int emergencyCornerPx;
    private final Runnable emergencyUnlockLongPress = this::showEmergencyUnlockDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lancement par branchement USB trop tôt au boot : voir isPrematureUsbAttachLaunch.
        if (isPrematureUsbAttachLaunch(getIntent())) {
            PosLogger.i(TAG, "Lancement via USB_DEVICE_ATTACHED/USB_ACCESSORY_ATTACHED trop tôt "
                    + "au boot (uptime=" + SystemClock.elapsedRealtime()
                    + "ms < " + EARLY_BOOT_GUARD_MS + "ms) — ignoré pour éviter la course avec "
                    + "l'init GeckoRuntime (voir CLAUDE.md, §Bug trouvé via PosDeviceInstaller). "
                    + "BootUpReceiver relancera proprement après BOOT_COMPLETED.");
            // Returning here leaves kioskController, networkStateWatcher and webEngineController
            // null, which onDestroy checks before it cleans up.
            finish();
            return;
        }
        logInstanceCreated(savedInstanceState);
        // Garde l'écran allumé tant que l'Activité est au premier plan.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Called before setContentView and again on every focus gain, because the system bars can
        // come back when focus is lost.
        applyImmersiveMode();
        setContentView(R.layout.activity_main);
        geckoView = findViewById(R.id.geckoview);
        loadingView = findViewById(R.id.loadingview);
        ((TextView) findViewById(R.id.loading_version))
                .setText(AppConfig.VERSION);
        kioskController = new KioskController(this);
        // Converts the corner size once so that inEmergencyCorner can compare it directly with
        // touch pixels.
        emergencyCornerPx = (int) (EMERGENCY_UNLOCK_CORNER_DP * getResources().getDisplayMetrics().density);

        // Préchauffe les permissions USB en arrière-plan. Voir UsbPermissionWarmup.
        new Thread(() -> UsbPermissionWarmup.warmup(getApplicationContext())).start();

        // Pont : dispatcher + handlers de commandes.
        BridgeDispatcher dispatcher = new BridgeDispatcher();
        // The same bridge is handed to the payment handler and to the web engine, so both send and
        // receive through one dispatcher.
        NativeBridge bridge = new NativeBridge(dispatcher, getApplicationContext());
        // This activity is passed as the ActivityController, so the handler can call closeDevice
        // and recreateDevice; its isStale result also drives runHealthCheck.
        systemCommandHandler = new SystemCommandHandler(this, getApplicationContext());
        systemCommandHandler.registerOn(dispatcher);
        // The activity itself is passed here and to the printer handler; it implements
        // UsbPermissionGate, whose callbacks disable and re-enable kiosk mode around USB work.
        PrintSession printSession = new PrintSession(this);
        final PrinterCommandHandler printerCommandHandler = new PrinterCommandHandler(
                getApplicationContext(), this, printSession);
        printerCommandHandler.registerOn(dispatcher);
        CaisseApCommandHandler caisseApCommandHandler = new CaisseApCommandHandler(
                new EthernetCaisseApGateway(), bridge);
        caisseApCommandHandler.registerOn(dispatcher);
        new RemoteLogCommandHandler(
                getApplicationContext()).registerOn(dispatcher);
        // La vue est fournie à la demande, à chaque capture.
        new ScreenshotCommandHandler(
                getApplicationContext(), () -> geckoView, mainHandler)
                .registerOn(dispatcher);
        new MediaCommandHandler(
                getApplicationContext()).registerOn(dispatcher);
        new NetworkCommandHandler(
                getApplicationContext()).registerOn(dispatcher);
        PendingCommandHandlers.registerAll(dispatcher);

        networkStateWatcher = new NetworkStateWatcher(getApplicationContext());
        // Started here and stopped in onDestroy; it is the only component created in onCreate that
        // needs an explicit stop.
        networkStateWatcher.start();

        // Moteur web + chargement de la première page.
        webEngineController = new WebEngineController(getApplicationContext(), bridge);
        webEngineController.setNavigationListener(new WebEngineNavigationListener() {
            @Override
            public void onPageStarted(String url) {
                PosLogger.i(TAG, "Chargement : " + url);
                // Once any page has started, the load watchdog is gone for this instance; a load
                // that starts but never finishes does not trigger the timeout.
                mainHandler.removeCallbacks(geckoLoadWatchdog);
            }

            @Override
            public void onPageFinished(String url) {
                // Page chargée : annule le chien de garde et révèle la vue web.
                mainHandler.removeCallbacks(geckoLoadWatchdog);
                // Hides the loading overlay that shows the version; it runs on every finished
                // page, and after the first one it has no visible effect.
                revealWebView();
                // Kiosk mode is re-enabled on each finished page, in addition to onResume and the
                // periodic foreground check.
                kioskController.enable();
            }

            @Override
            public void onLoadError(String url, String category) {
                PosLogger.w(TAG, "Échec de chargement (" + category + "), nouvelle tentative dans " + RETRY_DELAY_MS + "ms");
                // Retries the same URL after 3 s with no retry limit here, so a page that keeps
                // failing is retried every 3 s.
                mainHandler.postDelayed(() -> webEngineController.loadUrl(url), RETRY_DELAY_MS);
            }

            @Override
            public void onContentGone(String reason) {
                // Content losses are not handled directly; they go through the circuit breaker,
                // which decides whether to recreate.
                onContentGoneRecovery(reason);
            }
        });
        // The first URL loads only in the attach callback, i.e. once the engine is bound to the
        // view.
        webEngineController.attachTo(geckoView,
                () -> webEngineController.loadUrl(AppConfig.BASE_URL + AppConfig.CHECK_DEVICE_PATH));

        // Couvre le cas où aucune page ne commence ni ne finit de charger.
        mainHandler.postDelayed(geckoLoadWatchdog, GECKO_LOAD_TIMEOUT_MS);

        // Both periodic checks get their first run one interval from now and then reschedule
        // themselves.
        mainHandler.postDelayed(healthWatchdog, HEALTH_CHECK_INTERVAL_MS);
        mainHandler.postDelayed(foregroundWatchdog, FOREGROUND_CHECK_INTERVAL_MS);
        // Premier signal immédiat, puis périodique.
        mainHandler.post(heartbeat);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Réactive le mode kiosque à chaque reprise.
        mainHandler.post(kioskController::enable);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Réapplique le mode immersif à chaque reprise du focus.
        if (hasFocus) {
            applyImmersiveMode();
        }
    }

    /**
     * Uptime en dessous duquel un lancement par branchement USB est considéré
     * comme prématuré : il risquerait de croiser l'init de GeckoRuntime.
     * BootUpReceiver relance l'app après BOOT_COMPLETED.
     */
    private static final long EARLY_BOOT_GUARD_MS = 25_000L;

    /**
     * elapsedRealtime counts from boot. For example, a USB attach launch at 12,000 ms is premature
     * and finishes at once, while one at 30,000 ms starts normally; launches that are not from USB
     * are never blocked.
     */
    private static boolean isPrematureUsbAttachLaunch(Intent intent) {
        String action = intent.getAction();
        boolean usbAttached = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)
                || UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action);
        return usbAttached && SystemClock.elapsedRealtime() < EARLY_BOOT_GUARD_MS;
    }

    private void applyImmersiveMode() {
        // Lets the content draw behind the system bars so that hiding them frees the full screen.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // A swipe shows the bars only for a moment, after which they hide again on their own.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    private void revealWebView() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // getActionMasked removes the pointer-index bits, which is required for
        // ACTION_POINTER_DOWN to match.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture first cancels any long press left armed by the previous one,
                // then arms again only if it begins in the corner.
                mainHandler.removeCallbacks(emergencyUnlockLongPress);
                if (inEmergencyCorner(event.getX(), event.getY())) {
                    mainHandler.postDelayed(emergencyUnlockLongPress, EMERGENCY_UNLOCK_PRESS_DURATION_MS);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // A second finger cancels the unlock, so a multi-touch gesture cannot trigger it.
            case MotionEvent.ACTION_POINTER_DOWN:
                mainHandler.removeCallbacks(emergencyUnlockLongPress);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving out of the zone cancels the timer, and moving back in does not re-arm it;
                // only a new ACTION_DOWN does.
                if (!inEmergencyCorner(event.getX(), event.getY())) {
                    mainHandler.removeCallbacks(emergencyUnlockLongPress);
                }
                break;
            default:
                break;
        }
        // The event is always passed on, so the web page still receives touches made in the
        // corner.
        return super.dispatchTouchEvent(event);
    }

    private boolean inEmergencyCorner(float x, float y) {
        int width = getWindow().getDecorView().getWidth();
        // The zone is the top-right square. With a width of 1080 and a corner of 144 px, it
        // matches x ≥ 936 and y ≤ 144.
        return x >= width - emergencyCornerPx && y <= emergencyCornerPx;
    }

    private void showEmergencyUnlockDialog() {
        String boxId = EmergencyUnlock.shortIdentifier(this);
        // The device's local time is shown when the dialog opens, formatted the same way on every
        // terminal through the fixed locale.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE).format(new Date());
        EditText code = new EditText(this);
        // Only the keyboard type is set to numeric; the six-digit length in the hint is not
        // enforced here and is left to EmergencyUnlock.verify.
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setHint("Code à 6 chiffres");
        new AlertDialog.Builder(this)
                .setTitle("Déblocage d'urgence")
                .setMessage("Identifiant à communiquer au support : " + boxId
                        + "\nHeure caisse : " + time
                        + "\nIP caisse : " + localIpAddress())
                .setView(code)
                .setPositiveButton("Valider", (dialog, which) -> {
                    // The unlock broadcast goes out only when verification succeeds; a wrong code
                    // only shows a toast, and the dialog closes either way.
                    if (EmergencyUnlock.verify(this, code.getText().toString())) {
                        sendEmergencyUnlock();
                        Toast.makeText(this, "Déblocage envoyé", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Code invalide", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    private void sendEmergencyUnlock() {
        Intent intent = new Intent(EMERGENCY_UNLOCK_ACTION);
        intent.setPackage(COMPANION_PACKAGE);
        sendBroadcast(intent);
    }

    private static String localIpAddress() {
        try {
            // Returns the first non-loopback IPv4 address found on an interface that is up, in the
            // order the system lists them; any exception falls back to "inconnue".
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp() || iface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            PosLogger.w(TAG, "Impossible de déterminer l'IP locale : " + e);
        }
        return "inconnue";
    }

    /** Émet le signal de présence périodique au Companion, en broadcast de premier plan. */
    private void sendHeartbeat() {
        Intent intent = new Intent(HEARTBEAT_ACTION);
        intent.setPackage(COMPANION_PACKAGE);
        // Marks the broadcast as foreground, so the receiver gets foreground scheduling priority.
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        sendBroadcast(intent);
        // Reschedules itself; with the immediate first post in onCreate, signals go out at 0 s, 15
        // s, 30 s and so on until onDestroy removes the callback.
        mainHandler.postDelayed(heartbeat, HEARTBEAT_INTERVAL_MS);
    }

    /** Appelé si aucun chargement de page n'a abouti dans GECKO_LOAD_TIMEOUT_MS : demande au Companion de relancer l'app, puis arrête le process. */
    private void onGeckoLoadTimeout() {
        PosLogger.e(TAG, "Aucun contenu peint après " + GECKO_LOAD_TIMEOUT_MS + "ms — "
                + "GeckoRuntime probablement mort suite à un échec d'init précoce "
                + "(voir CLAUDE.md, §Bug trouvé via PosDeviceInstaller). "
                + "Auto-guérison : demande de relance envoyée à Companion, puis arrêt du process.", null);
        Intent intent = new Intent(RELAUNCH_APP_ACTION);
        intent.setPackage(COMPANION_PACKAGE);
        sendBroadcast(intent);
        // The kill waits 500 ms after sendBroadcast so that the relaunch request is dispatched
        // before the process ends.
        mainHandler.postDelayed(
                () -> android.os.Process.killProcess(android.os.Process.myPid()), 500);
    }

    /** Vérification périodique : recrée l'Activité si la webapp est inactive depuis trop longtemps. Les pages externes sont ignorées. */
    private void runHealthCheck() {
        // External pages skip the staleness check but keep the schedule, so checking resumes once
        // navigation returns.
        if (isExternalPage()) {
            mainHandler.postDelayed(healthWatchdog, HEALTH_CHECK_INTERVAL_MS);
            return;
        }
        if (systemCommandHandler.isStale()) {
            PosLogger.w(TAG, "Webapp inactive depuis trop longtemps, recréation de l'Activité");
            // Returns without rescheduling; the recreated instance schedules its own health check
            // in onCreate.
            recreateDevice();
            return;
        }
        mainHandler.postDelayed(healthWatchdog, HEALTH_CHECK_INTERVAL_MS);
    }

    /** true si la page courante est sur un hôte qui n'est pas un hôte TeltaZa (les pages about: ne comptent pas). */
    private boolean isExternalPage() {
        String current = webEngineController == null ? null : webEngineController.getCurrentUrl();
        // A missing controller, a null URL or an about: page all count as internal, so the
        // staleness check still applies to them.
        if (current == null || current.startsWith("about:")) {
            return false;
        }
        try {
            String host = Uri.parse(current).getHost();
            return host != null && !AppConfig.isTeltazaHost(host);
        } catch (Exception e) {
            // A URL that cannot be parsed is also treated as internal.
            return false;
        }
    }

    /** Réactive le mode kiosque s'il n'est plus actif. */
    private void runForegroundCheck() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null
                && activityManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
            PosLogger.w(TAG, "Mode kiosque inactif alors qu'il devrait l'être, nouvelle tentative");
            kioskController.enable();
        }
        mainHandler.postDelayed(foregroundWatchdog, FOREGROUND_CHECK_INTERVAL_MS);
    }

    @Override
    public void closeDevice() {
        // Posting makes finish run on the main thread whatever thread the command handler calls
        // from.
        mainHandler.post(this::finish);
    }

    @Override
    public void recreateDevice() {
        // Une seule recréation à la fois pour cette instance.
        if (!recreateRequested.compareAndSet(false, true)) {
            PosLogger.w(TAG, "recreateDevice() ignoré : une récréation est déjà en cours");
            return;
        }
        // The flag is never reset, because recreate produces a new instance whose own flag starts
        // false.
        mainHandler.post(this::recreate);
    }

    /** Recrée l'Activité après une perte du contenu Gecko, sauf si le disjoncteur est déclenché (plus de CONTENT_GONE_MAX_IN_WINDOW pertes dans CONTENT_GONE_WINDOW_MS). */
    private void onContentGoneRecovery(String reason) {
        // Wall-clock time is used and the deque is static, so the history survives the recreations
        // it triggers.
        long now = System.currentTimeMillis();
        // Locks the shared static deque for the whole prune, add and count sequence.
        synchronized (contentGoneTimestamps) {
            // Drops entries older than the window. For example, losses at minutes 0, 1, 2 and 3
            // give a size of 4 at minute 3, which trips the breaker; a loss at minute 7 instead
            // prunes 0, 1 and 2 first and recovers.
            while (!contentGoneTimestamps.isEmpty()
                    && now - contentGoneTimestamps.peekFirst() > CONTENT_GONE_WINDOW_MS) {
                contentGoneTimestamps.pollFirst();
            }
            contentGoneTimestamps.addLast(now);
            if (contentGoneTimestamps.size() > CONTENT_GONE_MAX_IN_WINDOW) {
                PosLogger.e(TAG, "Contenu Gecko disparu (" + reason + ") "
                        + contentGoneTimestamps.size() + " fois en "
                        + (CONTENT_GONE_WINDOW_MS / 60_000) + " min — disjoncteur déclenché, "
                        + "PLUS DE RECRÉATION AUTOMATIQUE (voir CLAUDE.md §Ticket support BMT-9469)",
                        null);
                // Flushed at once because nothing else happens after this: the activity stays as
                // it is, without its web content.
                PosLogger.flush();
                return;
            }
        }
        PosLogger.w(TAG, "Contenu Gecko disparu (" + reason + "), recréation");
        recreateDevice();
    }

    @Override
    public void beforeUsbOperation() {
        // USB operations run with kiosk mode off, and afterUsbOperation turns it back on.
        kioskController.disable();
    }

    @Override
    public void afterUsbOperation() {
        kioskController.enable();
    }

    @Override
    protected void onDestroy() {
        // All four self-rescheduling runnables are removed; otherwise the main-looper handler
        // would keep calling into this destroyed instance.
        mainHandler.removeCallbacks(healthWatchdog);
        mainHandler.removeCallbacks(heartbeat);
        mainHandler.removeCallbacks(geckoLoadWatchdog);
        mainHandler.removeCallbacks(foregroundWatchdog);
        // Null when onCreate exited early on a premature USB launch.
        if (networkStateWatcher != null) {
            networkStateWatcher.stop();
        }
        // kioskController est null si onCreate() s'est arrêté tôt (lancement USB prématuré) :
        // l'instance n'a alors pas été comptée.
        if (kioskController == null) {
            super.onDestroy();
            return;
        }
        // Pendant de logInstanceCreated.
        int remaining = LIVE_INSTANCES.decrementAndGet();
        PosLogger.i(TAG, "MainActivity détruite : instance="
                + Integer.toHexString(System.identityHashCode(this))
                + ", vivantes=" + remaining
                + ", finishing=" + isFinishing()
                + ", changementConfig=" + isChangingConfigurations());
        kioskController.disable();
        // Destroys the web engine after kiosk mode is disabled, before the Activity's own
        // destruction.
        webEngineController.destroy();
        super.onDestroy();
    }
}
