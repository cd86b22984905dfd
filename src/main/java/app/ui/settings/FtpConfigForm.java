/*
 * Edits an FTP connection two ways: a single URL field, and separate host, port, user, password
 * and path fields with a protocol spinner and a passive-mode check box. Editing the URL splits it
 * into the fields through FtpConfig, while editing any field rebuilds the URL with
 * FtpConfig.buildUrl. The updating flag stops the form's own writes from being handled as user
 * edits. After each user edit, the ValidityListener is told whether a host could be read.
 * setConfig fills the form without triggering that sync, buildConfig turns the fields (not the
 * URL) into an FtpConfig, and the URL field is shown with its password masked.
 */
package app.ui.settings;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

import app.form.EnumArrayAdapter;
import app.form.TextChangeNotifier;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.transport.ftp.FtpConfig;
import ru.ixrevia.ecgdongle.transport.ftp.FtpProtocol;

public class FtpConfigForm implements TextChangeNotifier.TextChangeListener, AdapterView.OnItemSelectedListener {
    /**
     * Tied to the constructing thread's Looper; it is used only to re-attach the spinner listener
     * after a delay.
     */
    private final Handler handler = new Handler();
    /**
     * Forwards text changes of every attached layout to onLayoutTextChanged.
     */
    TextChangeNotifier watcher = new TextChangeNotifier(this);
    private final ValidityListener callback;
    private final ViewGroup root;
    private final TextInputLayout urlField;
    private final TextInputLayout hostField;
    private final TextInputLayout portField;
    private final TextInputLayout userField;
    private final TextInputLayout passwordField;
    private final TextInputLayout pathField;
    private final Spinner protocolSpinner;
    private final CheckBox passiveModeBox;
    /**
     * True while the form writes its own fields; onLayoutTextChanged ignores every change made in
     * that time.
     */
    private boolean updating;
    private final EnumArrayAdapter protocolAdapter;
    /**
     * Protocol chosen before the latest spinner change; onItemSelected compares the port with this
     * protocol's default port.
     */
    private FtpProtocol selectedProtocol;


    public interface ValidityListener {
        void onValidityChanged(boolean current);
    }

    /**
     * The root must contain all the looked-up views. selectedProtocol is read before the spinner
     * listener is attached, so the spinner's first selection callback sees a non-null previous
     * protocol.
     */
    public FtpConfigForm(ViewGroup root, ValidityListener callback) {
        this.root = root;
        urlField = root.findViewById(R.id.ftpUrlField);
        hostField = root.findViewById(R.id.hostField);
        portField = root.findViewById(R.id.ftpPortField);
        userField = root.findViewById(R.id.userField);
        passwordField = root.findViewById(R.id.passwordField);
        pathField = root.findViewById(R.id.pathField);
        protocolSpinner = root.findViewById(R.id.protocolSpinner);
        passiveModeBox = root.findViewById(R.id.passiveModeCheckbox);

        this.callback = callback;

        watcher.attachTo(urlField)
                .attachTo(hostField)
                .attachTo(portField)
                .attachTo(userField)
                .attachTo(passwordField)
                .attachTo(pathField);

        // The adapter is built from FtpProtocol.values(), so a spinner position maps straight to
        // the enum in getSelectedProtocol.
        protocolAdapter = new EnumArrayAdapter(root.getContext(), android.R.layout.simple_spinner_item, FtpProtocol.values());
        protocolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        protocolSpinner.setAdapter(protocolAdapter);
        selectedProtocol = getSelectedProtocol();
        protocolSpinner.setOnItemSelectedListener(this);
        urlField.getEditText().setTransformationMethod(new PasswordMaskTransformation());

    }

