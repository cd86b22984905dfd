/*
 * Drives the SFTP path of the export card with UploadScreen against the per-class servers,
 * concentrating on the host-key question that holds the upload. answerHostKey finds that question
 * as the latest Robolectric dialog with a given title, sets its remember box, presses yes or no,
 * and idles the main looper until done reports that the upload ended with a check or error icon.
 * Stored keys are read back from known_hosts in the app's files directory and must begin with
 * hostEntry. Tests that upload again from the same card go through clickUpload, the kept server
 * form's OK and deliverRoutedMessage, which routes the form's result to the card.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;
import java.util.function.BooleanSupplier;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.transport.ftp.FtpProtocol;

/**
 * Upload by SFTP: an exported document uploaded from its card to a real SFTP server on localhost
 * (stubs/ftp), with the host-key question that holds the upload until answered: refused, accepted
 * for once, accepted and stored in files/known_hosts, and a changed key replaced; a wrong password.
 */
@RunWith(RobolectricTestRunner.class)
public class SftpUploadTest {
    private static UploadServersProcess servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = UploadServersProcess.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        servers.stop();
    }

    @Before
    public void emptyServer() throws Exception {
        servers.empty();
    }

    private static byte[] bytes(int size) {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    /**
     * Returns "" when the file does not exist, so "no key stored" and "empty file" both compare
     * equal to "".
     */
    private static String knownHosts(UploadScreen s) throws Exception {
        File f = new File(s.context.getFilesDir(), "known_hosts");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    private String hostEntry() {
        // Host in brackets with the port, then the key type; a stored line starts with this prefix
        // and the Base64 key follows.
        return "[localhost]:" + servers.sftpPort + " ecdsa-sha2-nistp256 ";
    }

    /**
     * Answers every host-key question (titled as given) that the upload asks until it ends; returns
     * how many were asked.
     */
    private static int answerHostKey(UploadScreen s, String title, boolean yes, boolean remember,
                                     BooleanSupplier ended) throws InterruptedException {
        int asked = 0;
        // Deadline of 60 seconds from the start, so a hung upload fails the test instead of
        // looping forever.
        long end = System.currentTimeMillis() + 60_000;
        while (!ended.getAsBoolean()) {
            Dialog d = ShadowDialog.getLatestDialog();
            // Matching on the title keeps the loop from answering other dialogs, such as the
            // server form or the password prompt.
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(
                    ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText()))) {
                asked++;
                ((CheckBox) d.findViewById(android.R.id.checkbox)).setChecked(remember);
                ((AlertDialog) d).getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            }
            // Idling runs the dialogs and results posted to the main thread; the short sleep lets
            // the upload thread move on.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("upload did not end");
            }
        }
        return asked;
    }

    private static boolean done(UploadScreen s) {
        // Requires not uploading as well as an icon, because a second upload on the same card
        // still shows the first one's icon while running.
        return !s.uploading() && (s.statusIcon(R.drawable.ic_check_green_500_36dp) || s.statusIcon(R.drawable.ic_error_red_500_36dp));
    }

    /** Unknown key accepted and stored: uploaded; the next upload asks no more. */
    @Test
    public void sftpUploadWithTheHostKeyStored() throws Exception {
        UploadScreen s = UploadScreen.open();
        String title = s.context.getString(R.string.sshParser_host_key_buttonPos);
        byte[] bytes = bytes(300_000);
        s.exportDone("ecg-sftp", bytes, null);
        s.clickUpload();
        s.fillServerForm(FtpProtocol.SFTP, servers.sftpPort, UploadServersProcess.USER, UploadServersProcess.PASSWORD, "/uploads", false);

        // The question is asked before anything is sent, as the missing file checked below
        // confirms.
        AlertDialog question = s.awaitDialog(title);
        // The question's own content view (the dialog frame has an empty message view of that id).
        String message = ((TextView) question.findViewById(androidx.appcompat.R.id.custom)
                .findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("localhost") && message.contains(
                s.context.getString(R.string.sshParser_hostKey_continueQ)));
        assertFalse(Files.exists(servers.uploaded("ecg-sftp.zip")));
        // Exactly one question: yes with remember, after which the upload ends successfully.
        assertEquals(1, answerHostKey(s, title, true, true, () -> done(s)));
        assertTrue(s.statusIcon(R.drawable.ic_check_green_500_36dp));
        assertEquals("Uploaded file: ecg-sftp.zip", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(bytes, Files.readAllBytes(servers.uploaded("ecg-sftp.zip")));
        assertTrue(knownHosts(s), knownHosts(s).startsWith(hostEntry()));

        // Again from the card (the form keeps the server): the stored key is not asked about.
        servers.empty();
        s.clickUpload();
        // The form still holds the server, so its OK is pressed without filling it again.
        s.serverForm().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UploadScreen.settle();
        s.deliverRoutedMessage();
        // The answer given is "no", so any question would fail the upload; zero questions shows
        // the stored key was used.
        assertEquals(0, answerHostKey(s, title, false, false, () -> done(s)));
        assertArrayEquals(bytes, Files.readAllBytes(servers.uploaded("ecg-sftp.zip")));
    }

    /** Refused: nothing is uploaded or stored. Accepted for once: uploaded, still not stored. */
    @Test
    public void unknownHostKeyRefusedOrAcceptedOnce() throws Exception {
        UploadScreen s = UploadScreen.open();
        String title = s.context.getString(R.string.sshParser_host_key_buttonPos);
        s.exportDone("ecg-key", bytes(5000), null);
        s.clickUpload();
        s.fillServerForm(FtpProtocol.SFTP, servers.sftpPort, UploadServersProcess.USER, UploadServersProcess.PASSWORD, "/uploads", false);
        // Refusal fails the connection; at least one question, as the count after a refusal is not
        // fixed by this test.
        assertTrue(answerHostKey(s, title, false, false, () -> done(s)) >= 1);
        assertTrue(s.statusIcon(R.drawable.ic_error_red_500_36dp));
        assertEquals(s.context.getString(R.string.CanNotConnectToServer, "sftp://localhost:" + servers.sftpPort),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, servers.fileCount());
        // A refused key leaves no known_hosts entry.
        assertEquals("", knownHosts(s));

        s.clickUpload();
        s.serverForm().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UploadScreen.settle();
        s.deliverRoutedMessage();
        // Accepted without remember: uploaded, yet known_hosts stays empty.
        assertEquals(1, answerHostKey(s, title, true, false, () -> done(s)));
        assertTrue(s.statusIcon(R.drawable.ic_check_green_500_36dp));
        assertTrue(Files.exists(servers.uploaded("ecg-key.zip")));
        assertEquals("", knownHosts(s));
    }

    /** A stored key that differs from the server's: asked as a changed key, then replaced. */
    @Test
    public void changedHostKeyIsAskedAndReplaced() throws Exception {
        UploadScreen s = UploadScreen.open();
        // A fresh key of the same type, so the stored line matches host and type but not the key.
        KeyPair other = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
        String oldEntry = hostEntry() + Base64.getEncoder().encodeToString(other.getPublicKeyBlob());
        Files.write(new File(s.context.getFilesDir(), "known_hosts").toPath(),
                (oldEntry + "\n").getBytes(StandardCharsets.UTF_8));
        // A changed key is asked with a title of its own, different from the one for an unknown
        // key.
        String title = s.context.getString(R.string.sshParser_hostKey_changed_buttonPos);

        s.exportDone("ecg-changed", bytes(5000), null);
        s.clickUpload();
        s.fillServerForm(FtpProtocol.SFTP, servers.sftpPort, UploadServersProcess.USER, UploadServersProcess.PASSWORD, "/uploads", false);
        // Accepting with remember must put the server's key in place of the old line.
        assertEquals(1, answerHostKey(s, title, true, true, () -> done(s)));
        assertTrue(s.statusIcon(R.drawable.ic_check_green_500_36dp));
        assertTrue(Files.exists(servers.uploaded("ecg-changed.zip")));
        String stored = knownHosts(s);
        assertTrue(stored, stored.startsWith(hostEntry()));
        // The old key's line is gone, not kept beside the new one.
        assertFalse(stored, stored.contains(oldEntry));
    }

    /**
     * A wrong password, then a folder the server does not have: each upload fails (after the host
     * key was accepted) and nothing arrives anywhere.
     */
    @Test
    public void wrongPasswordOrMissingFolderFailsTheUpload() throws Exception {
        UploadScreen s = UploadScreen.open();
        String title = s.context.getString(R.string.sshParser_host_key_buttonPos);
        s.exportDone("ecg-pw", bytes(5000), null);
        s.clickUpload();
        // Wrong password; the key is accepted without being remembered, so the second upload asks
        // again.
        s.fillServerForm(FtpProtocol.SFTP, servers.sftpPort, UploadServersProcess.USER, "wrong", "/uploads", false);
        assertTrue(answerHostKey(s, title, true, false, () -> done(s)) >= 1);
        assertTrue(s.statusIcon(R.drawable.ic_error_red_500_36dp));
        assertEquals(s.context.getString(R.string.CanNotConnectToServer, "sftp://localhost:" + servers.sftpPort),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, servers.fileCount());

        s.clickUpload();
        // The form is filled again with the right password and a folder the server does not have.
        s.fillServerForm(FtpProtocol.SFTP, servers.sftpPort, UploadServersProcess.USER, UploadServersProcess.PASSWORD, "/missing", false);
        assertTrue(answerHostKey(s, title, true, false, () -> done(s)) >= 1);
        assertTrue(s.statusIcon(R.drawable.ic_error_red_500_36dp));
        // The folder failure reports a change of directory error instead of the connection error
        // above.
        assertEquals(s.context.getString(R.string.CantChangeDirectory), ShadowToast.getTextOfLatestToast());
        assertEquals(0, servers.fileCount());
    }
}
