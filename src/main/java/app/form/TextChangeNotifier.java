/*
 * Reports every text change in a TextInputLayout's edit text to a single listener, passing along
 * which layout changed. Each attachTo call adds a separate forwarding watcher, so one notifier can
 * serve several layouts.
 */
package app.form;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputLayout;

public class TextChangeNotifier {

    TextChangeListener listener;

    public TextChangeNotifier(TextChangeListener listener) {
        this.listener = listener;
    }

    public TextChangeNotifier attachTo(TextInputLayout inputLayout) {
        inputLayout.getEditText().addTextChangedListener(new ForwardingWatcher(inputLayout));
        return this;
    }

    /**
     * Inner class so it can reach the notifier's listener; it reports only after the edit is
     * applied, leaving the other callbacks empty.
     */
    public class ForwardingWatcher implements TextWatcher {

        private final TextInputLayout layout;

        public ForwardingWatcher(TextInputLayout layout) {
            this.layout = layout;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            listener.onLayoutTextChanged(layout, s);
        }
    }

    public interface TextChangeListener {
        void onLayoutTextChanged(TextInputLayout layout, Editable text);
    }
}
