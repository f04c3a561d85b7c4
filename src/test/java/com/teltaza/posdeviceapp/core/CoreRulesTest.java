/*
 * Checks two core rules: how AppConfig turns page locations into allowed cloud origins, and the
 * time-step codes of EmergencyUnlock. The unlock test moves time forward with Page.idleFor between
 * checks.
 */
package com.teltaza.posdeviceapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.teltaza.posdeviceapp.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** EmergencyUnlock lit ici l'horloge de Robolectric, que les tests avancent. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.teltaza.posdeviceapp.core")
public class CoreRulesTest {

    @Test
    public void cloudOriginsAreHttpsTeltazaOrPosborneHostsOnly() {
        // The host is lowercased and the path and query are dropped; a non-default port stays in
        // the origin.
        assertEquals("https://device.pos-vendor.example",
                AppConfig.originOf("https://DEVICE.pos-vendor.example/checkdevice"));
        assertEquals("https://shop.kiosk.pos-vendor.example:8443",
                AppConfig.originOf("https://shop.kiosk.pos-vendor.example:8443/a?b"));
        // Rejected: plain http, a host outside the accepted subdomains, a foreign domain, and a
        // URL that does not parse.
        assertNull(AppConfig.originOf("http://device.pos-vendor.example"));
        assertNull(AppConfig.originOf("https://shop.device.pos-vendor.example"));
        assertNull(AppConfig.originOf("https://example.org"));
        assertNull(AppConfig.originOf("https://bad host"));
        assertFalse(AppConfig.isTeltazaHost(null));

        // The second location is not an allowed origin and is ignored, so the upload base stays on
        // the first.
        AppConfig.onPageLocation("https://integration.pos-vendor.example/caisse");
        AppConfig.onPageLocation("https://example.org/");
        assertEquals("https://integration.pos-vendor.example", AppConfig.uploadBaseUrl());
    }

    @Test
    public void unlockCodeIsValidForTheCurrentStepAndOneStepEitherSide() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        String code = EmergencyUnlock.currentCode(context);
        assertEquals(6, code.length());
        // verify trims surrounding spaces, and null is refused rather than throwing.
        assertTrue(EmergencyUnlock.verify(context, " " + code + " "));
        assertFalse(EmergencyUnlock.verify(context, null));

        // After ten minutes the old code still passes as one step back. After twenty it is
        // refused, while the code taken at ten minutes still passes.
        Page.idleFor(10 * 60_000);
        String next = EmergencyUnlock.currentCode(context);
        assertTrue(EmergencyUnlock.verify(context, code));
        Page.idleFor(10 * 60_000);
        assertFalse(EmergencyUnlock.verify(context, code));
        assertTrue(EmergencyUnlock.verify(context, next));
    }
}
