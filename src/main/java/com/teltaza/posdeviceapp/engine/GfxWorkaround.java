package com.teltaza.posdeviceapp.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;

import com.teltaza.posdeviceapp.core.PosLogger;
import com.teltaza.posdeviceapp.core.ProcessCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contournement matériel du rendu web : WebRender logiciel sur les
 * terminaux rk3399 (par défaut), ou selon le mode choisi par fichier
 * ou par préférence.
 *
 * <p>Le mode est appliqué à la création du runtime Gecko, via un yaml de
 * configuration ; un changement de mode ne prend effet qu'au prochain
 * démarrage du runtime.
 */
public final class GfxWorkaround {

    private static final String TAG = "GfxWorkaround";
    private static final String PREFS = "posdevice_gfx";
    /** Préférence globale : AUTO (défaut), SOFTWARE ou DEFAULT. */
    private static final String PREF_MODE = "mode";
    /**
     * Fichier de bascule dans getExternalFilesDir, contenant AUTO, SOFTWARE
     * ou DEFAULT. Prioritaire sur la préférence.
     */
    static final String SWITCH_FILE = "gfx-mode.txt";
    /** Yaml de configuration Gecko, dans filesDir. */
    static final String CONFIG_FILE = "geckoview-config.yaml";

    public static final String MODE_AUTO = "AUTO";
    public static final String MODE_SOFTWARE = "SOFTWARE";
    public static final String MODE_DEFAULT = "DEFAULT";

    /** Décision de rendu. */
    public static final class Decision {
        /** true = WebRender logiciel. */
        public final boolean software;
        /** "server" | "file" | "auto". */
        public final String source;
        /** plateforme (ro.board.platform, sinon modèle de l'appareil). */
        public final String platform;

        Decision(boolean software, String source, String platform) {
            this.software = software;
            this.source = source;
            this.platform = platform;
        }
    }

    /** Rendu appliqué au dernier prepare() (null avant). */
    private static volatile String appliedMode;
    private static volatile String appliedSource;
    /** Renderer GL, calculé une seule fois. */
    private static String rendererCache;

    private GfxWorkaround() {
    }

    /**
     * Applique la décision au lancement de Gecko : écrit le yaml de
     * configuration et retourne son chemin, ou null si le runtime doit
     * garder le comportement par défaut (ou en cas d'erreur).
     */
    static String prepare(Context context) {
        try {
            Decision decision = decide(context);
            // Recorded before logging and writing the file, so info() reports what this launch
            // chose. The catch below replaces it with DEFAULT on failure.
            appliedMode = decision.software ? MODE_SOFTWARE : MODE_DEFAULT;
            appliedSource = decision.source;
            PosLogger.i(TAG, "Rendu Gecko : "
                    + (decision.software ? "WebRender LOGICIEL" : "par défaut")
                    + " — source=" + decision.source
                    + " — plateforme=" + decision.platform
                    + " modèle=" + Build.MODEL);
            if (!decision.software) {
                // Défaut : aucun yaml.
                return null;
            }
            File config = new File(context.getFilesDir(), CONFIG_FILE);
            // Overwrites any earlier yaml. In default mode an old file may remain, but its path is
            // not passed to Gecko.
            write(config, "prefs:\n  gfx.webrender.software: true\n");
            return config.getAbsolutePath();
        } catch (Exception e) {
            // Tout échec : rendu par défaut.
            appliedMode = MODE_DEFAULT;
            // "erreur" as source lets info() show that default rendering came from a failure
            // rather than a choice.
            appliedSource = "erreur";
            PosLogger.e(TAG, "Réglage du rendu ignoré, comportement Gecko par défaut", e);
            return null;
        }
    }

