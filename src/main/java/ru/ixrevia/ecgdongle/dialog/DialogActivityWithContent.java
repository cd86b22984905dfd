/*
 * Activity that receives a serializable DialogContent in its launching intent and lets it fill in
 * the message and buttons through showIn. Without valid content it closes at once. Confirm and
 * cancel both finish the activity and then notify an optional listener.
 */
package ru.ixrevia.ecgdongle.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

public class DialogActivityWithContent extends DialogActivity {
    private static final String KEY_CONTENT;

    static {
        KEY_CONTENT = "content";
    }
    private DialogContent content;
    private ActionListener onConfirmListener;
    private ActionListener onCancelListener;

    /**
     * The content travels as a Serializable extra, which is why DialogContent extends
     * Serializable.
     */
    public static Intent createIntent(Context context, DialogContent content) {
        final Intent intent = new Intent(context, DialogActivityWithContent.class);
        intent.putExtra(KEY_CONTENT, content);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // A missing extra, or one of another type, falls through to finish().
        if (intent.hasExtra(KEY_CONTENT)) {
            final Serializable serializable = intent.getSerializableExtra(KEY_CONTENT);
            if (serializable instanceof DialogContent) {
                content = ((DialogContent) serializable);
                content.showIn(this);
                return;
            }
        }
        finish();
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        if (onCancelListener != null) {
            onCancelListener.onAction(this);
        }
    }

    @Override
    protected void onConfirm() {
        // The listener is called after finish(), so it runs while the activity is already closing.
        finish();
        if (onConfirmListener != null) {
            onConfirmListener.onAction(this);
        }
    }

    public void setOnConfirmListener(ActionListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    public interface ActionListener {
        void onAction(DialogActivityWithContent dialogActivity);
    }
}
