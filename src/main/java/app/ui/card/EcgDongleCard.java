/*
 * Builds the card for one ECG research result and fills it in as asynchronous data arrives. The
 * constructor inflates the layout, prepares the link text and starts a background
 * ResearchDataTask, which answers through onResult. Once bind attaches a view model, observed
 * research data makes processFile parse the first file on a thread pool. The parsed recording is
 * then posted to the main thread and passed to showResults. Send-state changes separately toggle
 * the resize text's visibility.
 */
package app.ui.card;

import ecg.qrs.FeatureSummary;

import app.renneza.zip.ZipRecording;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

import app.research.cards.ResearchResultsViewModel;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.binding.SmoothResizeCardBinding;
import app.ecg.RecordingSession;

import app.ui3.AppDependencies;

import profile.ProfileManager;

import ru.ixrevia.common.model.LanlavikFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.UserProfile;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.flavorconfig.FlavorConfig;
import ru.ixrevia.ecgdongle.model.ResearchDataTask;
import ru.ixrevia.ecgdongle.model.research.ResearchEcgDongle;
import ru.ixrevia.ecgdongle.view.LinkTextUtils;

public class EcgDongleCard implements ResearchDataTask.ResultCallback {

    /**
     * Set only in bind. showResults reads it without a null check; when reached through the
     * observer registered in bind, it is already set.
     */
    private ResearchResultsViewModel viewModel;

    private LifecycleOwner lifecycleOwner;

    private final SmoothResizeCardBinding binding;

