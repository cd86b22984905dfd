/*
 * Builds and drives a card that shows the state of one cloud research. The constructor inflates
 * the card layout, links the root card back to this holder, wires four click handlers and sets a
 * doctor icon. After setViewModel registers observers on the view model's cloud research and sent
 * profile, each change re-runs bindResearch. bindResearch reads the current values, sets the
 * status text and visibility, and assembles two spanned texts from link, header and
 * processing-center pieces. Each click handler first calls the onResearchBound hook, then opens
 * the browser, copies the request id or forwards to the ActionListener. The handlers and
 * bindResearch use viewModel without a null check, so setViewModel must run before either can
 * fire.
 */
package ru.ixrevia.ecgdongle.view.card;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.TintContextWrapper;
import androidx.lifecycle.LifecycleOwner;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.binding.PayCardioResearchCardBinding;
import app.research.cards.ResearchResultsViewModel;
import app.ui.text.ScaledLineHeightSpan;

import ru.ixrevia.common.model.CardioCloudResearch;
import ru.ixrevia.common.model.Country;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.PatientProfile;
import ru.ixrevia.ecgdongle.view.LinkTextUtils;
import ru.ixrevia.ecgdongle.view.ViewModelBindable;

public class CardioCloudResearchHolder implements ViewModelBindable {
    /**
     * Callback for the two buttons whose clicks are forwarded: the fourth button triggers
     * onPrimaryAction and the third triggers onSecondaryAction. With no listener set, those clicks
     * only call onResearchBound.
     */
    public interface ActionListener {
        void onPrimaryAction();
        void onSecondaryAction();
    }

    public CardioCloudResearchHolder(Context context){
        // The root is inflated with no parent and not attached, so the caller must add the card
        // returned by getCard to a container itself.
        binding = PayCardioResearchCardBinding.inflate(LayoutInflater.from(
                TintContextWrapper.wrap(context)), null, false);
        // Registers this holder on the card, so the card's setViewModel and listener setter can
        // forward to it. Without this call they would dereference a null holder.
        binding.getRoot().setHolder(this);
        binding.getRoot().setUseCompatPadding(true);
        binding.secondButton.setOnClickListener(v -> onPayClick(v));
        binding.thirdButton.setOnClickListener(v -> onShareClick(v));
        binding.fourthButton.setOnClickListener(v -> onActionClick(v));
        binding.thirdText.setOnClickListener(v -> onCopyClick(v));
        Drawable ic = VectorDrawableCompat.create(binding.getRoot().getResources(), R.drawable.ic_doctor, null);
        // setCompoundDrawables draws the drawable with whatever bounds it already has, unlike the
        // WithIntrinsicBounds variant, so the bounds are set to the intrinsic size here or the
        // icon would not appear.
        ic.setBounds(0,0,ic.getIntrinsicWidth(), ic.getIntrinsicHeight());
        binding.firstText.setCompoundDrawables(ic, null, null, null);
        binding.getRoot().setFocusable(true);
        binding.getRoot().setFocusableInTouchMode(true);
    }

    /**
     * Optional; when null, the share and action clicks do nothing beyond the onResearchBound hook.
     */
    private ActionListener listener;
    private ResearchResultsViewModel viewModel;
    private LifecycleOwner lifecycleOwner;
    private final PayCardioResearchCardBinding binding;

    /**
     * Resolves through the root card, so the context is the one the card was inflated with, not
     * necessarily the one passed to the constructor.
     */
    private Context getContext() {
        return getCard().getContext();
    }

    private Resources getResources() {
        return getCard().getResources();
    }

    /**
     * Both observer callbacks ignore the value they receive and rebuild from the view model's
     * current values, so one method handles either update.
     */
    private void onResearchChanged(CardioCloudResearch cloudResearch) {
        bindResearch();
    }

    private void onProfileChanged(PatientProfile profile) {
        bindResearch();
    }

    /**
     * Hook called before every click action and at the end of each successful bindResearch. It is
     * package-private and not final, so a subclass in this package can react to the bound
     * research. The value passed from click handlers can be null when no research has arrived yet.
     */
    void onResearchBound(CardioCloudResearch cloudResearch) {
        //nothing to do in base holder
    }

    /**
     * Opens the research's page through the view model rather than the listener, so it works even
     * without an ActionListener.
     */
    private void onPayClick(View v) {
        onResearchBound(viewModel.getCloudResearch().getValue());
        viewModel.openInBrowser(getContext());
    }

    private void onShareClick(View v) {
        onResearchBound(viewModel.getCloudResearch().getValue());
        if (listener != null)
            listener.onSecondaryAction();
    }

