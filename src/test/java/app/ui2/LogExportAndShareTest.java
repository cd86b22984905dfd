/*
 * Tests the export and share paths end to end under Robolectric. Each test starts the app through
 * an AppHost, triggers an export, open or share, and waits for the activity intent the app starts.
 * It then reads the document back through the app's ContentResolver, as a receiving app would.
 * setUp registers MediaStoreHost as the media provider and puts the public folders at the external
 * storage root; tearDown finishes the host. The helpers split the checks: sharedUri checks the
 * intent, assertDocument the provider's columns, unzipOnly the single zip entry, and read the raw
 * bytes. awaitStarted polls because exports finish on background threads.
 */
package app.ui2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.logging.Logger;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.dialog.GraphicsSettingsDialogFragment;
import ru.ixrevia.ecgdongle.service.AppHost;
import ru.ixrevia.ecgdongle.view.card.exports.DocumentCardList;
import ru.ixrevia.transport.writeable.MediaKind;
import ru.ixrevia.transport.writeable.WriteableDocument;
import ru.ixrevia.transport.writeable.WriteableDocumentBuilder;
import standin.media.MediaStoreHost;

/**
 * The log export and the opening/sharing of documents, from where the app starts them: the
 * graphics settings dialog's Export (long press on the recording page's button), the logger's
 * report (Logger.sendException, as the report buttons of the results page and the send card do in
 * the flavors that show them), and the export cards' title (open) and share button. Each shared
 * document goes out as a content URI of the app's provider (CustomFileProvider, authority
 * ru.ixrevia.ecgdongle.provider), which the test reads back as the receiving app would.
 * The device's media provider is the stand-in stubs/mediastore; the device log (logcat) is
 * stubs/logcat over Robolectric's log.
 */
@RunWith(RobolectricTestRunner.class)
public class LogExportAndShareTest {
    /**
     * Every shared or opened URI must carry this authority.
     */
    private static final String AUTHORITY = "ru.ixrevia.ecgdongle.provider";
    /**
     * JUnit makes a new test instance per test, so each test gets its own AppHost.
     */
    private final AppHost run = new AppHost();

    @Before
    public void setUp() {
        // Queries to MediaStore.AUTHORITY now reach MediaStoreHost, so document rows and files
        // resolve.
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        // as on a phone, the public folders (Documents, DCIM) lie in the external storage's root
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so no host outlives its test.
        run.finish();
    }

