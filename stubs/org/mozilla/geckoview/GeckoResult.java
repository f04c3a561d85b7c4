// Stand-in du moteur GeckoView (non servi ici) : aucun moteur réel derrière, ni rendu, ni réseau, ni JavaScript.
package org.mozilla.geckoview;

import java.util.function.Consumer;

/** Résultat déjà connu : une valeur ou une erreur, remise aussitôt. */
public class GeckoResult<T> {
    private final T value;
    private final Throwable error;

    private GeckoResult(T value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        return new GeckoResult<>(value, null);
    }

    public static <U> GeckoResult<U> fromException(Throwable error) {
        return new GeckoResult<>(null, error);
    }

    public void accept(Consumer<T> onValue, Consumer<Throwable> onError) {
        if (error != null) {
            onError.accept(error);
        } else {
            onValue.accept(value);
        }
    }
}
