/*
 * Base queue node for close handling. Subclasses supply the closed marker, the close completion
 * and the close resume attempt; onCancel does nothing by default.
 */
package app.channels;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public abstract class SendNode extends LockFreeLinkedListNode {

    public void onCancel() {
    }

    public abstract Object getClosed();

    public abstract void completeClose();

    public abstract Symbol tryResumeClosed(LockFreeLinkedListNode.PrepareOp otherOp);
}
