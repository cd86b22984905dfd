/*
 * Base activity for a dialog-style screen with a message and up to two buttons; subclasses decide
 * what confirm does, while cancel finishes the activity by default. Both buttons start hidden, and
 * each appears only once its text is set.
 */
package ru.ixrevia.ecgdongle.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.ixrevia.ecgdongle.R;

public abstract class DialogActivity extends AppCompatActivity implements View.OnClickListener {
    Button confirmButton;
    Button cancelButton;
    TextView messageView;

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.confirm) {
            onConfirm();
        } else if (id == R.id.cancel) {
            onCancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_base);
        messageView = findViewById(R.id.message);
        confirmButton = findViewById(R.id.confirm);
        cancelButton = findViewById(R.id.cancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    protected abstract void onConfirm();

    protected void onCancel() {
        finish();
    }

    /**
     * These setters use views looked up in onCreate, so they work only after it has run.
     */
    public void setMessageResId(int resId) {
        messageView.setText(resId);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setConfirmButtonText(int buttonTextResId) {
        confirmButton.setText(buttonTextResId);
        confirmButton.setVisibility(View.VISIBLE);
    }

    public void setCancelButtonText(int buttonTextResId) {
        cancelButton.setText(buttonTextResId);
        cancelButton.setVisibility(View.VISIBLE);
    }
}
