/*
 * Contract for queue entries: report the closed marker, try a resume, then complete it with the
 * returned token.
 */
package app.channels;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public interface SendElement {

    Object getClosedSelf();

    Symbol tryResumeSend(Object closedToken, LockFreeLinkedListNode.PrepareOp otherOp);

    void completeResume(Object token);
}
