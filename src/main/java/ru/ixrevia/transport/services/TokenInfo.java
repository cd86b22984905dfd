/*
 * Read-only view of a signed-in user's id, token, refresh token and scope.
 */
package ru.ixrevia.transport.services;

public interface TokenInfo {
    String getUserId();

    String getRefreshToken();

    String getScope();

    String getToken();
}
