/*
 * Sync states of the stored token, saved by constant name in TokenStore.
 */
package ru.ixrevia.transport.services;

public enum TokenStatus {
    None,
    NotSentToServer,
    SentToServer,
    UpdatedNotSentToServer
}
