/*
 * Asks for a password or other text described by a PasswordRequest and shows it through
 * AlertDialogHelper. On OK it passes the request, the typed text and the checkbox state to a
 * PasswordListener; cancel and dismiss do nothing, so the listener hears only about confirmed
 * entries. createContentView must run before a positive click, since that is where the input and
 * checkbox views are found.
 */
package ru.ixrevia.ecgdongle.dialog;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import ru.ixrevia.ecgdongle.R;

public class PasswordDialogPresenter implements AlertDialogHelper.AlertDialogCallback {
    private final PasswordListener listener;
    private final PasswordRequest request;
    private TextInputLayout inputLayout;
    private CheckBox checkBox;

    public PasswordDialogPresenter(PasswordRequest request, PasswordListener listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    public String getTitle(Context context) {
        return request.title;
    }

    @Override
    public void onDialogCreated(AlertDialog dialog) {
    }

    @Override
    public View createContentView(Context context) {
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.alert_dialog_edit_text_checkbox, null);
        TextView messageView = contentView.findViewById(android.R.id.message);
        inputLayout = contentView.findViewById(R.id.input_layout);
        checkBox = contentView.findViewById(android.R.id.checkbox);
        messageView.setText(request.message);
        inputLayout.setHint(request.hint);
        // Secret requests mask the typed text and offer a toggle to reveal it.
        if (request.secret) {
            inputLayout.setPasswordVisibilityToggleEnabled(request.secret);
            inputLayout.getEditText().setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // With no checkbox label the checkbox is hidden, though its checked state is still passed
        // on OK.
        if (request.checkboxLabel == null) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setText(request.checkboxLabel);
        }
        return contentView;
    }

    @Override
    public void onNegativeClick() {
    }

    @Override
    public void onPositiveClick() {
        // The EditText's own Editable is passed on, not a String copy.
        CharSequence password = inputLayout.getEditText().getText();
        listener.onPasswordEntered(request, password, checkBox.isChecked());
    }

    public void show(Context context) {
        new AlertDialogHelper(context, this).show();
    }

    @Override
    public void onDismiss() {
    }

    public interface PasswordListener {
        void onPasswordEntered(PasswordRequest request, CharSequence password, boolean remember);
    }
}