    /**
     * Décision : le fichier de bascule gagne, puis la préférence serveur,
     * enfin la plateforme.
     */
    public static Decision decide(Context context) {
        // The platform is read even when the file or the preference decides, because every
        // Decision reports it.
        String platform = platform();
        String fileMode = fileMode(context);
        // AUTO, an unknown value or an unreadable file defers to the preference rather than to
        // platform detection.
        if (MODE_SOFTWARE.equals(fileMode) || MODE_DEFAULT.equals(fileMode)) {
            return new Decision(MODE_SOFTWARE.equals(fileMode), "file", platform);
        }
        String preferred = preferred(context);
        if (MODE_SOFTWARE.equals(preferred) || MODE_DEFAULT.equals(preferred)) {
            // Labelled "server" although the value is read from the local preference written by
            // savePreferred.
            return new Decision(MODE_SOFTWARE.equals(preferred), "server", platform);
        }
        // Auto: software rendering only when the platform is exactly "rk3399", whether from
        // getprop or from a model starting with rk3399.
        return new Decision("rk3399".equals(platform), "auto", platform);
    }

    /**
     * Enregistre la préférence globale.
     *
     * @return le mode enregistré (lève IllegalArgumentException si inconnu)
     */
    public static String savePreferred(Context context, String mode) {
        // Null or blank means AUTO. Otherwise the mode is trimmed and upper-cased with
        // Locale.ROOT, so " software " is stored as "SOFTWARE".
        String normalized = mode == null || mode.trim().isEmpty()
                ? MODE_AUTO : mode.trim().toUpperCase(Locale.ROOT);
        if (!MODE_AUTO.equals(normalized) && !MODE_SOFTWARE.equals(normalized)
                && !MODE_DEFAULT.equals(normalized)) {
            throw new IllegalArgumentException("mode inconnu : " + mode
                    + " (attendu AUTO, SOFTWARE ou DEFAULT)");
        }
        // apply() writes asynchronously. The new mode changes rendering only at the next runtime
        // creation.
        prefs(context).edit().putString(PREF_MODE, normalized).apply();
        return normalized;
    }

