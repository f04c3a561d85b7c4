package com.teltaza.posdeviceapp.bridge;

import com.teltaza.posdeviceapp.core.PosLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatcher des commandes JSON reçues depuis le content-script via
 * le Port GeckoView.
 *
 * Format des messages :
 *  - requête  (JS -> natif) : { id, command, payload }
 *  - réponse  (natif -> JS) : { id, ok:true, result } OU { id, ok:false, error:{code,message} }
 *  - événement (natif -> JS) : { event, payload }     <- émis via {@link BridgeEventEmitter}
 *
 * Le matching requête/réponse se fait uniquement sur le champ `id`.
 * Les handlers sont appelés hors thread UI puis la réponse est rappelée avec le même `id`.
 */
public class BridgeDispatcher {

    private static final String TAG = "BridgeDispatcher";

    /**
     * This map is read from pool threads without a lock, so handlers should be registered before
     * dispatching starts.
     */
    private final Map<String, BridgeCommandHandler> handlers = new HashMap<>();
    /**
     * Cached pool: each pending request can take its own thread, so a blocking handler does not
     * delay the others.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** Enregistre le handler d'une commande. Écrase un éventuel handler existant. */
    public void register(String command, BridgeCommandHandler handler) {
        handlers.put(command, handler);
    }

    /**
     * Traite une requête brute reçue du JS. La réponse (toujours présente, succès ou
     * erreur) est passée à {@code deliver} depuis le thread d'exécution.
     *
     * @param request  le message reçu, attendu : {id, command, payload?}
     * @param deliver  réception de la réponse prête à envoyer
     */
    public void dispatch(JSONObject request, Consumer<JSONObject> deliver) {
        // deliver is called on a pool thread; a caller that needs the UI thread must post the
        // response itself.
        executor.submit(() -> deliver.accept(handleSync(request)));
    }

    /** Construit la réponse de façon synchrone. */
    private JSONObject handleSync(JSONObject request) {
        // When "id" is missing, put("id", null) below removes the key, so the response has no id.
        String id = request.optString("id", null);
        String command = request.optString("command", null);
        JSONObject payload = request.optJSONObject("payload");
        // A missing or non-object payload becomes an empty object, so handlers never receive null.
        if (payload == null) payload = new JSONObject();

        JSONObject response = new JSONObject();
        try { response.put("id", id); } catch (JSONException ignored) { }

        PosLogger.i(TAG, "Commande reçue : '" + command + "'");

        // A null or unregistered command gets an "unknown_command" error instead of an exception.
        BridgeCommandHandler handler = command != null ? handlers.get(command) : null;
        if (handler == null) {
            return errorResponse(response, "unknown_command",
                    "Aucun handler pour la commande '" + command + "'");
        }

        try {
            JSONObject result = handler.handle(payload);
            response.put("ok", true);
            // A null result is sent as {}, so an ok:true response always has a result.
            response.put("result", result == null ? new JSONObject() : result);
        } catch (BridgeException e) {
            PosLogger.w(TAG, "Commande '" + command + "' en échec (" + e.getErrorCode() + ") : " + e.getMessage());
            errorResponse(response, e.getErrorCode(), e.getMessage());
        } catch (JSONException e) {
            PosLogger.e(TAG, "Payload invalide pour la commande '" + command + "'", e);
            errorResponse(response, "invalid_payload", e.getMessage());
        } catch (RuntimeException e) {
            PosLogger.e(TAG, "Erreur inattendue pour la commande '" + command + "'", e);
            errorResponse(response, "internal_error", e.getMessage());
        }
        return response;
    }

    /**
     * Fills in and returns the same response object, so the id set earlier is kept.
     */
    private JSONObject errorResponse(JSONObject response, String code, String message) {
        try {
            response.put("ok", false);
            JSONObject error = new JSONObject();
            error.put("code", code);
            error.put("message", message == null ? "" : message);
            response.put("error", error);
        } catch (JSONException ignored) { }
        return response;
    }
}
