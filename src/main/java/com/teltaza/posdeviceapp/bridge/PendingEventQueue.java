package com.teltaza.posdeviceapp.bridge;

import java.util.ArrayDeque;
import java.util.Deque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * File d'attente en mémoire des événements de paiement ({@code payment.*}) émis alors
 * qu'aucun content-script n'est connecté au pont JSON.
 *
 * <p>Seuls les événements {@code payment.*} sont conservés. La file est bornée en taille
 * et en durée de vie, et s'auto-purge.
 *
 * <p>Toute la logique prend le temps en paramètre.
 */
public class PendingEventQueue {

    /** Au-delà, un événement n'est plus rejoué. */
    static final long MAX_AGE_MS = 10 * 60_000L;
    /** Borne mémoire. */
    static final int CAPACITY = 50;

    /** True si l'evenement concerne un paiement et doit donc etre conserve faute de page. */
    public static boolean keeps(String event) {
        // A null event is not kept, and the prefix includes the dot, so "payment" alone does not
        // qualify.
        return event != null && event.startsWith("payment.");
    }

    private static final class Entry {
        final String event;
        final JSONObject payload;
        final long at;

        Entry(String event, JSONObject payload, long at) {
            this.event = event;
            this.payload = payload;
            this.at = at;
        }
    }

    private final Deque<Entry> entries = new ArrayDeque<>();

    /** Mémorise un événement. Les événements non-{@code payment.*} sont ignorés. */
    public synchronized void add(String event, JSONObject payload, long now) {
        // Checked again here, so callers may pass any event.
        if (!keeps(event)) {
            return;
        }
        // Stale entries are purged first, so they free space before the capacity check.
        purge(now);
        if (entries.size() >= CAPACITY) {
            // When the queue is full, the oldest entry is evicted: the 51st event pushes out the
            // first.
            entries.pollFirst();
        }
        entries.addLast(new Entry(event, payload == null ? new JSONObject() : payload, now));
    }

    /**
     * Vide la file (après purge des entrées périmées) et les retourne au format
     * {@code [{event, payload, ageMs}, …]} du plus ancien au plus récent.
     */
    public synchronized JSONArray drain(long now) {
        purge(now);
        JSONArray out = new JSONArray();
        for (Entry e : entries) {
            try {
                out.put(new JSONObject()
                        .put("event", e.event)
                        .put("payload", e.payload)
                        .put("ageMs", now - e.at));
            } catch (JSONException ignored) {
            }
        }
        // Cleared after copying, so an event is returned by drain at most once.
        entries.clear();
        return out;
    }

    public synchronized int size() {
        return entries.size();
    }

    private void purge(long now) {
        // Drops entries older than 600 000 ms; one exactly 600 000 ms old is kept. This relies on
        // entries being in increasing "at" order, since it stops at the first fresh entry.
        while (!entries.isEmpty() && now - entries.peekFirst().at > MAX_AGE_MS) {
            entries.pollFirst();
        }
    }
}
