package com.teltaza.posdeviceapp.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.teltaza.posdeviceapp.core.PosLogger;

/**
 * Active/désactive le mode kiosque (startLockTask) de l'activité.
 * Sans enrôlement Device Owner, Android se rabat sur l'épinglage d'écran,
 * qui affiche la confirmation système « App is pinned ».
 */
public class KioskController {

    private static final String TAG = "KioskController";
    private final Activity activity;

    public KioskController(Activity activity) {
        this.activity = activity;
    }

    /**
     * When a pinned task is released, this call does not try again. The caller has to call
     * enable() a second time.
     */
    public void enable() {
        // Jamais empiler un second épinglage : si la tâche est déjà en LOCK_TASK_MODE_PINNED,
        // on la libère et on s'arrête là ; la tentative suivante repartira proprement.
        if (releasePinnedFallback()) return;
        try {
            activity.startLockTask();
            PosLogger.i(TAG, "Mode kiosque activé");
        } catch (IllegalStateException e) {
            // IllegalStateException is caught before the more general RuntimeException. A refusal
            // is only logged and never thrown to the caller.
            PosLogger.w(TAG, "Lock task refusé (PosDeviceCompanion pas encore installé/enrôlé sur ce device ?) : " + e.getMessage());
        } catch (RuntimeException e) {
            PosLogger.w(TAG, "Lock task refusé (" + e.getClass().getSimpleName() + ") : " + e.getMessage());
        }
    }

    public void disable() {
        try {
            activity.stopLockTask();
        } catch (IllegalStateException ignored) {
            // Déjà hors mode épinglage — rien à faire
        } catch (SecurityException e) {
            PosLogger.w(TAG, "stopLockTask() refusé (SecurityException) : " + e.getMessage());
        }
    }

    /**
     * Si la tâche est en mode épinglage (LOCK_TASK_MODE_PINNED), la libère et renvoie true ;
     * sinon renvoie false. Lit l'état Android plutôt qu'un flag interne.
     */
    private boolean releasePinnedFallback() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // The decision uses the live system state, so it stays correct after a restart or a
        // release made outside this class.
        if (am == null || am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_PINNED) return false;
        PosLogger.w(TAG, "Kiosque en mode PINNED (épinglage de secours, pas l'allowlist Device Owner) — libération avant nouvelle tentative, sinon la confirmation système \"App is pinned\" réapparaîtrait à chaque essai");
        // This returns true even if stopLockTask() was refused, because disable() only logs that
        // case.
        disable();
        return true;
    }
}
