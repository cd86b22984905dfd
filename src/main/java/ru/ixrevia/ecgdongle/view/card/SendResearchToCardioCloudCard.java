/*
 * A card holding the patient form used to send a recorded research for analysis. initViews
 * inflates the layout, wires clicks, builds the consent link texts, masks the promo field and
 * tints the retry icon. setViewModel observes research data for the emergency comment, send errors
 * for the failure banner, and the current profile to fill the form. The send button runs
 * submitResearch, which validates the profile, confirms age, checks consent, sets destinations and
 * center, and calls the view model's sendResearch. Form state is saved to and restored from a
 * Bundle, using the form's own keys plus "src." keys.
 */
package ru.ixrevia.ecgdongle.view.card;

import app.ecg.RecordingSession;

import app.ui3.AppDependencies;
import app.ui3.BuildFlags;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.LifecycleOwner;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.EnumSet;

import app.logging.Logger;
import mask.MaskTextWatcher;
import app.research.cards.ResearchResultsViewModel;
import app.ui.card.OnScrollCallback;
import app.ui.card.ScrollCallbackHost;

import ru.rentavex.view.ClickableSpanTouchListener;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.BodyPosition;
import ru.ixrevia.ecgdongle.model.PatientProfile;
import ru.ixrevia.ecgdongle.model.ReportDestination;
import ru.ixrevia.ecgdongle.model.SendDestination;
import ru.ixrevia.ecgdongle.view.LinkTextUtils;
import ru.ixrevia.ecgdongle.view.ProfileFormView;
import ru.ixrevia.ecgdongle.view.SelectProcessingCenterView;
import ru.ixrevia.ecgdongle.view.StatefulView;
import ru.ixrevia.ecgdongle.view.ViewModelBindable;
import ru.ixrevia.transport.writeable.DocumentIntentLauncher;

import form.FormMode;
import form.ProfileField;

public class SendResearchToCardioCloudCard extends CardView implements View.OnClickListener, StatefulView, ViewModelBindable, ScrollCallbackHost {
    protected ProfileFormView profileForm;
    protected TextView imageTitle;
    protected TextView targetLabel;
    protected Button sendButton;
    protected View sentBanner;
    protected Button retryButton;
    protected CheckBox consentCheckBox;
    protected CheckBox medArchiveCheckBox;
    protected SelectProcessingCenterView centerSelector;
    protected TextInputLayout promoLayout;
    /**
     * Supplied by the host; when null, validation failures and the age check do not scroll.
     */
    private OnScrollCallback scrollCallback;
    /**
     * Set by setImageFile; here it only triggers a refresh of the title icons.
     */
    File imageFile;
    private ResearchResultsViewModel viewModel;
    private LifecycleOwner lifecycleOwner;

    public SendResearchToCardioCloudCard(@NonNull Context context) {
        this(context, null);
    }

    public SendResearchToCardioCloudCard(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SendResearchToCardioCloudCard(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUseCompatPadding(true);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.card_send_to_cloud3, this);
        setCardElevation(2);
        imageTitle = findViewById(R.id.image_title_link);
        targetLabel = findViewById(R.id.target_label);
        sendButton = findViewById(R.id.greenSaveButton);
        profileForm = findViewById(R.id.patient_form);
        consentCheckBox = findViewById(R.id.cardio_cloud_accept_card);
        medArchiveCheckBox = findViewById(R.id.med_archive_accept_card);
        sentBanner = findViewById(R.id.sendingFailed);
        retryButton = findViewById(R.id.retrySend);
        centerSelector = findViewById(R.id.selectProcessingCenter);
        promoLayout = findViewById(R.id.promoTextInputLayout);
        profileForm.setMode(FormMode.SendToDoctor);
        imageTitle.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        sentBanner.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        setCardBackgroundColor(getResources().getColor(R.color.cardBgColor));
        setupLinks();
        consentCheckBox.setOnClickListener(this);
        medArchiveCheckBox.setOnClickListener(this);
        // The med archive checkbox appears only when the app-wide flag allows it.
        // onRestoreInstanceState and setSendTarget re-apply this rule.
        boolean medArchiveAvailable = AppDependencies.instance.isMedArchiveEnabled();
        medArchiveCheckBox.setVisibility(medArchiveAvailable ? View.VISIBLE : View.GONE);
        profileForm.getInputWatcher().attachTo(promoLayout);
        // The mask shapes input toward the four groups of four digits that validatePromo accepts.
        promoLayout.getEditText().addTextChangedListener(new MaskTextWatcher("####-####-####-####"));
        // Tinted with the error color; SRC_IN replaces the icon's colors while keeping its alpha.
        // Bounds are set because setCompoundDrawables uses the drawable's existing bounds. The
        // icon sits at the end of the retry button.
        VectorDrawableCompat ic = VectorDrawableCompat.create(getResources(), R.drawable.ic_refresh_black_24, null);
        ic.setTint(getResources().getColor(R.color.errorTextColor));
        ic.setTintMode(PorterDuff.Mode.SRC_IN);
        ic.setBounds(0,0,ic.getIntrinsicWidth(),ic.getIntrinsicHeight());
        retryButton.setCompoundDrawables(null, null ,ic, null);
    }

