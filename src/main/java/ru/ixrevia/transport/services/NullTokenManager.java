/*
 * TokenManager with a null context, so the inherited token methods return early; status is always
 * None and clearing does nothing.
 */
package ru.ixrevia.transport.services;

class NullTokenManager extends TokenManager {

    public NullTokenManager() {
        super(null);
    }

    @Override
    protected void clearStoredToken() {
    }

    @Override
    public TokenStatus getStatus() {
        return TokenStatus.None;
    }

    @Override
    public String getProviderName() {
        return "none";
    }
}
