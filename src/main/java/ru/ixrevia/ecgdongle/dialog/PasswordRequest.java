/*
 * Describes a text-entry dialog: the shared message, title and checkbox label plus an input hint,
 * whether the input is secret, and a request type. createPasswordRequest builds the standard
 * password prompt for an FTP server.
 */
package ru.ixrevia.ecgdongle.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.transport.ftp.FtpConfig;

public class PasswordRequest extends DialogSpec {
    public final String hint;
    public final boolean secret;
    public final RequestType requestType;

    public PasswordRequest(CharSequence message, String title, String checkboxLabel, String hint, boolean secret, RequestType requestType) {
        super(message, title, checkboxLabel);
        this.hint = hint;
        this.secret = secret;
        this.requestType = requestType;
    }

    public static PasswordRequest createPasswordRequest(Context context, FtpConfig config) {
        String title = context.getString(R.string.ttl_enter_password);
        String checkboxLabel = context.getString(R.string.chbx_remember_password);
        String hint = context.getString(R.string.hnt_enter_password);
        // The URL shown is built from protocol, user, host and port, with null passed for the
        // other two arguments.
        String maskedUrl = FtpConfig.buildUrl(config.getProtocol(), config.getUser(), null, config.getHost(), config.getPort(), null);
        String message = context.getString(R.string.msg_enter_password, maskedUrl);
        SpannableStringBuilder msgBuilder = new SpannableStringBuilder(message);
        int from = message.indexOf(maskedUrl);
        int to = from + maskedUrl.length();
        // The URL is coloured only when found past the start of the message; for example, at index
        // 20 with length 15 the span covers 20 to 35, while -1 (not found) or 0 leaves the text
        // plain.
        if (from > 0 && to <= msgBuilder.length()) {
            msgBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return new PasswordRequest(msgBuilder, title, checkboxLabel, hint, true, RequestType.Password);
    }

    public enum RequestType {
        Password
    }
}