    /**
     * Copies exactly the text shown in thirdText, which bindResearch fills with the request id,
     * using that same string as both clip label and content, then confirms with a short toast.
     */
    private void onCopyClick(View v) {
        onResearchBound(viewModel.getCloudResearch().getValue());
        Context ctx = getContext();
        String string = binding.thirdText.getText().toString();
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(string, string);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(ctx, R.string.research_code_copied, Toast.LENGTH_SHORT).show();
    }

    private void onActionClick(View v) {
        onResearchBound(viewModel.getCloudResearch().getValue());
        if (listener != null)
            listener.onPrimaryAction();
    }

    /**
     * The amount is cast to int before formatting, so 499.9 is shown as 499. The whole prefix
     * becomes a link to the payment URI. The 1.5 line-height scale from pos onward only applies if
     * pos is above 0, because addSizeSpan skips a span starting at index 0. For example, the
     * header is enlarged only when a download link was appended before it.
     */
    protected void appendResearchHeader(SpannableStringBuilder ssb, CardioCloudResearch cloudResearch) {
        String text = getResources().getString(R.string.pay_research_detail_prefix, (int)cloudResearch.getAmount(), cloudResearch.getCurrencyStr());
        int pos = ssb.length();
        LinkTextUtils.appendLink(ssb, text, cloudResearch.getPaymentUri().toString());
        addSizeSpan(ssb, pos, 1.5f);
        ssb.append("\n");
    }

    /**
     * Adds nothing when the research has no analyze URL. Otherwise it adds the localized download
     * text as a link, followed by a newline so later text starts on its own line.
     */
    protected void appendDownloadLink(SpannableStringBuilder mainBuilder, CardioCloudResearch cloudResearch) {
        if (cloudResearch.getAnalyzeUrl() != null) {
            String resultSuffix = getResources().getString(R.string.download_report_text);
            appendLink(mainBuilder, cloudResearch.getAnalyzeUrl(), resultSuffix);
            mainBuilder.append("\n");
        }
    }