    /**
     * Set only by the dialog's OK button, and nothing here resets it, so after one confirmation
     * later submits on this card skip the dialog.
     */
    private boolean ageConfirmed = false;
    private void confirmAge(DialogInterface dialog, int which) {
        ageConfirmed = true;
    }

    /**
     * A null profile is ignored. When age is required, the age field is cleared so the user has to
     * enter it again. The promo field is overwritten only when the profile carries a code.
     */
    private void setProfile(PatientProfile profile) {
        if(profile == null)
            //nothing to do
            return;

        profileForm.setProfile(profile);

        if(requiresAge(profile)) {
            //reset age if we need it
            profileForm.clearAge();
        }

        if (profile.promoCode != null)
            promoLayout.getEditText().setText(profile.promoCode);

    }

    /**
     * Only a flagged recording session writes the emergency comment; otherwise the form's comment
     * is left as is.
     */
    private void setResearch(Research data) {
        if (data != null) {
            RecordingSession recordingSession = data.getResearchConfig();
            if (recordingSession != null && recordingSession.isFlagged()) {
                profileForm.setComment(getResources().getString(R.string.emergency_flag_card_text));
            }
        }
    }

    /**
     * A null failure is ignored. The banner and retry button are shown only when
     * BuildFlags.netBlame is set. The error is stored as their tag so the click handlers can
     * report it.
     */
    private void showImageState(ResearchResultsViewModel.SendFailure value) {
        if (value == null)
            return;

        if (BuildFlags.netBlame) {
            sentBanner.setTag(value.error);
            sentBanner.setVisibility(View.VISIBLE);
            retryButton.setTag(value.error);
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds both checkbox texts from string resources with one clickable span each. The offer
     * link hides the keyboard and opens the offer URL through DocumentIntentLauncher. The med
     * archive link shows an info dialog.
     */
    private void setupLinks() {
        Spanned text;
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LinkTextUtils.hideKeyboard(widget);
                Uri uri = Uri.parse(AppDependencies.instance.getOfferUrl(getContext()));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // FLAG_ACTIVITY_NEW_TASK allows the launch when the view's context is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DocumentIntentLauncher.instance.launchIntent(getContext(), intent);
            }
        };
        text = LinkTextUtils.makeSpannedText(getContext(), R.string.send_card_accept_text, cs);
        consentCheckBox.setText(text);
        consentCheckBox.setOnTouchListener(new ClickableSpanTouchListener());
        ClickableSpan cs2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                LinkTextUtils.hideKeyboard(widget);
                LinkTextUtils.showInfoDialog(SendDestination.SendToMedArchive, getContext());
            }
        };
        text = LinkTextUtils.makeSpannedText(getContext(), R.string.med_archive_accept_text, cs2);
        medArchiveCheckBox.setText(text);
        medArchiveCheckBox.setOnTouchListener(new ClickableSpanTouchListener());
    }

    /**
     * Scrolls to the topmost field that failed validation, but only when a scroll callback is set.
     */
    private void scrollToFailedView() {
        if (scrollCallback != null) {
            View view = profileForm.getTopmostFailedView();
            scrollCallback.onScroll(view);
        }
    }

    /**
     * Returns true when age is not required or was already confirmed. Otherwise it scrolls to the
     * age field, shows a non-cancelable dialog and returns false. OK only sets ageConfirmed and
     * does not resume the submit, so the user has to press send again.
     */
    protected boolean checkAgeConfirmed(PatientProfile profile) {
        if (!requiresAge(profile) || ageConfirmed) {
            return true;
        }

        if (scrollCallback != null) {
            scrollCallback.onScroll(profileForm.getFieldView(ProfileField.Age));
        }
        new androidx.appcompat.app.AlertDialog.Builder(getContext()).setTitle(R.string.age_confirmation_title)
                .setMessage(R.string.age_confirmation_message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, this::confirmAge).show();
        return false;
    }

    /**
     * A null bundle is ignored. The med archive checkbox stays visible only if the app-wide flag
     * allows it and the saved flag (true when absent) says so. The promo text is restored only
     * when its key exists.
     */
    @Override
    public void onRestoreInstanceState(Bundle state) {
        if (state == null) {
            return;
        }
        profileForm.restoreState(state);
        boolean medArchiveAvailable = AppDependencies.instance.isMedArchiveEnabled();
        medArchiveCheckBox.setVisibility(medArchiveAvailable && state.getBoolean("src.sendToMedArchive", true) ? View.VISIBLE : View.GONE);
        if (state.containsKey("src.promo"))
            promoLayout.getEditText().setText(state.getString("src.promo"));
    }

    /**
     * Empty input is accepted as no promo code. Otherwise it must match four dash-separated groups
     * of four digits, so "1234-5678-9012-3456" passes and "1234-5678" fails. The error is set only
     * when showErrors is true and is not cleared here on success.
     */
    boolean validatePromo(boolean showErrors) {
        String s = promoLayout.getEditText().getText().toString();
        if (s.length() == 0)
            return true;
        if (s.matches("^\\d{4}-\\d{4}-\\d{4}-\\d{4}$")) {
            return true;
        }
        if (showErrors) promoLayout.setError(getContext().getString(R.string.promo_code_error));
        return false;
    }

    @Override
    public void onClick(View view) {
        LinkTextUtils.hideKeyboard(view);
        Exception exception = null;
        switch (view.getId()) {
            case R.id.greenSaveButton:
                // The failure banner and retry button are hidden even when submitResearch stopped
                // early on validation, age or consent.
                submitResearch();
                sentBanner.setVisibility(GONE);
                retryButton.setVisibility(GONE);
                break;
            case R.id.retrySend: {
                // Reports the error stored by showImageState, or null if the tag holds none,
                // through Logger with 500, then hides the button. No send is repeated here.
                Object tag = retryButton.getTag();
                if (tag instanceof Exception) {
                    exception = (Exception) tag;
                }

                Logger.sendException(getContext(), exception, 500);
                retryButton.setVisibility(GONE);
            }
            break;
            // Falls back to a generic exception when no error was stored. The email is taken from
            // the form if it builds; any exception while building is logged and the email becomes
            // null. The message and exception are recorded, then the banner is hidden and a toast
            // confirms.
            case R.id.sendingFailed: {
                Object tag = sentBanner.getTag();
                if (tag instanceof Exception) {
                    exception = (Exception) tag;
                }
                if (exception == null) {
                    exception = new Exception("user reported error");
                }

                String s;
                try {
                    s = profileForm.buildProfile().email;
                } catch (Exception e) {
                    Log.e("EcgDongle", "getCheckedProfile: ", e);
                    s = null;
                }

                Logger.sendMessage(s);
                Logger.recordException(exception, null, 500);
                sentBanner.setVisibility(GONE);
                Toast.makeText(getContext(), "sent", Toast.LENGTH_SHORT).show();
            }
            break;
        }
    }

    /**
     * Stores the promo text and whether the med archive checkbox is visible, under the keys
     * onRestoreInstanceState reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        profileForm.saveState(state);
        state.putString("src.promo", promoLayout.getEditText().getText().toString());
        state.putBoolean("src.sendToMedArchive", medArchiveCheckBox.getVisibility() == VISIBLE);
    }

    @Override
    public void setScrollCallback(OnScrollCallback onScroll) {
        scrollCallback = onScroll;
    }

    /**
     * For CardioCloud, the checkbox is shown per the app-wide flag and unchecked. For MedArchive,
     * it is checked and hidden; submitResearch reads isChecked regardless of visibility, so
     * MedArchive is still added as a destination.
     */
    public void setSendTarget(ReportDestination target) {
        switch (target) {
            case CardioCloud: {
                boolean medArchiveAvailable = AppDependencies.instance.isMedArchiveEnabled();
                medArchiveCheckBox.setVisibility(medArchiveAvailable ? VISIBLE : GONE);
                medArchiveCheckBox.setChecked(false);
                targetLabel.setText(R.string.target_label_cardio_cloud);
            }
            break;
            case MedArchive: {
                medArchiveCheckBox.setChecked(true);
                medArchiveCheckBox.setVisibility(GONE);
                targetLabel.setText(R.string.target_label_med_archive);
            }
        }
    }

    /**
     * Targets the research at the user's own doctor: the doctor id field is shown and required.
     * With update (the card was already there) the form scrolls to that field.
     */
    public void showMyDoctor(boolean update) {
        profileForm.setForceFieldVisibility(ProfileField.MyDoctorId, true);
        profileForm.setFieldRequired(ProfileField.MyDoctorId, true);
        targetLabel.setText(R.string.target_label_my_doctor);
        if (update && scrollCallback != null) {
            scrollCallback.onScroll(profileForm.getFieldView(ProfileField.MyDoctorId));
        }
    }

    /**
     * Sets fixed left and right icons on the title, with bounds set explicitly because
     * setCompoundDrawables uses the drawables' existing bounds.
     */
    public void updateImagePreview() {
        Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_assignment_ind_black_24dp);
        drawableLeft.setBounds(0,0, drawableLeft.getIntrinsicWidth(), drawableLeft.getIntrinsicHeight());
        Drawable drawableRight = getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_black_24dp);
        drawableRight.setBounds(0,0 ,drawableRight.getIntrinsicWidth(),drawableRight.getIntrinsicHeight());
        imageTitle.setCompoundDrawables(drawableLeft, null, drawableRight, null);
    }

    /**
     * Steps run in order, and each failure stops the send. First the form and promo are validated
     * with errors shown, and a failure scrolls to the first bad field. Then age is confirmed.
     * Consent is enforced only while the consent checkbox is visible.
     */
    void submitResearch() {
        PatientProfile profile = collectProfile(true);
        if(profile == null) {
            scrollToFailedView();
            return;
        }

        if(!checkAgeConfirmed(profile))
            return;

        if(consentCheckBox.getVisibility() == View.VISIBLE && !consentCheckBox.isChecked()) {
            Toast.makeText(getContext(), R.string.send_card_consent_request_text, Toast.LENGTH_SHORT).show();
            return;
        }


        // Destinations are rebuilt from an empty set on each submit, so a value from an earlier
        // attempt cannot remain.
        profile.complaints = EnumSet.noneOf(ReportDestination.class);
        if(medArchiveCheckBox.isChecked()) {
            profile.complaints.add(ReportDestination.MedArchive);
        }

        profile.country = centerSelector.getSelectedCenter();

        submit(profile);
    }


    /**
     * Does nothing before setViewModel has supplied a view model.
     */
    private void submit(PatientProfile profile) {
        if (viewModel != null && profile != null) {
            viewModel.sendResearch(profile);
        }
    }

    /**
     * With collect set, it first reads the form without showing errors, and falls back to the
     * stored profile when the form is invalid. A missing body position defaults to Sit. setProfile
     * may then clear the age field.
     */
    public void loadProfile(boolean collect) {
        PatientProfile profile = null;

        if (collect)
            profile = collectProfile(false);

        if (profile == null)
            profile = PatientProfile.load(getContext());

        if (profile.bodyPosition == null)
            profile.bodyPosition = BodyPosition.Sit;

        setProfile(profile);
    }

    /**
     * Returns null when the form or the promo code fails validation. An empty promo field is
     * stored as null rather than an empty string.
     */
    public PatientProfile collectProfile(boolean showErrors) {
        if (!profileForm.validate(showErrors))
            return null;

        if (!validatePromo(showErrors))
            return null;

        PatientProfile profile = profileForm.buildProfile();

        String text = promoLayout.getEditText().getText().toString();
        profile.promoCode = text.length() == 0 ? null : text;

        return profile;
    }

    /**
     * Age is required when the profile counts as adult by weight. The method is protected so a
     * subclass can change the rule.
     */
    protected boolean requiresAge(PatientProfile profile) {
        return profile.isAdultByWeight();
    }

    public void setImageFile(File file) {
        imageFile = file;
        updateImagePreview();
    }

    /**
     * Each observer is tied to lifecycleOwner. The current-profile observer refills the form,
     * which can overwrite what the user typed whenever that LiveData emits.
     */
    @Override
    public void setViewModel(ResearchResultsViewModel actionsViewModel, LifecycleOwner lifecycleOwner) {
        this.viewModel = actionsViewModel;
        this.lifecycleOwner = lifecycleOwner;

        actionsViewModel.getResearchData().observe(lifecycleOwner,
                (Research research) -> setResearch(research));

        actionsViewModel.getErrors().observe(lifecycleOwner,
                (ResearchResultsViewModel.SendFailure sendFailure) -> showImageState(sendFailure));

        actionsViewModel.getCurrentProfile().observe(lifecycleOwner,
                (PatientProfile patientProfile) -> setProfile(patientProfile));
    }
}
