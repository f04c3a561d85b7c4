package com.teltaza.posdeviceapp.core;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Génération et vérification du code de déverrouillage d'urgence.
 *
 * Le code est un TOTP dérivé de l'identifiant de l'appareil
 * (Settings.Secure.ANDROID_ID) :
 *   - un pas de 600 s : un code reste utilisable ~10 min ;
 *   - code à 6 chiffres ;
 *   - fenêtre de dérive ±1 pas.
 */
public final class EmergencyUnlock {

    /** Clé maîtresse statique. */
    private static final String MASTER_SECRET = "EMERGENCY_UNLOCK_MASTER_SECRET";

    /** Pas de temps : 10 min. */
    private static final long TIME_STEP_SECONDS = 10 * 60;

    /** Tolérance de dérive d'horloge : code valide le créneau précédent et le suivant. */
    private static final int ALLOWED_WINDOW_DRIFT = 1;

    private static final int CODE_DIGITS = 6;
    private static final int SHORT_ID_DIGITS = 6;

    private EmergencyUnlock() {
    }

    /** ANDROID_ID de l'appareil. */
    private static String androidId(Context context) {
        return Settings.Secure.getString(
                context.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * 6 chiffres dérivés de l'ANDROID_ID, qui servent à produire le code.
     */
    public static String shortIdentifier(Context context) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(androidId(context).getBytes(StandardCharsets.UTF_8));
            // 4 premiers octets → int 31 bits non-négatif, puis réduction mod 10^6.
            int value31 = ((digest[0] & 0x7f) << 24)
                    | ((digest[1] & 0xff) << 16)
                    | ((digest[2] & 0xff) << 8)
                    | (digest[3] & 0xff);
            int mod = (int) (value31 % Math.pow(10, SHORT_ID_DIGITS));
            return String.format("%0" + SHORT_ID_DIGITS + "d", mod);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 indisponible", e);
        }
    }

    /** Le code saisi est-il valide pour l'appareil, à ce créneau ou aux proches ? */
    public static boolean verify(Context context, String code) {
        if (code == null || code.trim().isEmpty()) return false;
        String trimmed = code.trim();
        String shortId = shortIdentifier(context);
        long currentCounter = System.currentTimeMillis() / 1000 / TIME_STEP_SECONDS;
        for (int drift = -ALLOWED_WINDOW_DRIFT; drift <= ALLOWED_WINDOW_DRIFT; drift++) {
            if (trimmed.equals(generateCode(shortId, currentCounter + drift))) {
                return true;
            }
        }
        return false;
    }

    /** Code valide au créneau courant pour cet appareil. */
    public static String currentCode(Context context) {
        long currentCounter = System.currentTimeMillis() / 1000 / TIME_STEP_SECONDS;
        return generateCode(shortIdentifier(context), currentCounter);
    }

    /**
     * TOTP simplifié : SHA-256("{MASTER_SECRET}:{shortId}") → clé HMAC-SHA-1 ;
     * compteur = secondes epoch / 600 ; code = u31 big-endian mod 10^6.
     */
    private static String generateCode(String shortId, long timeStep) {
        try {
            byte[] secret = MessageDigest.getInstance("SHA-256").digest(
                    (MASTER_SECRET + ":" + shortId).getBytes(StandardCharsets.UTF_8));

            byte[] counterBytes = new byte[8]; // big-endian
            long counter = timeStep;
            for (int i = 7; i >= 0; i--) {
                counterBytes[i] = (byte) (counter & 0xff);
                counter >>= 8;
            }

            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            byte[] hash = mac.doFinal(counterBytes);

            // "Dynamic truncation" RFC 4226.
            int offset = hash[hash.length - 1] & 0x0f;
            int value31 = ((hash[offset] & 0x7f) << 24)
                    | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8)
                    | (hash[offset + 3] & 0xff);
            int mod = (int) (value31 % Math.pow(10, CODE_DIGITS));
            return String.format("%0" + CODE_DIGITS + "d", mod);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA1/SHA-256 indisponible", e);
        }
    }
}