    /** État du rendu : plateforme, GPU, mode appliqué, mode demandé, redémarrage en attente. */
    public static JSONObject info(Context context) throws JSONException {
        Decision decision = decide(context);
        String requested = decision.software ? MODE_SOFTWARE : MODE_DEFAULT;
        String applied = appliedMode == null ? "UNKNOWN" : appliedMode;
        // Before any prepare() appliedMode is null and no restart is reported. Afterwards a
        // mismatch means the running runtime still uses the other mode.
        boolean pendingRestart = appliedMode != null && !appliedMode.equals(requested);
        String renderer = renderer();

        JSONObject out = new JSONObject();
        out.put("platform", decision.platform);
        out.put("gpu", renderer == null ? JSONObject.NULL : renderer);
        out.put("applied", applied);
        out.put("appliedSource", appliedSource == null ? JSONObject.NULL : appliedSource);
        out.put("requested", requested);
        out.put("source", decision.source);
        out.put("preferred", preferred(context));
        out.put("pendingRestart", pendingRestart);
        // Example: platform rk3399, no renderer, DEFAULT applied and no pending restart gives
        // "rk3399||DEFAULT|false".
        out.put("summary", decision.platform + "|" + (renderer == null ? "" : renderer)
                + "|" + applied + "|" + pendingRestart);
        return out;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String preferred(Context context) {
        String mode = prefs(context).getString(PREF_MODE, MODE_AUTO);
        return mode == null ? MODE_AUTO : mode;
    }

    /** Mode du fichier de bascule ; AUTO si absent, illisible ou inconnu. */
    private static String fileMode(Context context) {
        try {
            File dir = context.getExternalFilesDir(null);
            if (dir == null) {
                return MODE_AUTO;
            }
            File switchFile = new File(dir, SWITCH_FILE);
            // A missing file and a directory of that name both count as AUTO.
            if (!switchFile.isFile()) {
                return MODE_AUTO;
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(switchFile),
                            StandardCharsets.UTF_8))) {
                // Only the first line is read; any later lines are ignored.
                String line = reader.readLine();
                String mode = line == null ? "" : line.trim().toUpperCase(Locale.ROOT);
                return MODE_SOFTWARE.equals(mode) || MODE_DEFAULT.equals(mode)
                        ? mode : MODE_AUTO;
            }
        } catch (Exception ignored) {
            return MODE_AUTO;
        }
    }

    /** Plateforme matérielle (ro.board.platform), sinon modèle de l'appareil. */
    private static String platform() {
        try {
            Process process = new ProcessBuilder("getprop", "ro.board.platform")
                    .redirectErrorStream(true).start();
            // Bounded wait, so a hung getprop delays runtime creation by about two seconds at
            // most.
            if (ProcessCompat.waitFor(process, 2, TimeUnit.SECONDS)) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line = reader.readLine();
                    if (line != null && !line.trim().isEmpty()) {
                        return line.trim().toLowerCase(Locale.ROOT);
                    }
                }
            } else {
                // Destroyed only on timeout. A finished process with empty output falls through to
                // the model.
                process.destroy();
            }
        } catch (Exception ignored) {
            // repli sur le modèle ci-dessous
        }
        String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase(Locale.ROOT);
        // Lower-cased first, so a model "RK3399_board" maps to "rk3399". Other models are returned
        // lower-cased as they are.
        return model.startsWith("rk3399") ? "rk3399" : model;
    }

    /**
     * Renderer OpenGL ES, lu via un contexte EGL temporaire sur une surface
     * pbuffer 1x1 ; null si indisponible.
     */
    private static synchronized String renderer() {
        // An empty cached string records a failed lookup, so EGL is probed at most once per
        // process even when no renderer is found.
        if (rendererCache != null) {
            return rendererCache.isEmpty() ? null : rendererCache;
        }
        String renderer = "";
        EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // eglInitialize writes the major and minor version into version[0] and version[1].
            if (display != EGL14.EGL_NO_DISPLAY
                    && EGL14.eglInitialize(display, version, 0, version, 1)) {
                int[] configAttribs = {
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                        EGL14.EGL_NONE
                };
                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfigs = new int[1];
                // One matching config is enough. numConfigs guards against a true result that
                // found no config.
                if (EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0,
                        1, numConfigs, 0) && numConfigs[0] > 0) {
                    int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                            EGL14.EGL_NONE};
                    context = EGL14.eglCreateContext(display, configs[0],
                            EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
                    int[] surfaceAttribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1,
                            EGL14.EGL_NONE};
                    surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                            surfaceAttribs, 0);
                    // glGetString needs a current context, and the 1x1 pbuffer exists only to make
                    // one current.
                    if (context != EGL14.EGL_NO_CONTEXT
                            && surface != EGL14.EGL_NO_SURFACE
                            && EGL14.eglMakeCurrent(display, surface, surface, context)) {
                        String value = GLES20.glGetString(GLES20.GL_RENDERER);
                        renderer = value == null ? "" : value.trim();
                    }
                }
            }
        } catch (Throwable t) {
            PosLogger.w(TAG, "Chaîne de rendu GL indisponible : " + t);
        } finally {
            try {
                if (display != EGL14.EGL_NO_DISPLAY) {
                    // The context is released from this thread before it and its surface are
                    // destroyed.
                    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE,
                            EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                    if (surface != EGL14.EGL_NO_SURFACE) {
                        EGL14.eglDestroySurface(display, surface);
                    }
                    if (context != EGL14.EGL_NO_CONTEXT) {
                        EGL14.eglDestroyContext(display, context);
                    }
                }
            } catch (Throwable ignored) {
                // échec de nettoyage EGL ignoré
            }
        }
        // Set after cleanup, so an exception path also caches "" and is not retried.
        rendererCache = renderer;
        return renderer.isEmpty() ? null : renderer;
    }

    private static void write(File file, String content) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
