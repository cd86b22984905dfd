/*
 * Uploads documents over SFTP with JSch, as an FtpTransport. connect loads known host keys from
 * the app's files folder, opens a password-authenticated session and asks the user through
 * HostKeyPrompter whenever JSch questions the host key. It stores an accepted key when the user
 * chose to remember it. It then opens an sftp channel and changes into the configured folder under
 * the user's home. upload streams one document into that folder with progress reports, and close
 * tears down channel and session so the next connect starts fresh.
 */
package ru.ixrevia.ecgdongle.transport.ftp;

import android.content.Context;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.ui2.ProgressInputStream;
import app.ui2.ProgressListener;

import ru.ixrevia.transport.writeable.IReadableDocument;

public class SftpClient implements FtpTransport {
    private final JSch jsch;
    private final FtpConfig config;
    /**
     * Set by the host key prompt during session.connect and read right after it. Once true it
     * stays true for later connects of this client.
     */
    private volatile boolean hostKeyConfirmed;
    private Session session;
    private ChannelSftp channel;
    private final Context context;
    private final ProgressListener listener;
    private final HostKeyPrompter prompter;

    public SftpClient(Context context, FtpConfig config, ProgressListener listener, HostKeyPrompter prompter) {
        this.context = context;
        this.config = config;
        this.listener = listener;
        this.prompter = prompter;
        this.jsch = new JSch();
    }

    private InputStream openKnownHosts() throws IOException {
        File file = getKnownHostsFile();
        return file.exists() ? new FileInputStream(file) : null;
    }

    private File getKnownHostsFile() throws IOException {
        File filesDir = context.getFilesDir();
        File knownHostsFile = new File(filesDir, "known_hosts");
        // Creates an empty file on first use, so later reads and the write-back of accepted keys
        // have a file to work with.
        if (!knownHostsFile.exists())
            knownHostsFile.createNewFile();
        return knownHostsFile;
    }

    public void close() {
        if (channel != null)
            channel.disconnect();
        // The channel is disconnected first, then its session. Nulling both makes isConnected
        // false.
        if (session != null)
            session.disconnect();
        channel = null;
        session = null;
    }

    public void connect() throws IOException {
        if (isConnected())
            return;

        try {
            InputStream knownHosts = openKnownHosts();
            if (knownHosts != null)
                jsch.setKnownHosts(knownHosts);
            session = jsch.getSession(config.getUser(), config.getHost(), config.getPort());
            session.setUserInfo(new InteractiveUserInfo());
            session.setPassword(config.getPassword());
            session.setTimeout(30000);
            // Only password authentication is offered. The keyboard-interactive handler below
            // answers with no responses.
            session.setConfig("PreferredAuthentications", "password");
            // JSch checks the host key here and may call promptYesNo on InteractiveUserInfo. A
            // refusal makes connect throw, which becomes FtpConnectException.
            session.connect();
            if (hostKeyConfirmed) {
                // replace the stored key of this host with the accepted one
                jsch.setKnownHosts(getKnownHostsFile().getPath());
                HostKey hostKey = session.getHostKey();
                jsch.getHostKeyRepository().remove(hostKey.getHost(), hostKey.getType());
                jsch.getHostKeyRepository().add(hostKey, new SilentUserInfo());
            }
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
        } catch (JSchException e) {
            throw new FtpConnectException(e, config);
        }

        try {
            // For example, home "/home/u" and folder "/a/b/" give "/home/u/a/b", because
            // java.io.File joins an absolute child onto the parent. With no folder, "/" keeps the
            // home folder.
            String userHome = channel.getHome();
            String homePath = config.getDirectory(true);
            if (homePath != null && homePath.length() != 0 && !"/".equals(homePath)) {
                File file = new File(userHome);
                userHome = new File(file, homePath).getPath();
            }
            channel.cd(userHome);
        } catch (SftpException e) {
            // A failure here leaves the channel connected. FtpUploadTask closes the transport on
            // this exception so the next try changes folder again.
            throw new ChangeDirectoryException(e, config);
        }
    }

    public boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    public void upload(IReadableDocument document) throws IOException {
        try (BufferedInputStream is = new BufferedInputStream(document.openInputStream(context))) {
            ProgressInputStream pis = new ProgressInputStream(is, listener, document.getSize(context));
            // Stores the document under its name, relative to the folder that connect entered.
            // SFTP errors become UploadFileException, while other I/O errors pass through
            // unwrapped.
            channel.put(pis, document.getName());
        } catch (SftpException e) {
            throw new UploadFileException(e, config);
        }
    }

    /**
     * Answers no to password and passphrase prompts and yes to any yes/no question. It is used
     * when adding a key to the repository, where no user is asked.
     */
    private static class SilentUserInfo implements UserInfo {
        @Override
        public String getPassphrase() {
            return null;
        }

        @Override
        public String getPassword() {
            return null;
        }

        @Override
        public boolean promptPassword(String message) {
            return false;
        }

        @Override
        public boolean promptPassphrase(String message) {
            return false;
        }

        @Override
        public boolean promptYesNo(String message) {
            return true;
        }

        @Override
        public void showMessage(String message) {
        }
    }

    private class InteractiveUserInfo extends SilentUserInfo implements UIKeyboardInteractive {
        @Override
        public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt, boolean[] echo) {
            return new String[0];
        }

        @Override
        public boolean promptYesNo(String s) {
            // Only YesAndRemember on a fingerprint confirmation or a changed key marks the key for
            // saving. Plain Yes, or YesAndRemember in the Unknown state, returns true without
            // setting the flag. Any other answer, including null, refuses the key.
            HostKeyQuestion q = prompter.askHostKey(s);
            FileConflictChoice answer = q.getAnswer();
            if (answer == FileConflictChoice.YesAndRemember)
                switch (q.state) {
                    case ConfirmFingerprint:
                    case HostKeyChanged:
                        hostKeyConfirmed = true;
                        break;
                }
            return answer == FileConflictChoice.Yes || answer == FileConflictChoice.YesAndRemember;
        }
    }

    /**
     * askHostKey receives the host key message from JSch and returns the question with the user's
     * answer already set.
     */
    public interface HostKeyPrompter {
        HostKeyQuestion askHostKey(String hostInfo);
    }
}
