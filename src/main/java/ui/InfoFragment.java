/*
 * Builds the about card from InfoCardBinding on each onCreateView. The title and main text get the
 * device name, the version comes from the package manager, and the client id comes from default
 * shared preferences. It takes part in page routing through CardCallback, reporting Page.info()
 * and ignoring page changes. Nothing is kept in fields, so each new view reads the current values
 * again.
 */
package ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import app.binding.InfoCardBinding;
import app.onboarding.CardCallback;
import app.ui3.AppDependencies;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.view.LinkTextUtils;

/**
 * The INFO page (25): about the app, its version, the vendor's link and the client id given by the
 * server. Its button goes back.
 */
public class InfoFragment extends Fragment implements CardCallback {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        InfoCardBinding binding = InfoCardBinding.inflate(inflater, container, false);
        Context context = binding.getRoot().getContext();
        // One device name fills the _DEVICE_ placeholder in both the title and the main text.
        String deviceName = AppDependencies.instance.getWelcomeText(context);

        binding.textF.setText(context.getString(R.string.infoFrgTitle).replace("_DEVICE_", deviceName));
        binding.textA.setText(context.getString(R.string.infoFrgVersion) + " " + versionText(context));
        binding.textB.setText(context.getString(R.string.infoFrgText).replace("_DEVICE_", deviceName));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read under ecg_pr_clientId; when it is missing, the failure text follows the caption
        // instead.
        String clientId = prefs.getString("ecg_pr_clientId", null);
        binding.textD.setText(context.getString(R.string.infoFrgTokenCaption) + " "
                + (clientId != null ? clientId : context.getString(R.string.infoFrgTokenFail)));

        // LinkTextUtils builds the link text, and LinkMovementMethod is what makes it respond to
        // taps.
        binding.textG.setText(LinkTextUtils.makeLinkText(context, R.string.infoFrgLink, "http://www.ecg-vendor.example"));
        binding.textG.setMovementMethod(LinkMovementMethod.getInstance());

        // The device rows of the card belong to the device-info dialog.
        binding.textC.setVisibility(View.GONE);
        binding.textE.setVisibility(View.GONE);
        binding.textH.setVisibility(View.GONE);
        binding.textI.setVisibility(View.GONE);
        binding.textJ.setVisibility(View.GONE);
        binding.textK.setVisibility(View.GONE);

        // The action button acts like the system back press.
        binding.actionButton.setOnClickListener(v -> requireActivity().onBackPressed());
        return binding.getRoot();
    }

    private static String versionText(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Gives the version name followed by the version code in parentheses; Locale.US keeps
            // the code in Western digits.
            return String.format(Locale.US, "%s (%d)", info.versionName, info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version line keeps only its caption.
            return "";
        }
    }

    @Override
    public Page getPage() {
        return Page.info();
    }

    /**
     * A change of page needs no update here.
     */
    @Override
    public void onPageChanged(Page newPage) {
    }
}
