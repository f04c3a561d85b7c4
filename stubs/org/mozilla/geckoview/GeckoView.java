// Stand-in du moteur GeckoView (non servi ici) : aucun moteur réel derrière, ni rendu, ni réseau, ni JavaScript.
package org.mozilla.geckoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

/** Vue sans rendu : porte la session et rend une capture vierge à sa taille. */
public class GeckoView extends View {
    private GeckoSession session;

    public GeckoView(Context context) {
        super(context);
    }

    public GeckoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSession(GeckoSession session) {
        this.session = session;
    }

    public GeckoSession getSession() {
        return session;
    }

    public GeckoResult<Bitmap> capturePixels() {
        return GeckoResult.fromValue(Bitmap.createBitmap(
                Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888));
    }
}