    /**
     * Recording page -> long press on its button -> graphics settings -> Export: the config report
     * with the newest lines of the device log is written (zipped) into Documents/ECG and offered
     * for sharing through the app's provider.
     */
    @Test
    public void graphicsExportSharesTheRecentLog() throws Exception {
        run.start();
        run.click(R.id.write_file);
        // Advances the host by 1000 so the recording page is up before its button is long-pressed.
        run.advance(1000);
        run.activity().findViewById(R.id.research_fab).performLongClick();
        run.idle();
        GraphicsSettingsDialogFragment dialog = null;
        // Finds the dialog among the page's child fragments; if there were several, the last one
        // would be kept.
        for (Fragment f : run.page().getChildFragmentManager().getFragments()) {
            if (f instanceof GraphicsSettingsDialogFragment) dialog = (GraphicsSettingsDialogFragment) f;
        }
        assertNotNull("graphics settings shown", dialog);

        // the dialog asks for storage first: the user allows it
        shadowOf(run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage permission is granted before Export is clicked, so the export goes ahead instead
        // of asking.
        dialog.requireView().findViewById(R.id.graphicsSettingsDialogExport).performClick();
        Intent share = awaitStarted(Intent.ACTION_SEND);

        // from the application context (the export runs in the background): a new task
        assertTrue((share.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Uri uri = sharedUri(share, "application/zip");
        assertDocument(uri, "Documents/ECG/", ".zip");
        String report = unzipOnly(uri, ".log");
        // Nothing is selected in this test, so the selected config is printed as null.
        assertTrue(report, report.startsWith("Selected config:\nnull\nConfigs:\n"));
        // The offset 8 is the length of "\n\n\nLog:\n": 3 newlines, 4 characters and 1 newline, so
        // log starts at the first line after the header.
        String log = report.substring(report.indexOf("\n\n\nLog:\n") + 8);
        // the app's own lines of the recording just started, as the device log holds them
        assertTrue(log, log.contains("D/ecgDongleX: on research started\n"));
        // (the last line may have been read while the app was still writing it)
        List<String> lines = List.of(log.split("\n"));
        // LOGCAT_BUFFER names the file that holds the device log this test can read.
        List<String> deviceLog = Files.readAllLines(Paths.get(System.getenv("LOGCAT_BUFFER")));
        // Every line but the last must appear in the device log; the last is left out because it
        // may have been read half-written.
        assertTrue(deviceLog.containsAll(lines.subList(0, lines.size() - 1)));
    }

    /**
     * Logger.sendException: the logger's entries, the exceptions it holds and the newest device
     * log lines go into a zipped report, shared from the page (no new task); a message logged twice
     * in a row is one entry with its count.
     */
    @Test
    public void loggerReportSharesEntriesExceptionsAndDeviceLog() throws Exception {
        run.start();
        // The same message logged twice in a row becomes one entry with cnt: 2 below.
        Logger.sendMessage("patient@example.org");
        Logger.sendMessage("patient@example.org");
        Logger.logException(new IllegalStateException("earlier failure"));
        // The 500 limits the CatLog section to at most 500 lines, as asserted at the end.
        Logger.sendException(run.activity(), new IOException("upload failed"), 500);
        Intent share = awaitStarted(Intent.ACTION_SEND);

        // Started from the activity, so unlike the graphics export no NEW_TASK flag is set.
        assertEquals(0, share.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = sharedUri(share, "application/zip");
        assertDocument(uri, "Documents/ECG/", ".zip");
        String report = unzipOnly(uri, ".log");
        assertTrue(report, report.startsWith("LogEntries:\n"));
        assertTrue(report, report.contains("log='patient@example.org', cnt: 2}"));
        int exceptions = report.indexOf("Exceptions:\n");
        assertTrue(report, exceptions > 0);
        // Both exceptions are searched for after the Exceptions header, the one logged earlier as
        // well as the one being sent.
        assertTrue(report, report.indexOf("java.lang.IllegalStateException earlier failure", exceptions) > 0);
        assertTrue(report, report.indexOf("java.io.IOException upload failed", exceptions) > 0);
        // The offset 11 is the length of "\n\n\nCatLog:\n": 3 newlines, 7 characters and 1
        // newline.
        String catLog = report.substring(report.indexOf("\n\n\nCatLog:\n") + 11);
        // the newest device log lines: the app's own line of the message just logged
        assertTrue(catLog, catLog.contains("I/EcgDongle: patient@example.org\n"));
        assertTrue(catLog.split("\n").length <= 500);
    }

    /**
     * The export cards: the title opens the document (view intent with its type), the share button
     * shares it; both through the provider. With no app for the type, a message says so (PDF: its
     * own message).
     */
    @Test
    public void documentCardOpensAndSharesItsDocument() throws Exception {
        run.start();
        // Only the leading PDF header matters; the bytes just have to come back unchanged.
        byte[] pdf = "%PDF-1.4 made for the test".getBytes(StandardCharsets.US_ASCII);
        LinearLayout card = cardWith(exported("ecg.pdf", pdf));

        // message_text is the card's title, and clicking it opens the document.
        card.findViewById(R.id.message_text).performClick();
        Intent view = awaitStarted(Intent.ACTION_VIEW);
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(AUTHORITY, view.getData().getAuthority());
        // The provider itself must report the same type as the intent.
        assertEquals("application/pdf", run.app.getContentResolver().getType(view.getData()));
        assertArrayEquals(pdf, read(view.getData()));

        card.findViewById(R.id.play_button).performClick();
        Intent share = awaitStarted(Intent.ACTION_SEND);
        assertArrayEquals(pdf, read(sharedUri(share, "application/pdf")));

        // no app on the phone takes the intent
        shadowOf(run.app).checkActivities(true);
        card.findViewById(R.id.message_text).performClick();
        run.idle();
        assertEquals(run.app.getString(R.string.cannot_open_pdf), ShadowToast.getTextOfLatestToast());
        // A zip document gets the generic message rather than the PDF one.
        LinearLayout zipCard = cardWith(exported("ecg-mitbih.zip", new byte[]{1, 2, 3}));
        zipCard.findViewById(R.id.message_text).performClick();
        run.idle();
        assertEquals(run.app.getString(R.string.cannot_open_file), ShadowToast.getTextOfLatestToast());
        // No intent was started by the failed attempts.
        assertNull(shadowOf(run.app).getNextStartedActivity());
    }

    /**
     * Before Android 10 a document is a file in the public Documents folder: the provider's
     * external-path root gives its content URI and serves the file.
     */
    @Test
    public void beforeAndroid10TheSharedLogIsAFileServedByThePathsOfTheProvider() throws Exception {
        run.start();
        int sdk = Build.VERSION.SDK_INT;
        // Sets SDK_INT to P for the send only; finally restores it even if the send throws, so the
        // rest of the test runs at the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            Logger.sendMessage("report before Android 10");
            Logger.sendException(run.activity(), new IOException("send failed"), 0);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent share = awaitStarted(Intent.ACTION_SEND);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AUTHORITY, uri.getAuthority());
        // The path must match "/external/Documents/report_<name>.zip", the provider's
        // external-path root plus the file in Documents.
        assertTrue(uri.getPath(), uri.getPath().matches("/external/Documents/report_[^/]+\\.zip"));
        assertEquals("application/zip", run.app.getContentResolver().getType(uri));
        String report = unzipOnly(uri, ".log");
        assertTrue(report, report.contains("log='report before Android 10'"));
        assertTrue(report, report.contains("java.io.IOException send failed"));
    }

    /** An export as the export tasks leave it: a document in Documents/ECG. */
    private WriteableDocument exported(String name, byte[] bytes) throws IOException {
        // dateAdded is in seconds, so System.currentTimeMillis() is divided by 1000.
        WriteableDocument document = new WriteableDocumentBuilder(run.app, MediaKind.Document)
                .setSubDirectory("ECG").setName(name).setDateAdded(System.currentTimeMillis() / 1000).build();
        // Closing the stream completes the document before the card reads it.
        try (OutputStream out = document.openOutputStream(run.app)) {
            out.write(bytes);
        }
        return document;
    }

    /** An export card's list of documents, on the page, with the document added as an export adds it. */
    private LinearLayout cardWith(WriteableDocument document) {
        // The container is added to the page so its views are attached when the list fills it.
        LinearLayout container = new LinearLayout(run.activity());
        ((ViewGroup) run.activity().findViewById(R.id.page)).addView(container);
        new DocumentCardList(container, Collections.singletonList("/"), run.activity()::getSupportFragmentManager)
                .addDocument(document, null);
        // Idling lets the list create the card's views before the test looks them up.
        run.idle();
        return container;
    }

    /** The share intent: data and stream are the same provider URI, read permission granted. */
    private Uri sharedUri(Intent share, String type) {
        // The same URI must appear as the stream extra and as the data, with the given type, a
        // content scheme, the app's authority and read permission.
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(uri);
        assertEquals(uri, share.getData());
        assertEquals(type, share.getType());
        assertEquals(ContentResolver.SCHEME_CONTENT, uri.getScheme());
        assertEquals(AUTHORITY, uri.getAuthority());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(type, run.app.getContentResolver().getType(uri));
        return uri;
    }

    /** What a receiving app learns of the document through the provider, and where it lies. */
    private void assertDocument(Uri uri, String folder, String extension) {
        // The projection order fixes the column indexes: 0 name, 1 size, 2 folder, 3 pending.
        try (Cursor c = run.app.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
                        MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(0), c.getString(0).startsWith("report_") && c.getString(0).endsWith(extension));
            assertTrue(c.getLong(1) > 0);
            assertEquals(folder, c.getString(2));
            // IS_PENDING of 0 means the write is finished.
            assertEquals("written and visible to other apps", 0, c.getInt(3));
        }
    }

    private String unzipOnly(Uri uri, String extension) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(run.app.getContentResolver().openInputStream(uri))) {
            // The zip must hold exactly one report_*.log entry, so a second getNextEntry must
            // return null.
            ZipEntry entry = zip.getNextEntry();
            assertNotNull(entry);
            assertTrue(entry.getName(), entry.getName().startsWith("report_") && entry.getName().endsWith(extension));
            String text = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            assertNull(zip.getNextEntry());
            return text;
        }
    }

    private byte[] read(Uri uri) throws IOException {
        try (InputStream in = run.app.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies the whole stream until its end.
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The next activity intent with this action that the app starts, waiting for background work. */
    private Intent awaitStarted(String action) throws InterruptedException {
        // Up to 500 rounds, each idling the host, draining every started intent and sleeping 10
        // ms: about 5 s of sleep before failing. Intents with other actions are consumed and
        // dropped.
        for (int i = 0; i < 500; i++) {
            run.idle();
            Intent next;
            while ((next = shadowOf(run.app).getNextStartedActivity()) != null) {
                if (action.equals(next.getAction())) return next;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " intent started");
    }
}
