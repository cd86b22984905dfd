/*
 * Shows one exported document as a card and runs its FTP upload. Tapping the title opens the
 * document, the play button shares it, and the next button either restarts a pending upload or
 * opens the FTP settings dialog. That dialog's result comes back as a routed message to route(),
 * which passes it to applyFtpConfig() and then startUpload(). The FtpUploadTask calls back into
 * onSuccess, onFailure and askHostKey. The uploader field is non-null only while a task runs, and
 * it blocks any second start.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import app.binding.PlayerControlBinding;

import android.graphics.Color;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.dialog.BlockingDialogPresenter;
import ru.ixrevia.ecgdongle.dialog.FtpConfigDialogFragment;
import ru.ixrevia.ecgdongle.dialog.PasswordDialogPresenter;
import ru.ixrevia.ecgdongle.dialog.PasswordRequest;
import ru.ixrevia.ecgdongle.messagerouter.CallbackRoute;
import ru.ixrevia.ecgdongle.messagerouter.Route;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessage;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessageIntentShooter;
import ru.ixrevia.ecgdongle.model.TitleProvider;
import ru.ixrevia.ecgdongle.transport.ftp.FtpConfig;
import ru.ixrevia.ecgdongle.transport.ftp.FtpUploadTask;
import ru.ixrevia.ecgdongle.transport.ftp.HostKeyQuestion;
import ru.ixrevia.ecgdongle.view.FragmentManagerProvider;
import ru.ixrevia.transport.writeable.DocumentIntentLauncher;
import ru.ixrevia.transport.writeable.IReadableDocument;

public class DocumentCard
        implements FtpUploadTask.UploadCallback,
        PasswordDialogPresenter.PasswordListener,
        Route {

    public final ViewGroup root;
    private final FragmentManagerProvider activityProvider;
    private final CallbackRoute router;
    private final PlayerControlBinding binding;
    private IReadableDocument document;
    private final String displayName;
    private FtpConfig ftpConfig;
    /**
     * Created by the first startUpload() or applyFtpConfig(). It carries the config and the last
     * upload state, which updateStatusIcon() shows and which onUploadClick() uses to decide
     * whether to restart directly.
     */
    private FtpUpload upload;
    /**
     * Set in startUpload() and cleared in onSuccess() and onFailure(). While it is non-null, every
     * upload click and every startUpload() call returns without doing anything.
     */
    private FtpUploadTask uploader;
    /**
     * Built lazily on the first host-key question and then reused. It is volatile because
     * askHostKey() may run on a different thread from the one that set it.
     */
    private volatile SshMessageParser progressFactory;

    private DocumentCard(
            PlayerControlBinding binding, IReadableDocument document,
            List<String> routePath, FragmentManagerProvider activityProvider
    ) {
        this.binding = binding;
        root = binding.getRoot();
        this.document = document;
        String filePath = document.getFilePath(root.getContext());
        // When the document has no file path, its bare name becomes the display name. That name is
        // also the route tag and the key removeCard() looks for.
        displayName = filePath == null ? document.getName() : filePath;
        this.activityProvider = activityProvider;

        // Both start hidden; updateStatusIcon() below shows the icon only for an upload that has
        // finished or failed.
        binding.loadingBar.setVisibility(View.GONE);
        binding.coverImage.setVisibility(View.GONE);
        binding.messageText.setOnClickListener(v -> onTitleClick(v));
        binding.nextButton.setOnClickListener(v -> onUploadClick(v));
        // The loading bar and the card background go through handleClick(), but their clicks match
        // none of its cases unless their ids do.
        binding.loadingBar.setOnClickListener(this::handleClick);
        binding.playButton.setOnClickListener(v -> onEditClick(v));
        root.setOnClickListener(this::handleClick);

        updateTitle();
        updateStatusIcon();
        // Built last, after the listeners, using getRouteTag(), so the tag is the display name;
        // documents with the same name in different folders get different tags.
        router = new CallbackRoute(routePath, this.getRouteTag(), this::route);
    }

    // Turns a path on external storage into a "root > dir > file" breadcrumb.
    private String buildBreadcrumb() {
        String breadcrumb = document.getFilePath(root.getContext());
        File storageRoot = Environment.getExternalStorageDirectory();
        // A path outside external storage, or a null path, is returned unchanged, and
        // updateTitle() then falls back to the document name for null.
        if (breadcrumb != null && breadcrumb.startsWith(storageRoot.getPath())) {
            breadcrumb = breadcrumb.substring(storageRoot.getPath().length());
            if (breadcrumb.startsWith(File.separator)) {
                breadcrumb = breadcrumb.substring(File.separator.length());
            }
            File crumb = new File(breadcrumb);
            StringBuilder sb = new StringBuilder();
            while (crumb != null) {
                sb.insert(0, crumb.getName());
                sb.insert(0, "\u00A0> ");
                crumb = crumb.getParentFile();
            }
            sb.insert(0, root.getContext().getString(R.string.root_of_message_breadcrumb));
            breadcrumb = sb.toString();
        }
        return breadcrumb;
    }

    public static DocumentCard create(
            ViewGroup parent, IReadableDocument document,
            List<String> routePath, FragmentManagerProvider activityProvider
    ) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        PlayerControlBinding binding = PlayerControlBinding.inflate(
                inflater, parent, false);

        DocumentCard card = new DocumentCard(
                binding, document, routePath, activityProvider);
        return card;
    }

    private void onTitleClick(View view) {
        DocumentIntentLauncher.instance.openDocument(
                view.getContext(), document);
    }

    private void onEditClick(View view) {
        DocumentIntentLauncher.instance.shareDocument(
                view.getContext(), document);
    }

    private void onUploadClick(View view) {
        // An upload is already running, so the click is ignored.
        if (uploader != null) {
            return;
        }
        // Only an upload left in NotUploaded is restarted with its stored config. With no upload
        // yet, or after success or error, the settings dialog opens so the user can confirm or
        // change the config.
        if (upload != null && upload.getState() == FtpUpload.UploadState.NotUploaded) {
            startUpload();
        } else {
            if (ftpConfig == null) {
                ftpConfig = FtpConfig.load(root.getContext());
            }
            // Carries this card's route path, so the dialog's answer can be routed back to this
            // card's route() and applied there.
            RoutableMessageIntentShooter<?> callback
                    = new RoutableMessageIntentShooter<>(
                    MainActivityEcgStick.class, router.getPath());
            FtpConfigDialogFragment.newInstance(
                    activityProvider.getFragmentManager(), ftpConfig, callback);
        }
    }

    private void updateTitle() {
        SpannableStringBuilder summary = new SpannableStringBuilder();
        int spanStart = summary.length();
        String breadcrumb = buildBreadcrumb();
        if (breadcrumb != null) {
            summary.append(breadcrumb);
        } else {
            summary.append(document.getName());
        }
        // Both spans cover the whole text from index 0, so the full breadcrumb is shown blue and
        // underlined like a link.
        CharacterStyle style = new ForegroundColorSpan(Color.BLUE);
        CharacterStyle underline = new UnderlineSpan();
        summary.setSpan(style, spanStart, summary.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        summary.setSpan(underline, spanStart, summary.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        binding.messageText.setText(summary);
    }

    private void updateStatusIcon() {
        if (upload != null) {
            // The loading bar is not touched here; startUpload() sets the icon INVISIBLE, and the
            // success or failure callbacks restore it through this method.
            switch (upload.getState()) {
                case Uploaded:
                    binding.coverImage.setVisibility(View.VISIBLE);
                    binding.coverImage.setImageResource(R.drawable.ic_check_green_500_36dp);
                    break;
                case UploadError:
                    binding.coverImage.setVisibility(View.VISIBLE);
                    binding.coverImage.setImageResource(R.drawable.ic_error_red_500_36dp);
                    break;
                case NotUploaded:
                    binding.coverImage.setVisibility(View.GONE);
                    break;
            }
        } else {
            binding.coverImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgress(long bytesReceived, long bytesTotal) {
    }

    @Override
    public HostKeyQuestion askHostKey(String message) {
        // Waits on presenter.awaitResult() for the user's choice and stores it in the question
        // before handing it back to the upload task.
        if (progressFactory == null) {
            progressFactory = new SshMessageParser(root.getContext().getResources());
        }
        HostKeyQuestion question = progressFactory.parse(message);
        BlockingDialogPresenter presenter
                = new BlockingDialogPresenter(
                root.getContext(), question);
        question.setAnswer(presenter.awaitResult());
        return question;
    }

    @Override
    public void onSuccess(FtpUploadTask task) {
        binding.loadingBar.setVisibility(View.GONE);
        Toast.makeText(root.getContext(),
                "Uploaded file: " + document.getName(), Toast.LENGTH_SHORT).show();
        if (upload != null)
            upload.setState(FtpUpload.UploadState.Uploaded);
        // Cleared before the icon update, so a later click can start a new upload.
        uploader = null;
        updateStatusIcon();
    }

    @Override
    public void onPasswordEntered(PasswordRequest request, CharSequence password, boolean savePassword) {
        // Other request types are ignored. The config is replaced with a copy that holds the
        // entered password, and it is written to storage only when the user asked to save it. It
        // is also pushed into any existing upload so the restart uses it.
        if (request.requestType == PasswordRequest.RequestType.Password) {
            // Once a password has been marked as remembered, it stays remembered even if this
            // prompt's checkbox is unticked.
            boolean remember = this.ftpConfig.savePassword || savePassword;
            FtpConfig config = this.ftpConfig = new FtpConfig(
                    this.ftpConfig.getProtocol(),
                    this.ftpConfig.getUser(),
                    password.toString(),
                    this.ftpConfig.getHost(),
                    this.ftpConfig.getPort(),
                    this.ftpConfig.getDirectory(false),
                    remember);
            if (savePassword) {
                config.save(root.getContext());
            }
            if (upload != null) {
                upload.setConfig(config);
            }

            startUpload();
        }
    }

    @Override
    public void onFailure(FtpUploadTask task, Exception e) {
        binding.loadingBar.setVisibility(View.GONE);
        // Cleared first, so the user can retry right after the error toast.
        uploader = null;
        String message;
        // Exceptions that implement TitleProvider supply their own localized text; any other
        // exception shows its raw message.
        if (e instanceof TitleProvider) {
            TitleProvider provider = (TitleProvider) e;
            message = provider.describe(root.getContext());
        } else {
            message = "error uploading to FTP: " + e.getMessage();
        }

        Toast.makeText(root.getContext(), message, Toast.LENGTH_SHORT).show();
        Log.e("EFVH", e.getMessage(), e);

        if (upload != null)
            upload.setState(FtpUpload.UploadState.UploadError);
        updateStatusIcon();
    }

    @Override
    public String getRouteTag() {
        return displayName;
    }

    public IReadableDocument getDocument() {
        return document;
    }

    public String getDisplayName() {
        return displayName;
    }

    public FtpConfig getFtpConfig() {
        return ftpConfig;
    }

    public void handleClick(View view) {
        // Checked by reference before the id switch, so a title click opens the document whatever
        // id that view has.
        if (view == binding.messageText) {
            DocumentIntentLauncher.instance.openDocument(
                    view.getContext(), document);
            return;
        }
        // The next_button branch repeats onUploadClick(). Ids matching neither case do nothing.
        switch (view.getId()) {
            case R.id.play_button:
                DocumentIntentLauncher.instance.shareDocument(
                        view.getContext(), document);
                break;
            case R.id.next_button:
                if (uploader != null) {
                    return;
                }
                if (upload != null && upload.getState() == FtpUpload.UploadState.NotUploaded) {
                    startUpload();
                } else {
                    if (ftpConfig == null) {
                        ftpConfig = FtpConfig.load(root.getContext());
                    }
                    RoutableMessageIntentShooter<?> callback
                            = new RoutableMessageIntentShooter<>(
                            MainActivityEcgStick.class, router.getPath());
                    FtpConfigDialogFragment.newInstance(
                            activityProvider.getFragmentManager(), ftpConfig, callback);
                }
                break;
        }
    }

    /**
     * Unlike restoreFtpConfig(), this saves the config to storage and starts the upload at once;
     * startUpload() still returns if a task is already running.
     */
    public void applyFtpConfig(FtpConfig config) {
        ftpConfig = config;
        config.save(root.getContext());
        if (upload != null) {
            upload.setConfig(ftpConfig);
        } else {
            upload = new FtpUpload(document, ftpConfig);
        }
        startUpload();
    }

    /**
     * Only stores the config, without saving it or uploading, so restoring a card from saved state
     * does not trigger a new transfer.
     */
    public void restoreFtpConfig(FtpConfig config) {
        ftpConfig = config;
    }

    @Override
    public void route(RoutableMessage message) {
        // Messages with any other payload are dropped.
        if (message.getPayload() instanceof FtpConfig) {
            applyFtpConfig((FtpConfig) message.getPayload());
        }
    }

    public void showPasswordPromptIfNeeded() {
        if (ftpConfig == null) {
            return;
        }
        // When a password is required the upload waits for the dialog: onPasswordEntered starts it
        // with the entered password.
        if (ftpConfig.isPasswordRequired()) {
            PasswordRequest request = PasswordRequest.createPasswordRequest(root.getContext(), ftpConfig);
            PasswordDialogPresenter presenter = new PasswordDialogPresenter(request, this);
            presenter.show(root.getContext());
        } else {
            startUpload();
        }
    }

    public void startUpload() {
        // Without a config there is nothing to connect to, so the upload only starts after
        // applyFtpConfig(), restoreFtpConfig() or an earlier load has set one.
        if (uploader != null || ftpConfig == null)
            return;

        if (upload == null) {
            upload = new FtpUpload(document, ftpConfig);
        }
        binding.loadingBar.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the icon's space in the layout while the loading bar is shown.
        binding.coverImage.setVisibility(View.INVISIBLE);
        uploader = new FtpUploadTask(root.getContext(), upload, this);
        uploader.start();
    }
}
