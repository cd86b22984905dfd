/*
 * Drives the app's export card under Robolectric as a user would. open starts the launcher
 * activity on the results page of a newly created recording and takes the export card from the
 * page's card manager. The other methods fake finished exports, click the card's buttons, fill the
 * server dialog and read back the card's status. Each UI step ends with settle, which runs the
 * main looper so that posted work lands before the next check, and waits on the upload thread go
 * through until.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.network.SavedRecording;
import app.research.cards.CardType;
import app.research.cards.ResearchCardManager;
import app.research.cards.ResearchResultsFragment;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.transport.ftp.FtpConfig;
import ru.ixrevia.ecgdongle.transport.ftp.FtpProtocol;
import ru.ixrevia.transport.writeable.MediaKind;
import ru.ixrevia.transport.writeable.WriteableDocument;
import ru.ixrevia.transport.writeable.WriteableDocumentBuilder;

/**
 * The results page of a saved recording, opened from the launcher activity, with its export card
 * and the documents of that card: what the upload tests drive, as a user would.
 * The export card is asked from the page's card manager, as the page's showCard does once the
 * full version is bought (that purchase check and the export itself are other jobs).
 */
final class UploadScreen {
    final ActivityController<MainActivityEcgStick> controller;
    final MainActivityEcgStick activity;
    final ExportCard card;
    final Context context;

    private UploadScreen(ActivityController<MainActivityEcgStick> controller, ExportCard card) {
        this.controller = controller;
        this.activity = controller.get();
        this.card = card;
        this.context = RuntimeEnvironment.getApplication();
    }

