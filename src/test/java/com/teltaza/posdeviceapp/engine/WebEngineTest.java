/*
 * Covers the Gecko side of the app: the permission and slow-script answers of the live session,
 * and the standalone ContentPermissionPolicy rule. It also checks GfxWorkaround's choice between
 * software and default rendering, the config file it writes, and the gfx commands sent over the
 * bridge. The last test covers how RootReboot runs its su command and reports failures. Gecko
 * results are read with valueOf, which fails the test on an error result.
 */
package com.teltaza.posdeviceapp.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mozilla.geckoview.GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE;
import static org.mozilla.geckoview.GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE;
import static org.mozilla.geckoview.GeckoSession.PermissionDelegate.PERMISSION_PERSISTENT_STORAGE;
import static org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW;
import static org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY;

import android.app.Application;

import com.teltaza.posdeviceapp.Page;
import com.teltaza.posdeviceapp.R;
import com.teltaza.posdeviceapp.bridge.BridgeException;
import com.teltaza.posdeviceapp.ui.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.SlowScriptResponse;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class WebEngineTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects the value through accept; an error goes to fail, so it cannot pass unnoticed as a
     * null value.
     */
    private static <T> T valueOf(GeckoResult<T> result) {
        AtomicReference<T> value = new AtomicReference<>();
        result.accept(value::set, error -> fail(String.valueOf(error)));
        return value.get();
    }

    @Test
    public void sessionAllowsAutoplayAndPosborneStorageAndLetsSlowScriptsContinue() {
        MainActivity activity = Page.launch();
        GeckoSession session = ((GeckoView) activity.findViewById(R.id.geckoview)).getSession();
        // The delegate comes from the running session, so this checks what the activity installed,
        // not the policy class alone.
        GeckoSession.PermissionDelegate permissions = session.getPermissionDelegate();

        // Autoplay is granted even when the request carries no URI.
        assertEquals(VALUE_ALLOW, (int) valueOf(permissions.onContentPermissionRequest(session,
                new GeckoSession.PermissionDelegate.ContentPermission(null, PERMISSION_AUTOPLAY_AUDIBLE))));
        assertEquals(VALUE_ALLOW, (int) valueOf(permissions.onContentPermissionRequest(session,
                new GeckoSession.PermissionDelegate.ContentPermission(
                        "https://kiosk.pos-vendor.example", PERMISSION_PERSISTENT_STORAGE))));
        // A slow script is answered with CONTINUE, so the page is left running.
        assertEquals(SlowScriptResponse.CONTINUE,
                valueOf(session.getContentDelegate().onSlowScript(session, "page.js")));
    }

    @Test
    public void persistentStorageOnlyForHttpsPosborneHostsAndOtherPermissionsDenied() {
        // Autoplay is allowed whatever the scheme. Persistent storage needs https and a host under
        // the accepted kiosk domain, in any letter case and with any port.
        assertEquals(VALUE_ALLOW, ContentPermissionPolicy.decide(PERMISSION_AUTOPLAY_INAUDIBLE, "http://x"));
        assertEquals(VALUE_ALLOW, ContentPermissionPolicy.decide(
                PERMISSION_PERSISTENT_STORAGE, "https://shop.KIOSK.pos-vendor.example:8443/a"));
        assertEquals(VALUE_DENY, ContentPermissionPolicy.decide(
                PERMISSION_PERSISTENT_STORAGE, "http://kiosk.pos-vendor.example"));
        // Refused: a host outside the kiosk domain, a name that only ends with the same letters,
        // http, no URI at all, and an unknown permission type.
        assertEquals(VALUE_DENY, ContentPermissionPolicy.decide(
                PERMISSION_PERSISTENT_STORAGE, "https://device.pos-vendor.example"));
        assertEquals(VALUE_DENY, ContentPermissionPolicy.decide(
                PERMISSION_PERSISTENT_STORAGE, "https://evilkiosk.pos-vendor.example"));
        assertEquals(VALUE_DENY, ContentPermissionPolicy.decide(PERMISSION_PERSISTENT_STORAGE, null));
        assertEquals(VALUE_DENY, ContentPermissionPolicy.decide(99, "https://kiosk.pos-vendor.example"));
    }

    @Test
    public void switchFileWinsOverPreferenceWhichWinsOverPlatform() throws Exception {
        // The switch file sits in the app's external files dir and is checked before the saved
        // preference.
        File switchFile = new File(app.getExternalFilesDir(null), GfxWorkaround.SWITCH_FILE);
        GfxWorkaround.savePreferred(app, "default");
        // The file's first line says software while the preference says default; the file wins and
        // is reported with source file.
        Files.write(switchFile.toPath(), "software\nDEFAULT\n".getBytes(StandardCharsets.UTF_8));
        GfxWorkaround.Decision decision = GfxWorkaround.decide(app);
        assertTrue(decision.software);
        assertEquals("file", decision.source);

        // Unrecognised file text is ignored, so the saved default preference applies and is
        // reported with source server.
        Files.write(switchFile.toPath(), "bientôt".getBytes(StandardCharsets.UTF_8));
        decision = GfxWorkaround.decide(app);
        assertFalse(decision.software);
        assertEquals("server", decision.source);

        // A blank preference counts as none, so the platform rule decides from this model name and
        // reports the platform in lowercase.
        GfxWorkaround.savePreferred(app, " ");
        ShadowBuild.setModel("RK3399_board");
        decision = GfxWorkaround.decide(app);
        assertTrue(decision.software);
        assertEquals("auto", decision.source);
        assertEquals("rk3399", decision.platform);
    }

    @Test
    public void softwareRenderingWritesTheGeckoConfigYaml() throws Exception {
        GfxWorkaround.savePreferred(app, GfxWorkaround.MODE_SOFTWARE);
        // prepare returns the absolute path of the yaml under the files dir in software mode, and
        // null in default mode.
        String path = GfxWorkaround.prepare(app);
        assertEquals(new File(app.getFilesDir(), GfxWorkaround.CONFIG_FILE).getAbsolutePath(), path);
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8)
                .contains("gfx.webrender.software: true"));

        GfxWorkaround.savePreferred(app, GfxWorkaround.MODE_DEFAULT);
        assertNull(GfxWorkaround.prepare(app));
    }

    @Test
    public void gfxModeIsSavedAndReportedAsPendingUntilTheNextRuntime() throws Exception {
        Page page = new Page(Page.launch());
        // The mode is sent in lowercase and reported back in uppercase.
        JSONObject info = page.request("system.setGfxMode", new JSONObject().put("mode", "software"))
                .getJSONObject("result");
        assertEquals("SOFTWARE", info.getString("requested"));
        assertEquals("SOFTWARE", info.getString("preferred"));
        // pendingRestart is true exactly when the applied mode differs from the requested one;
        // gfxInfo must report the same requested mode.
        assertEquals(!"SOFTWARE".equals(info.getString("applied")), info.getBoolean("pendingRestart"));
        assertEquals(info.getString("requested"),
                page.request("system.gfxInfo", null).getJSONObject("result").getString("requested"));

        // An unknown mode name is refused with invalid_payload.
        JSONObject refused = page.request("system.setGfxMode", new JSONObject().put("mode", "turbo"));
        assertEquals("invalid_payload", refused.getJSONObject("error").getString("code"));
    }

    @Test
    public void rebootCommandRunsThroughSuAndReportsItsFailures() throws Exception {
        // Jamais "reboot" ici : un shell inoffensif tient lieu de su.
        RootReboot.run("sh", "true", RootReboot.WAIT_MS);
        // With a 100 ms limit, the two-second sleep is cut short, and run still returns without
        // throwing.
        RootReboot.run("sh", "sleep 2", 100);
        // A non-zero exit maps to reboot_denied; a binary that cannot be started maps to
        // reboot_unavailable.
        assertEquals("reboot_denied", rebootError("sh", "exit 3"));
        assertEquals("reboot_unavailable", rebootError("/nonexistent/su", "true"));
    }

    /**
     * Returns the bridge error code, or null when run succeeds.
     */
    private static String rebootError(String su, String input) {
        try {
            RootReboot.run(su, input, RootReboot.WAIT_MS);
            return null;
        } catch (BridgeException e) {
            return e.getErrorCode();
        }
    }
}