    /**
     * Scales line height from startIndex to the current end of the builder. A startIndex of 0 adds
     * no span, so text at the very beginning keeps its normal height.
     */
    void addSizeSpan(SpannableStringBuilder sp2, int startIndex, float percentSize) {
        if (startIndex > 0) {
            sp2.setSpan(new ScaledLineHeightSpan(percentSize, 1), startIndex, sp2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * On a non-empty builder, a newline is appended first and pos is the length after it. For
     * example, with "Updating" (8 chars) in the builder, pos becomes 9 and the span covers the new
     * text only. On an empty builder, pos is 0 and the text is added without a span.
     */
    void appendSizedLine(SpannableStringBuilder sp2, String text, float percentSize){
        int pos = sp2.length() > 0 ? sp2.append("\n").length() : 0;
        sp2.append(text);
        if(pos > 0)
            sp2.setSpan(new ScaledLineHeightSpan(percentSize, 1), pos, sp2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }


    /**
     * A space separates the link from earlier text unless the builder is empty or already ends
     * with a space or newline.
     */
    void appendLink(SpannableStringBuilder ssb, String link, String text) {
        if(ssb.length() > 0 && ssb.charAt(ssb.length()-1) != ' ' && ssb.charAt(ssb.length()-1) != '\n')
            ssb.append(" ");

        int pos = ssb.length();
        ssb.append(text);
        // The URL, opaque blue (0xFF0000FF) and underline spans cover only the appended text.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later from inheriting the link.
        ssb.setSpan(new URLSpan(link), pos, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(0xFF0000FF), pos, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new UnderlineSpan(), pos, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Prefers the current profile and falls back to the sent profile. If the research or both
     * profiles are missing, it returns without touching any view. sp2 becomes the detail text in
     * secondText, and sp1 becomes the notice in firstText.
     */
    public void bindResearch() {
        PatientProfile profile = viewModel.getCurrentProfile().getValue();
        if (profile == null) {
            profile = viewModel.getSentProfile().getValue();
        }

        CardioCloudResearch cloudResearch = viewModel.getCloudResearch().getValue();
        if (cloudResearch == null || profile == null)
            return;

        SpannableStringBuilder sp2 = new SpannableStringBuilder();
        SpannableStringBuilder sp1 = new SpannableStringBuilder();
        Resources resources = binding.getRoot().getResources();

        // The updating notice goes into sp1 first, so a doctor line added later by appendSizedLine
        // lands after it on a new, enlarged line.
        if(cloudResearch.needsRefresh()) {
            sp1.append(resources.getString(R.string.test_card_updating_text));
        }

        // A status without a case here leaves fourthText and flowLayout as they were from the
        // previous bind.
        switch (cloudResearch.getStatus()) {
            case NotPayed:
            case RedirectedToSite:
                binding.flowLayout.setVisibility(View.VISIBLE);
                binding.fourthText.setText(R.string.test_card_waiting_payments);
                // The download link goes before the header, so the header starts after index 0 and
                // gets the 1.5 scale whenever the link exists.
                appendDownloadLink(sp2, cloudResearch);
                appendResearchHeader(sp2, cloudResearch);
                binding.thirdButton.setVisibility(View.GONE);
                break;
            case Completed:
                appendDownloadLink(sp2, cloudResearch);
                binding.fourthText.setText(R.string.test_card_results_available);
                binding.flowLayout.setVisibility(View.GONE);
                break;
            case PayedGplay:
            case CloudConfirmedPayedGPlay:
                binding.fourthText.setText(R.string.test_card_generating_text);
                appendDownloadLink(sp2, cloudResearch);
                binding.flowLayout.setVisibility(View.GONE);
                break;
            case DoNotNeedToPay:
                binding.fourthText.setText(R.string.test_card_generating_text);
                appendDownloadLink(sp2, cloudResearch);
                binding.flowLayout.setVisibility(View.GONE);
                break;
            case Denied:
                binding.fourthText.setText(R.string.test_card_failed_text);
                binding.flowLayout.setVisibility(View.GONE);
                break;
        }

        // start marks where the processing-center block begins, so the whole block can be enlarged
        // afterwards. A doctor id of "-1" shows the short doctor name plus the center line. Any
        // other id shows the doctor template. With no id, the center line is shown and the
        // profile's own doctor id, if present, goes to sp1 instead. If the block starts at 0 (for
        // example Denied with no download link), it keeps normal size.
        if(cloudResearch.getProcessingCenter() != null) {
            Country country = cloudResearch.getProcessingCenter();
            int start = sp2.length();
            if(cloudResearch.getDoctorId() != null) {
                if("-1".equals(cloudResearch.getDoctorId())) {
                    sp2.append(resources.getString(R.string.shortDoctorName)).append("\n");
                    sp2.append(resources.getString(R.string.processing_center_template, country.getTooltip(resources)));
                } else {
                    sp2.append(resources.getString(R.string.doctor_label_template, cloudResearch.getDoctorId(), country.getTooltip(resources)));
                }
            } else {
                sp2.append(resources.getString(R.string.processing_center_template, country.getTooltip(resources)));
                String doctorId = profile.doctorId;
                if(doctorId != null) {
                    appendSizedLine(sp1, resources.getString(R.string.remote_center_doctor_template, doctorId), 1.5f);
                }
            }
            addSizeSpan(sp2, start, 1.5f);
        }

        binding.secondText.setText(sp2);
        // Without LinkMovementMethod, the URLSpans in secondText would render but not respond to
        // taps.
        binding.secondText.setMovementMethod(LinkMovementMethod.getInstance());

        if(sp1.length() > 0) {
            binding.firstText.setText(sp1);
            binding.firstText.setVisibility(View.VISIBLE);
        } else {
            binding.firstText.setVisibility(View.GONE);
        }

        // The copy handler reads this text back, so it must hold only the request id.
        binding.thirdText.setText(cloudResearch.getRequestId());

        onResearchBound(cloudResearch);
        // Runs after every bind, so the second and third buttons end up hidden for every status.
        hideActionButtons();
    }

    public PayCardioCloudResearchCard getCard() {
        return binding.getRoot();
    }

    public void hideActionButtons() {
        binding.thirdButton.setVisibility(View.GONE);
        binding.secondButton.setVisibility(View.GONE);
    }

    /**
     * Observers are tied to lifecycleOwner, so rebinds stop when the owner is destroyed. Only the
     * sent profile is observed; a change of the current profile alone does not trigger
     * bindResearch.
     */
    @Override
    public void setViewModel(ResearchResultsViewModel actionsViewModel, LifecycleOwner lifecycleOwner) {
        this.viewModel = actionsViewModel;
        this.lifecycleOwner = lifecycleOwner;

        actionsViewModel.getCloudResearch().observe(lifecycleOwner,
                (CardioCloudResearch cloudResearch) -> onResearchChanged(cloudResearch));

        actionsViewModel.getSentProfile().observe(lifecycleOwner,
                (PatientProfile patientProfile) -> onProfileChanged(patientProfile));
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }
}