    static UploadScreen open() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Research research = SavedRecording.create(context, 60_000);
        ActivityController<MainActivityEcgStick> controller = Robolectric.buildActivity(
                MainActivityEcgStick.class, Page.forResearch(research, null).toIntent(context)).setup();
        // Fragment work posted during setup must run before the page can be found under R.id.page.
        settle();
        Fragment page = controller.get().getSupportFragmentManager().findFragmentById(R.id.page);
        assertTrue("results page", page instanceof ResearchResultsFragment);
        // The manager is a private field read by reflection, so renaming it makes this throw
        // NoSuchFieldException.
        Field manager = ResearchResultsFragment.class.getDeclaredField("cardFactory");
        manager.setAccessible(true);
        // The cast throws ClassCastException if the manager returns anything but an ExportCard for
        // CardType.Export.
        ExportCard card = (ExportCard) ((ResearchCardManager) manager.get(page))
                .getOrCreateCard(CardType.Export, page.requireView().getContext());
        settle();
        return new UploadScreen(controller, card);
    }

    /**
     * An export finished: the document is written where exports go (Documents/ECG) and handed to
     * the card with the upload config the export was started with (null: no upload), as the
     * export tasks' onSaved does.
     */
    WriteableDocument exportDone(String name, byte[] bytes, FtpConfig uploadConfig) throws Exception {
        WriteableDocument document = new WriteableDocumentBuilder(context, MediaKind.Document)
                .setSubDirectory("ECG").setName(name).setExtension("zip")
                .setDateAdded(System.currentTimeMillis() / 1000).build();
        // The stream is closed before the card hears of the document, so the card never sees a
        // partial file.
        try (OutputStream out = document.openOutputStream(context)) {
            out.write(bytes);
        }
        card.exportCardHolder.onDocumentSaved(document, uploadConfig);
        settle();
        return document;
    }

    /** The server of the card's "upload to a server" panel, which an export is started with. */
    FtpConfig panelConfig() {
        Bundle state = new Bundle();
        card.exportCardHolder.saveState(state);
        // Reads back the sub-bundle that saveState wrote under "ExportCard" and its "FUSVH" entry;
        // if saveState stops writing that sub-bundle, getBundle gives null and this throws
        // NullPointerException.
        return state.getBundle("ExportCard").getParcelable("FUSVH");
    }

    /**
     * An export started by the card's Export button with "upload to a server" on: the panel's
     * server is saved and handed to the export (ExportCardPresenter.onActionClick), which then
     * finishes (exportDone).
     */
    WriteableDocument exportWithUpload(String name, byte[] bytes) throws Exception {
        FtpConfig config = panelConfig();
        // A null config means the panel holds no server; it is then passed on as null, so the
        // export does no upload.
        if (config != null) {
            config.save(context);
        }
        return exportDone(name, bytes, config);
    }

    /** The card's button after an export: back to the export form (the panel reloads its server). */
    void backToForm() {
        card.findViewById(R.id.export_one_buttom).performClick();
        settle();
    }

    /** The upload button of the newest document card. */
    void clickUpload() {
        View button = card.findViewById(R.id.next_button);
        // findViewById gives null until an export has been handed to the card, so this is checked
        // before the click.
        assertNotNull("document card", button);
        button.performClick();
        settle();
    }

    /** The server form that the upload button or the panel opened. */
    AlertDialog serverForm() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the newest dialog is checked, and the host field tells the server form apart from
        // other alert dialogs.
        assertTrue("server form shown", d instanceof AlertDialog && d.isShowing() && d.findViewById(R.id.hostField) != null);
        return (AlertDialog) d;
    }

    /** Fills the server form as a user types it and presses OK; the result is routed back. */
    void fillServerForm(FtpProtocol protocol, int port, String user, String password, String folder,
                        boolean savePassword) {
        AlertDialog form = serverForm();
        ((Spinner) form.findViewById(R.id.protocolSpinner)).setSelection(protocol.ordinal());
        settle();
        type(form, R.id.hostField, "localhost");
        type(form, R.id.ftpPortField, String.valueOf(port));
        type(form, R.id.userField, user);
        type(form, R.id.passwordField, password);
        type(form, R.id.pathField, folder);
        ((CheckBox) form.findViewById(R.id.passiveModeCheckbox)).setChecked(savePassword);
        // Asserts that the typed values left OK enabled before it is clicked.
        assertTrue(form.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Robolectric records a started activity's intent instead of launching it, so the form's
        // result must be fed back by hand.
        deliverRoutedMessage();
    }

    /**
     * Sets the text on the layout's inner EditText, which fires its text watchers as typing does.
     */
    private static void type(Dialog d, int layout, String text) {
        ((TextInputLayout) d.findViewById(layout)).getEditText().setText(text);
    }

    /**
     * The form's result leaves as an intent to MainActivityEcgStick (singleTop): Android hands it
     * to the running activity's onNewIntent, which routes it down from "/".
     */
    void deliverRoutedMessage() {
        // Robolectric keeps started intents in a queue; this takes the oldest one not yet taken,
        // so an earlier unconsumed intent would come first.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("routed message", intent);
        assertEquals(MainActivityEcgStick.class.getName(), intent.getComponent().getClassName());
        // Hands the intent to the same activity instance rather than starting a second one.
        controller.newIntent(intent);
        settle();
    }

    /** The blocking question (host key) or prompt (password) now shown. */
    AlertDialog awaitDialog(String title) throws InterruptedException {
        until("dialog " + title, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The title is read from AppCompat's alertTitle view; String.valueOf keeps a null text
            // from throwing.
            return d instanceof AlertDialog && d.isShowing()
                    && title.equals(String.valueOf(((android.widget.TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText()));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Whether the newest card shows the given status icon (uploaded / upload error). */
    boolean statusIcon(int drawable) {
        View icon = card.findViewById(R.id.cover_image);
        // getCreatedFromResId gives the resource that the shown drawable was loaded from, so the
        // icon's source is compared, not its pixels; a hidden icon gives false whatever it holds.
        return icon.getVisibility() == View.VISIBLE
                && shadowOf(((android.widget.ImageView) icon).getDrawable()).getCreatedFromResId() == drawable;
    }

    boolean uploading() {
        return card.findViewById(R.id.loading_bar).getVisibility() == View.VISIBLE;
    }

    static void settle() {
        // Advances the paused main looper's clock by 300 ms and runs every task due by then, so
        // posts delayed by up to 300 ms also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Runs the main looper while the upload works on its thread, until the condition holds. */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // A 30 s wall-clock deadline, since the upload thread runs in real time and not on the
        // looper's clock.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // Runs what the upload thread has posted to the main looper so far, so that results
            // can reach the UI before the check.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
