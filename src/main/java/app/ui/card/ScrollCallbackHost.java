package app.ui.card;

/**
 * Implementers keep the one callback given here; the interface shown sets no rule for null.
 */
public interface ScrollCallbackHost {
    /**
     * Установить обратный вызов, который будет вызываться при скролле.
     *
     * @param callback Обратный вызов для скролла.
     */
    void setScrollCallback(OnScrollCallback callback);
}
