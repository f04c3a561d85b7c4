package com.teltaza.posdeviceapp.bridge.handlers;

import android.content.Context;
import android.content.Intent;

import com.teltaza.posdeviceapp.bridge.BridgeDispatcher;
import com.teltaza.posdeviceapp.bridge.BridgeException;
import com.teltaza.posdeviceapp.core.AppConfig;
import com.teltaza.posdeviceapp.engine.GfxWorkaround;
import com.teltaza.posdeviceapp.engine.RootReboot;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Commandes {@code system.*} : infos plateforme, heartbeat, gestion du device, mise à
 * jour et maintenance du moteur de rendu.
 *
 * <p>Les commandes qui agissent sur l'{@link android.app.Activity} passent par
 * {@link ActivityController} ; ce handler ne référence donc jamais l'Activity.
 */
public class SystemCommandHandler {

    /** Pilotage de l'Activity hôte : fermeture et recréation du device. */
    public interface ActivityController {

        /** Ferme le device. */
        void closeDevice();

        /** Recrée le device. */
        void recreateDevice();
    }

    private final ActivityController activityController;
    private final Context context;

    /** Date du dernier {@code system.checkHealth}. */
    private final AtomicLong lastHealthPingMillis =
            new AtomicLong(System.currentTimeMillis());

    public SystemCommandHandler(ActivityController activityController, Context context) {
        this.activityController = activityController;
        this.context = context.getApplicationContext();
    }

    /** Enregistre les commandes {@code system.*} sur le dispatcher. */
    public void registerOn(BridgeDispatcher dispatcher) {
        dispatcher.register("system.version", this::version);
        dispatcher.register("system.checkHealth", this::checkHealth);
        dispatcher.register("system.closeDevice", this::closeDevice);
        dispatcher.register("system.recreate", this::recreate);
        dispatcher.register("system.setDeviceIdentity", this::setDeviceIdentity);
        dispatcher.register("system.upgrade", this::upgrade);
        dispatcher.register("system.setGfxMode", this::setGfxMode);
        dispatcher.register("system.gfxInfo", this::gfxInfo);
        dispatcher.register("system.reboot", this::reboot);
    }

    /**
     * True si aucun {@code system.checkHealth} n'a été reçu depuis
     * {@link AppConfig#HEALTH_TIMEOUT_MS}.
     */
    public boolean isStale() {
        return System.currentTimeMillis() - lastHealthPingMillis.get()
                > AppConfig.HEALTH_TIMEOUT_MS;
    }

    private JSONObject version(JSONObject params) throws JSONException {
        return new JSONObject().put("version", AppConfig.VERSION);
    }

    /** Heartbeat : mémorise la date du dernier ping. */
    private JSONObject checkHealth(JSONObject params) {
        lastHealthPingMillis.set(System.currentTimeMillis());
        return new JSONObject();
    }

    private JSONObject closeDevice(JSONObject params) {
        activityController.closeDevice();
        return new JSONObject();
    }

    private JSONObject recreate(JSONObject params) {
        activityController.recreateDevice();
        return new JSONObject();
    }

    /**
     * Relaie l'identité du device au pos-device-companion par broadcast.
     *
     * @throws BridgeException si la requête est malformée
     */
    private JSONObject setDeviceIdentity(JSONObject params) throws BridgeException {
        String deviceCode = params.optString("deviceCode", null);
        String licenseKey = params.optString("licenseKey", null);
        if (deviceCode == null || deviceCode.isEmpty()
                || licenseKey == null || licenseKey.isEmpty()) {
            throw new BridgeException("invalid_payload",
                    "'deviceCode' et 'licenseKey' sont requis");
        }
        Intent intent = new Intent("com.teltaza.posdevicecompanion.SET_IDENTITY");
        intent.setPackage("com.teltaza.posdevicecompanion");
        intent.putExtra("deviceCode", deviceCode);
        intent.putExtra("licenseKey", licenseKey);
        context.sendBroadcast(intent);
        return new JSONObject();
    }

    /**
     * Persiste le mode de rendu Gecko choisi et renvoie les infos de rendu courantes.
     *
     * @throws BridgeException si le mode est inconnu
     */
    private JSONObject setGfxMode(JSONObject params) throws BridgeException, JSONException {
        try {
            GfxWorkaround.savePreferred(context, params.optString("mode", null));
        } catch (IllegalArgumentException e) {
            throw new BridgeException("invalid_payload", e.getMessage());
        }
        return GfxWorkaround.info(context);
    }

    /** Redémarre l'appareil via {@link RootReboot}. */
    private JSONObject reboot(JSONObject params) throws BridgeException {
        RootReboot.reboot();
        return new JSONObject();
    }

    /** Infos de rendu courantes. */
    private JSONObject gfxInfo(JSONObject params) throws JSONException {
        return GfxWorkaround.info(context);
    }

    private JSONObject upgrade(JSONObject params) {
        Intent intent = new Intent("com.teltaza.posdevicecompanion.UPGRADE_APP");
        intent.setPackage("com.teltaza.posdevicecompanion");
        context.sendBroadcast(intent);
        return new JSONObject();
    }
}