    public EcgDongleCard(ViewGroup container) {
        // создаём разметку карточки и сохраняем привязку
        this.binding = SmoothResizeCardBinding.inflate(LayoutInflater.from(container.getContext()), container, true);

        // кнопку смены размеров показываем/прячем сразу
        binding.resizeText.setVisibility(AppDependencies.instance.isLoggingEnabled()
                ? View.VISIBLE : View.GONE);

        // текст с описанием пока прячем
        binding.firstText.setVisibility(View.GONE);

        // запускаем фоновую задачу, результат придёт в onResult
        UserProfile profile = ProfileManager.getInstance(container.getContext()).loadProfile();
        // The task is started before bind, so onResult can arrive before any view model exists;
        // onResult touches only the binding.
        ResearchDataTask task = new ResearchDataTask(container.getContext(), profile, 3, 250, true, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // добавляем ссылки в текст
        String html = container.getResources().getString(R.string.card_smooth_resize);
        SpannableStringBuilder builder = new SpannableStringBuilder(html);
        LinkTextUtils.applyLink(builder, "https://vendor.example/about/?utm_source=app&utm_medium=link&utm_campaign=about");
        // When the device language is not Russian, the underscored fragment and trailing
        // whitespace are stripped. In Russian a second link is added instead.
        if (!"ru".equalsIgnoreCase(container.getContext().getResources().getConfiguration().locale.getLanguage())) {
            // Убираем из текста первый фрагмент, заключённый в подчёркивания
            Pattern pattern = Pattern.compile("(_([^_]+)_)");
            // Example: "See _note_ here" becomes "See  here", with the underscores removed too;
            // only the first match is affected.
            Matcher matcher = pattern.matcher(builder);
            if (matcher.find() && matcher.groupCount() >= 2) {
                builder.replace(matcher.start(1), matcher.end(1), "");
            }

            // удаляем завершающие пробелы и переводы строк
            while (builder.charAt(builder.length() - 1) == ' ' || builder.charAt(builder.length() - 1) == '\n') {
                builder.replace(builder.length() - 1, builder.length(), "");
            }
        } else {
            LinkTextUtils.applyLink(builder, "https://vendor.example/service/tmp/uploads/g31/App_instruction.pdf");
        }
        // устанавливаем текст со ссылками
        binding.resizeText.setText(builder);
        // Without LinkMovementMethod the link spans are drawn but taps on them do nothing.
        binding.resizeText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void onLanlavikLoaded(ZipRecording recording) {
        showResults(recording);
    }

    /**
     * Runs on a pool thread via processFile. If building the ZipRecording throws, the error is
     * logged, the thread waits 500 ms while holding this object's monitor, and nothing is posted,
     * so the card keeps its current content.
     */
    private void loadLanlavik(LanlavikFile r) {
        ZipRecording holder = null;
        try {
            holder = new ZipRecording(r);

        } catch (Exception e) {
            Log.e("EcgDongle", "doInBackground: ", e);
            try {
                synchronized (this) {
                    wait(500);
                }
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
        }

        if (holder != null) {
            ZipRecording loaded = holder;
            // Views may only be changed on the main thread, hence the post to the main looper;
            // loaded is an effectively final copy that the lambda can capture.
            new Handler(Looper.getMainLooper()).post(() -> {
                onLanlavikLoaded(loaded);
            });
        }
    }

    private void onResearchLoaded(ResearchEcgDongle research) {
        // Null research or an empty file list is ignored. Only the first file is parsed, and the
        // cast fails with ClassCastException if it is not a LanlavikFile.
        if (research == null || research.getFiles().size() == 0) {
            return;
        }

        processFile((LanlavikFile) research.getFiles().get(0));
    }

    private void updateStatus(ResearchResultsViewModel.SendState state) {
        // The resize text is shown for None, Failed and Sending, and hidden for any other state.
        boolean visible = state == ResearchResultsViewModel.SendState.None
                || state == ResearchResultsViewModel.SendState.Failed
                || state == ResearchResultsViewModel.SendState.Sending;

        binding.resizeText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showResults(ZipRecording holder) {
        Research research = viewModel.getResearch();
        // Returns without touching any view when the recording has no record or the view model
        // holds no research.
        if (holder.getRecord() == null || research == null) {
            return;
        }
        Resources resources = binding.getRoot().getResources();
        Locale locale = resources.getConfiguration().locale;
        RecordingSession config = research.getResearchConfig();
        // A flagged config relabels the card and, if a description exists, reveals firstText
        // (hidden by the constructor) as a clickable link.
        if (config != null && config.isFlagged()) {
            binding.sixthText.setText(R.string.For_research);
            FlavorConfig flavorConfig = AppDependencies.instance;
            if (flavorConfig.getDescription() != null) {
                SpannableStringBuilder desc = LinkTextUtils.makeLinkText(binding.getRoot().getContext(),
                        R.string.instruction_link, flavorConfig.getDescription());
                binding.firstText.setText(desc);
                binding.firstText.setVisibility(View.VISIBLE);
                binding.firstText.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        binding.secondText.setText(resources.getString(R.string.Duration_p1, research.getDurationText(resources)));
        FeatureSummary[] summaries = holder.getSummaries();
        if (summaries != null) {
            // A null array skips the value. Any length other than one throws, so 0 or 2 summaries
            // fail. The average is printed with no decimals in the device locale, so 72.6 becomes
            // "73".
            if (summaries.length != 1) {
                throw new IllegalStateException("should be only one HRV stat");
            }
            final FeatureSummary summary = summaries[0];
            binding.fourthText.setText(String.format(locale, "%.0f", summary.average));
        }

        if (AppDependencies.instance.isSwipeEnabled()) {
            // The estimate is truncated before the comparison, so 119.9 becomes 119 and the layout
            // stays hidden. Either hiding branch can also hide a layout that onResult made
            // visible.
            if ((int) holder.getRecord().estimate >= 120) {
                binding.layout.setVisibility(View.VISIBLE);
                binding.constraintLayout.setBackgroundColor(0xFFFFB240);
                binding.secondResizeText.setTextAnimated(R.string.button_contour_text_red);
            } else {
                binding.layout.setVisibility(View.GONE);
            }
        } else {
            binding.layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResult(boolean result, boolean isSometimesPass) {
        if (result) {
            binding.layout.setVisibility(View.VISIBLE);

            // выбираем текст подсказки
            if (isSometimesPass) {
                binding.secondResizeText.setText(R.string.button_contour_text_red);
            } else {
                binding.secondResizeText.setText(R.string.button_contour_text);
            }
        }
    }

    void processFile(LanlavikFile r) {
        Runnable parseWork = () -> loadLanlavik(r);
        // Uses the shared AsyncTask pool so parsing stays off the main thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(parseWork);
    }

    /**
     * Research data is only processed after this call. Both observers are tied to lifecycleOwner,
     * so their callbacks follow its lifecycle.
     */
    public void bind(ResearchResultsViewModel resultsViewModel, LifecycleOwner lifecycleOwner) {
        this.viewModel = resultsViewModel;
        this.lifecycleOwner = lifecycleOwner;

        // подпишемся на передачу данных исследования
        viewModel.getResearchData().observe(lifecycleOwner, d -> {
            this.onResearchLoaded(d);
        });

        // теперь на изменения статуса
        viewModel.getSendState().observe(lifecycleOwner, st -> {
            updateStatus(st);
        });
    }
}