    public static FtpConfigForm createForm(Context context, ValidityListener listener) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.ftp_config, null);
        return new FtpConfigForm(layout, listener);
    }

    /**
     * Returns the port field as a number, or 0 when it is empty, not numeric or outside the int
     * range; for example "21" gives 21 and "" gives 0.
     */
    private int parsePort() {
        String value = portField.getEditText().getText().toString();
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    private FtpProtocol getSelectedProtocol() {
        return FtpProtocol.values()[protocolSpinner.getSelectedItemPosition()];
    }

    private void restoreSpinnerListener() {
        protocolSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Parses the URL with the selected protocol and writes each part into its field; because
     * updating is set, these writes do not rebuild the URL. The result is valid only when the
     * parsed URI has a non-empty host.
     */
    private boolean fillFromUrl(String urlValue) {
        boolean isValid = false;
        FtpProtocol protocol = getSelectedProtocol();
        FtpConfig config = new FtpConfig(Uri.parse(urlValue), protocol, false);
        hostField.getEditText().setText(config.getHost());
        portField.getEditText().setText(String.format(Locale.getDefault(), "%d", config.getPort()));
        userField.getEditText().setText(config.getUser());
        passwordField.getEditText().setText(config.getPassword());
        pathField.getEditText().setText(config.getDirectory(true));
        String host = config.uri.getHost();
        if (host != null) {
            isValid = host.length() > 0;
        }
        return isValid;
    }

    /**
     * Rebuilds the URL from the fields and writes it to the URL field. The result is valid only
     * when the host parsed back from that URL equals the host field text, so a host that does not
     * survive URL parsing gives false.
     */
    private boolean syncUrl() {
        FtpProtocol protocol = getSelectedProtocol();
        String user = userField.getEditText().getText().toString();
        String password = passwordField.getEditText().getText().toString();
        String hostname = hostField.getEditText().getText().toString();
        String path = pathField.getEditText().getText().toString();
        String urlValue = FtpConfig.buildUrl(protocol, user, password, hostname, parsePort(), path);
        urlField.getEditText().setText(urlValue);
        Uri uri = Uri.parse(urlValue);
        boolean allEquals = hostname.equals(uri.getHost());
        return allEquals;
    }

    /**
     * The guard breaks the loop between the two directions: a port edit runs syncUrl, which writes
     * the URL field, and that write comes back here while updating is true and is dropped. The
     * validity callback runs after the flag is cleared.
     */
    @Override
    public void onLayoutTextChanged(TextInputLayout source, Editable editable) {
        boolean isValid = false;
        if (updating) {
            return;
        }
        updating = true;
        if (source == urlField) {
            isValid = fillFromUrl(editable.toString());
        } else {
            isValid = syncUrl();
        }
        updating = false;
        callback.onValidityChanged(isValid);
    }

    /**
     * Built from the separate fields, so any URL text that failed to parse has no effect; a bad
     * port becomes 0.
     */
    public FtpConfig buildConfig() {
        FtpProtocol protocol = getSelectedProtocol();
        String user = userField.getEditText().getText().toString();
        String password = passwordField.getEditText().getText().toString();
        String hostname = hostField.getEditText().getText().toString();
        String path = pathField.getEditText().getText().toString();
        int port = parsePort();
        boolean passive = passiveModeBox.isChecked();
        return new FtpConfig(protocol, user, password, hostname, port, path, passive);
    }

    public ViewGroup getRoot() {
        return root;
    }

    /**
     * With no config, the form gets the selected protocol's default port and passive mode on.
     * Otherwise the spinner is moved with its listener detached, so onItemSelected cannot rewrite
     * the port or URL; protocols whose ordinal is past the adapter's item count are skipped.
     */
    public void setConfig(FtpConfig config) {
        updating = true;
        if (config == null) {
            portField.getEditText().setText(String.format(Locale.getDefault(), "%d", getSelectedProtocol().getDefaultPort()));
            passiveModeBox.setChecked(true);
        } else {
            if (config.protocol.ordinal() < protocolSpinner.getAdapter().getCount()) {
                protocolSpinner.setOnItemSelectedListener(null);
                protocolSpinner.setSelection(config.protocol.ordinal(), false);
                selectedProtocol = config.protocol;
                // The listener comes back 100 ms later rather than at once, which lets the new
                // selection settle first.
                handler.postDelayed(this::restoreSpinnerListener, 100);
            }

            urlField.getEditText().setText(config.uri.toString());
            hostField.getEditText().setText(config.getHost());
            portField.getEditText().setText(String.format(Locale.getDefault(), "%d", config.getPort()));
            userField.getEditText().setText(config.getUser());
            passwordField.getEditText().setText(config.getPassword());
            pathField.getEditText().setText(config.getDirectory(true));
            passiveModeBox.setChecked(config.savePassword);
        }

        updating = false;
    }

    /**
     * If the port still equals the old protocol's default, it is replaced by the new protocol's
     * default, and a custom port is kept. That port write runs onLayoutTextChanged, which rebuilds
     * the URL and reports validity, and syncUrl then rebuilds the URL again for the new protocol.
     */
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        FtpProtocol newProtocol = getSelectedProtocol();
        if (selectedProtocol != null) {
            if (parsePort() == selectedProtocol.getDefaultPort()) {
                portField.getEditText().setText(String.format(Locale.getDefault(), "%d", newProtocol.getDefaultPort()));
            }
        }
        selectedProtocol = newProtocol;
        syncUrl();


    }

    @Override
    public void onNothingSelected(AdapterView parent) {

    }
}
