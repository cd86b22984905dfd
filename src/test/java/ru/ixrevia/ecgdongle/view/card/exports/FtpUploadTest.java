/*
 * Drives the export card through UploadScreen against FTP and FTPS servers that
 * UploadServersProcess starts once for the whole class, judging each upload by the card's status
 * icon, the latest toast and the bytes found in the server's data directory. The servers outlive
 * single tests, so each test starts from the emptied server and never relies on files left by
 * another. uploadFromCard is the shared path for the three FTP variants: export without upload,
 * press the card's upload button, fill the server form, wait for the check icon. The remaining
 * tests cover the password prompt and an unknown folder.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.transport.ftp.FtpConfig;
import ru.ixrevia.ecgdongle.transport.ftp.FtpProtocol;

/**
 * Upload by FTP and FTPS: an exported document uploaded from its card on the results page to real
 * FTP / FTPS servers on localhost (stubs/ftp), the server form's result routed back through
 * MainActivityEcgStick, the password prompt, and the failures the upload reports.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpUploadTest {
    /**
     * Taken from UploadServersProcess so that the credentials typed into the form match the
     * server's account.
     */
    private static final String USER = UploadServersProcess.USER;
    private static final String PASSWORD = UploadServersProcess.PASSWORD;
    private static UploadServersProcess servers;

    @BeforeClass
    public static void startServers() throws Exception {
        // Started once for every test in the class; tests only empty the servers between them.
        servers = UploadServersProcess.start();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        servers.stop();
    }

    @Before
    public void emptyServer() throws Exception {
        // Runs before each test so that filesOnServer counts only this test's uploads and a file
        // left by an earlier test cannot satisfy an assertion.
        servers.empty();
    }

    private static byte[] bytes(int size) {
        byte[] b = new byte[size];
        // Seeded with the size, so a given size always yields the same bytes, e.g. bytes(1000)
        // twice gives equal arrays, while different sizes give different content.
        new Random(size).nextBytes(b);
        return b;
    }

    private static Path uploaded(String name) {
        return servers.uploaded(name);
    }

    private static long filesOnServer() throws Exception {
        return servers.fileCount();
    }

    /** Exported without upload, then uploaded from the card's button through the server form. */
    private static void uploadFromCard(FtpProtocol protocol, int port) throws Exception {
        UploadScreen s = UploadScreen.open();
        byte[] bytes = bytes(300_000);
        // The export finishes with no upload requested, which leaves the card showing its upload
        // button for clickUpload.
        s.exportDone("ecg-" + protocol.name(), bytes, null);
        s.clickUpload();
        s.fillServerForm(protocol, port, USER, PASSWORD, "/uploads", false);
        // Waits for the green check icon because the upload completes after the form's OK, not
        // within it.
        UploadScreen.until("uploaded", () -> s.statusIcon(R.drawable.ic_check_green_500_36dp));
        assertEquals("Uploaded file: ecg-" + protocol.name() + ".zip", ShadowToast.getTextOfLatestToast());
        // The server holds the export under its name plus ".zip", byte for byte.
        assertArrayEquals(bytes, Files.readAllBytes(uploaded("ecg-" + protocol.name() + ".zip")));
        // The server is kept in the settings, without the password that was not to be saved.
        assertEquals(protocol.getScheme() + "://" + USER + "@localhost:" + port + "/uploads/",
                FtpConfig.load(s.context).uri.toString());
    }

    /** A user name and password with the URI's reserved characters are kept as typed, beside the host. */
    @Test
    public void credentialsWithReservedCharactersStayWhole() {
        // Built directly, without contacting the server; the running server's port only fills the
        // argument.
        FtpConfig config = new FtpConfig(FtpProtocol.FTP, "ecg:1", "p@ss/w#rd?", "localhost", servers.ftpPort, "/uploads", false);
        assertEquals("ecg:1", config.getUser());
        assertEquals("p@ss/w#rd?", config.getPassword());
        assertEquals("localhost", config.getHost());
    }

    @Test
    public void ftpUploadFromTheDocumentCard() throws Exception {
        uploadFromCard(FtpProtocol.FTP, servers.ftpPort);
    }

    @Test
    public void ftpsExplicitUpload() throws Exception {
        uploadFromCard(FtpProtocol.FTP_TLS_EXPLICIT, servers.ftpPort);
    }

    @Test
    public void ftpsImplicitUpload() throws Exception {
        // Implicit TLS is served on its own port, unlike explicit TLS, which shares the plain FTP
        // port.
        uploadFromCard(FtpProtocol.TFP_TLS_IMPLICIT, servers.implicitFtpsPort);
    }

    /**
     * A server given without its password: an export with "upload to a server" on asks for it and
     * uploads only from the prompt's OK; a wrong one fails the login; cancelled, nothing is
     * uploaded; a remembered one is asked no more (later exports take the stored server, as the
     * panel reloads it for the next export).
     */
    @Test
    public void passwordPromptHoldsTheUploadUntilAnswered() throws Exception {
        UploadScreen s = UploadScreen.open();
        Context context = s.context;
        int port = servers.ftpPort;
        // "Upload to a server" ticked: the server form, its result routed to the card's panel.
        s.card.findViewById(R.id.card_export_ftp_upload_toggle).performClick();
        UploadScreen.settle();
        // An empty password leaves the server without one, so each export with upload on has to
        // prompt.
        s.fillServerForm(FtpProtocol.FTP, port, USER, "", "/uploads", false);
        // The label names only scheme, host, port and folder, without the user typed into the
        // form.
        assertEquals("ftp://localhost:" + port + "/uploads/",
                ((TextView) s.card.findViewById(R.id.card_export_ftp_config_label)).getText().toString());
        String title = context.getString(R.string.ttl_enter_password);

        s.exportWithUpload("ecg-a", bytes(1000));
        AlertDialog prompt = s.awaitDialog(title);
        // The pause gives a started upload time to show before checking that nothing is uploading
        // and nothing has arrived while the prompt is open.
        Thread.sleep(300);
        UploadScreen.settle();
        assertFalse(s.uploading());
        assertEquals(0, filesOnServer());

        enterPassword(prompt, "wrong", false);
        UploadScreen.until("login refused", () -> s.statusIcon(R.drawable.ic_error_red_500_36dp));
        // The login error names the server by scheme, host and port only, without the folder.
        assertEquals(context.getString(R.string.InvalidLoginOrPasswrd, "ftp://localhost:" + port),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, filesOnServer());

        // Cancelled: nothing is uploaded.
        s.backToForm();
        s.exportWithUpload("ecg-b", bytes(1000));
        // The negative button cancels the prompt, which must drop this upload entirely.
        s.awaitDialog(title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        UploadScreen.settle();
        Thread.sleep(300);
        UploadScreen.settle();
        assertFalse(s.uploading());
        assertEquals(0, filesOnServer());

        byte[] c = bytes(2000);
        s.backToForm();
        s.exportWithUpload("ecg-c", c);
        // Remember is ticked here, so the password is stored in the settings, as checked right
        // after the upload.
        enterPassword(s.awaitDialog(title), PASSWORD, true);
        UploadScreen.until("uploaded", () -> s.statusIcon(R.drawable.ic_check_green_500_36dp));
        assertArrayEquals(c, Files.readAllBytes(uploaded("ecg-c.zip")));
        assertEquals(PASSWORD, FtpConfig.load(context).getPassword());

        byte[] d = bytes(3000);
        s.backToForm();
        s.exportWithUpload("ecg-d", d);
        // With the password stored, no prompt appears; the wait requires both the file and the
        // check icon, because the icon alone may still show the earlier success.
        UploadScreen.until("uploaded without a prompt", () -> Files.exists(uploaded("ecg-d.zip"))
                && s.statusIcon(R.drawable.ic_check_green_500_36dp));
        assertArrayEquals(d, Files.readAllBytes(uploaded("ecg-d.zip")));
    }

    /**
     * Sets the prompt's field and remember box before pressing OK, then settles so that the answer
     * is delivered.
     */
    private static void enterPassword(AlertDialog prompt, String password, boolean remember) {
        ((TextInputLayout) prompt.findViewById(R.id.input_layout)).getEditText().setText(password);
        ((CheckBox) prompt.findViewById(android.R.id.checkbox)).setChecked(remember);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UploadScreen.settle();
    }

    /** A folder the server does not have: the upload fails and the file lands nowhere else. */
    @Test
    public void folderThatCannotBeEnteredFailsTheUpload() throws Exception {
        UploadScreen s = UploadScreen.open();
        s.exportDone("ecg-folder", bytes(1000), null);
        s.clickUpload();
        // "/missing" is a folder the server does not have.
        s.fillServerForm(FtpProtocol.FTP, servers.ftpPort, USER, PASSWORD, "/missing", false);
        UploadScreen.until("upload failed", () -> s.statusIcon(R.drawable.ic_error_red_500_36dp));
        assertEquals(s.context.getString(R.string.CantChangeDirectory), ShadowToast.getTextOfLatestToast());
        assertEquals(0, filesOnServer());
        // The failed change of directory must not create the folder either.
        assertFalse(Files.exists(servers.dataDir.resolve("missing")));
    }
}
