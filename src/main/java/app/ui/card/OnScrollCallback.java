package app.ui.card;

import android.view.View;

/**
 * Обратный вызов, вызывается при прокрутке.
 *
 */
public interface OnScrollCallback {
    /**
     * Будет вызван при прокрутке.
     */
    void onScroll(View view);
}
