/*
 * Abstract base for broadcast receivers that adds no members to BroadcastReceiver.
 */
package ru.ixrevia.transport.manager;

import android.content.BroadcastReceiver;

public abstract class SelfDirectedBroadcastReceiver extends BroadcastReceiver {
}
