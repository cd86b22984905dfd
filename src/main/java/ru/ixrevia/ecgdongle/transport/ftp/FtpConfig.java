/*
 * Holds one FTP or SFTP destination as a single Uri carrying user, password, host, port and path,
 * plus the protocol and a flag for keeping the password. The protocol is stored beside the Uri
 * because both TLS variants share the ftps scheme. Accessors decode parts of the Uri and fill in
 * protocol defaults, and buildUrl assembles the Uri string. load and save keep the config in
 * default shared preferences, and the Parcelable members let it pass between Android components.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.Locale;

public class FtpConfig implements Parcelable {
    public final Uri uri;
    public final FtpProtocol protocol;
    public final boolean savePassword;

    public FtpConfig(FtpProtocol protocol, String user, String password, String host, int port, String path, boolean savePassword) {
        this.protocol = protocol;
        this.savePassword = savePassword;
        this.uri = Uri.parse(buildUrl(protocol, user, password, host, port, path));
    }

    public FtpConfig(Uri uri, FtpProtocol protocol, boolean savePassword) {
        this.uri = uri;
        this.protocol = protocol;
        this.savePassword = savePassword;
    }

    /**
     * Fields are read in the order writeToParcel writes them. The protocol travels as its ordinal,
     * so reordering FtpProtocol constants breaks parcels written before the change.
     */
    protected FtpConfig(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        protocol = FtpProtocol.values()[in.readByte()];
        savePassword = in.readByte() != 0;
    }

    public static FtpConfig load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String pv = prefs.getString("ftp.proto", null);
        // No stored protocol means no config was ever saved, so the result is null.
        if (pv == null) {
            return null;
        }
        FtpProtocol protocol;
        try {
            // An unknown name, for example after a constant was renamed, wipes all three keys so
            // the broken entry is not read again.
            protocol = FtpProtocol.valueOf(pv);
        } catch (IllegalArgumentException e) {
            prefs.edit().remove("ftp.proto").remove("ftp.uri").remove("ftp.savePass").apply();
            return null;
        }
        String uri = prefs.getString("ftp.uri", "");
        boolean savePassword = prefs.getBoolean("ftp.savePass", false);
        return new FtpConfig(Uri.parse(uri), protocol, savePassword);
    }

    public static String buildUrl(FtpProtocol protocol, String user, String password, String host, int port, String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(protocol.getScheme()).append("://");
        if (user != null && user.length() > 0) {
            sb.append(Uri.encode(user));
            if (password != null && password.length() > 0)
                sb.append(':').append(Uri.encode(password));
            sb.append('@');
        }
        sb.append(host);
        // A port of zero or less means the protocol default.
        sb.append(':').append(port <= 0 ? protocol.getDefaultPort() : port);
        // Exactly one slash separates port from path, whether or not the path starts with one. A
        // null or empty path leaves just "/".
        if (path == null || path.length() == 0 || path.charAt(0) != '/')
            sb.append('/');
        if (path != null)
            sb.append(path);
        return sb.toString();
    }

    /**
     * Builds the folder from decoded path segments, always with a trailing slash. Segments a and b
     * give "/a/b/" when format is true and "a/b/" when false. With no segments the result is "/"
     * or "".
     */
    public String getDirectory(boolean format) {
        List<String> segments = uri.getPathSegments();
        if (segments == null || segments.size() == 0)
            return format ? "/" : "";
        StringBuffer sb = new StringBuffer(format ? "/" : "");
        for (String s : segments) {
            sb.append(s);
            sb.append('/');
        }
        return sb.toString();
    }

    public String getHost() {
        return uri.getHost();
    }

    public String getUser() {
        String ui = uri.getEncodedUserInfo();
        if (ui == null)
            return null;
        int i = ui.indexOf(':');
        // Everything before the first ':' is the user, decoded. Without a colon the whole user
        // info is the user.
        return Uri.decode(i < 0 ? ui : ui.substring(0, i));
    }

    public String getLoginUser() {
        String user = getUser();
        // FTP login needs a name, so an absent or empty user logs in as anonymous.
        return user == null || user.length() == 0 ? "anonymous" : user;
    }

    public String getPassword() {
        String ui = uri.getEncodedUserInfo();
        if (ui == null)
            return null;
        int i = ui.indexOf(':');
        if (i < 0)
            return null;
        return Uri.decode(ui.substring(i + 1, ui.length()));
    }

    public int getPort() {
        int port = uri.getPort();
        // Uri.getPort returns -1 when the Uri has no port, which maps to the protocol default
        // here.
        return port <= 0 ? protocol.getDefaultPort() : port;
    }

    public FtpProtocol getProtocol() {
        return protocol;
    }

    public String getServerAddress() {
        // Uses the port written in the Uri as is, without the default substitution that getPort
        // applies.
        return String.format(Locale.US, "%s://%s:%d", uri.getScheme(), uri.getHost(), uri.getPort());
    }

    public String toUrl(boolean decorated) {
        return decorated ? uri.toString() : buildUrl(protocol, null, null, getHost(), getPort(), getDirectory(true));
    }

    public boolean isPasswordRequired() {
        // True only when the password is not kept, a user name is set and the Uri holds no
        // password. An anonymous config never needs one.
        return !savePassword && (getUser() != null && getUser().length() > 0 && (getPassword() == null || getPassword().length() == 0));
    }

    public void save(Context context) {
        // include or not user password into configuration
        String ftpUri;
        if (savePassword)
            ftpUri = uri.toString();
        else
            ftpUri = buildUrl(protocol, getUser(), null, getHost(), getPort(), getDirectory(true));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .putString("ftp.proto", protocol.name())
                .putString("ftp.uri", ftpUri)
                .putBoolean("ftp.savePass", savePassword)
                .apply();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeByte((byte) protocol.ordinal());
        dest.writeByte((byte) (savePassword ? 1 : 0));
    }

    @Override
    public boolean equals(Object o) {
        // Equality covers exactly the three fields that hashCode mixes, which keeps the two
        // consistent.
        if (this == o) return true;
        if (!(o instanceof FtpConfig)) return false;

        FtpConfig ftpConfig = (FtpConfig) o;

        if (savePassword != ftpConfig.savePassword) return false;
        if (!uri.equals(ftpConfig.uri)) return false;
        if (protocol != ftpConfig.protocol) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = uri.hashCode();
        result = 31 * result + protocol.hashCode();
        result = 31 * result + (savePassword ? 1 : 0);
        return result;
    }

    public static final Creator<FtpConfig> CREATOR = new Creator<FtpConfig>() {
        @Override
        public FtpConfig createFromParcel(Parcel in) {
            return new FtpConfig(in);
        }

        @Override
        public FtpConfig[] newArray(int size) {
            return new FtpConfig[size];
        }
    };
}
