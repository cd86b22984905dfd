/*
 * Lets the dispatcher read a promo code from any message type that carries one.
 */
package ecg.dongle.message;

public interface PromoCodeHolder {
    String getPromoCode();
}
