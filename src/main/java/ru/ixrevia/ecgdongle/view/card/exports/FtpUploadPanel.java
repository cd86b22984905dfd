/*
 * Drives the FTP upload controls of the export card: a checkbox turns uploading on or off, and a
 * label shows the configured URL and opens the settings dialog when tapped. The config is loaded
 * from storage at construction and replaced when the dialog's result comes back as a routed
 * message, which handleMessage turns into showConfig. getConfig yields the config only while the
 * checkbox is checked. The checkbox value is kept in default shared preferences through
 * savePreference, while the config is kept in a Bundle under the route tag.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import app.logging.Logger;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.dialog.FtpConfigDialogFragment;
import ru.ixrevia.ecgdongle.messagerouter.CallbackRoute;
import ru.ixrevia.ecgdongle.messagerouter.Route;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessage;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessageIntentShooter;
import ru.ixrevia.ecgdongle.transport.ftp.FtpConfig;
import ru.ixrevia.ecgdongle.view.FragmentManagerProvider;

public class FtpUploadPanel implements CheckBox.OnCheckedChangeListener, View.OnClickListener, Route
{
	private final CheckBox uploadCheckBox;
	private final ViewGroup container;
	private final TextView configLabel;
	private final FragmentManagerProvider host;
	private final CallbackRoute router;
	private FtpConfig config;

	public FtpUploadPanel(ViewGroup container, List<String> _routes, FragmentManagerProvider host)
	{
		this.container = container;
		// Messages delivered to this route end up in handleMessage.
		router = new CallbackRoute(_routes, getRouteTag(), this::handleMessage);

		uploadCheckBox = container.findViewById(R.id.card_export_ftp_upload_toggle);
		configLabel = container.findViewById(R.id.card_export_ftp_config_label);
		this.host = host;

		// The listener is attached before the stored toggle is applied below, so if setChecked
		// changes the checked state, onCheckedChanged runs: it styles the label and opens the
		// dialog when no config was loaded.
		uploadCheckBox.setOnCheckedChangeListener(this);
		config = FtpConfig.load(container.getContext());
		configLabel.setOnClickListener(this);

		boolean toggleValue = PreferenceManager.getDefaultSharedPreferences(container.getContext()).getBoolean("ftp.doUpload", false);
		uploadCheckBox.setChecked(toggleValue);
	}

	private void handleMessage(final RoutableMessage message)
	{
		// Payloads of any other type are ignored.
		if (message.getPayload() instanceof FtpConfig)
			showConfig((FtpConfig) message.getPayload());
	}

	private void showConfig(FtpConfig newConfig)
	{
		config = newConfig;
		SpannableStringBuilder style = new SpannableStringBuilder();

		// The colour is read at call time, so the label must be re-rendered whenever the checkbox
		// changes: blue while uploading is on, grey while it is off.
		int interactiveColor = uploadCheckBox.isChecked() ? Color.BLUE : Color.GRAY;
		ForegroundColorSpan span = new ForegroundColorSpan(interactiveColor);
		UnderlineSpan underlineSpan = new UnderlineSpan();

		// A null config shows a placeholder instead of a URL.
		if (config == null)
			style.append("ftp://...");
		else
			style.append(config.toUrl(false));

		// Both spans cover the whole text, from 0 to its length.
		style.setSpan(span, 0, style.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		style.setSpan(underlineSpan, 0, style.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		configLabel.setText(style);
	}

	private void openConfigDialog()
	{
		// The shooter targets the main activity with this panel's route path, so the dialog's
		// result is routed back here to handleMessage.
		RoutableMessageIntentShooter<?> shooter = new RoutableMessageIntentShooter<>(
				MainActivityEcgStick.class, router.getPath());
		FtpConfigDialogFragment.newInstance(host.getFragmentManager(),
				config, shooter);
	}

	public FtpConfig getConfig()
	{
		// Returns null while the checkbox is unchecked, even if a config exists.
		return uploadCheckBox.isChecked() ? config : null;
	}


	public void restoreState(Bundle savedState)
	{
		// Only a Bundle holding this panel's key is read; any failure while reading or casting it
		// is logged, and the current config is kept.
		if (savedState.containsKey(getRouteTag()))
		{
			try
			{
				showConfig((FtpConfig) savedState.getParcelable(getRouteTag()));
			}
			catch (Exception e)
			{
				Logger.logException(e);
			}
		}
	}

	public void saveState(Bundle destination)
	{
		// A null config is not written, so a later restore keeps whatever config was loaded from
		// storage.
		if (config != null)
			destination.putParcelable(getRouteTag(), config);
	}

	public void savePreference()
	{
		PreferenceManager.getDefaultSharedPreferences(container.getContext())
				.edit()
				.putBoolean("ftp.doUpload", uploadCheckBox.isChecked())
				.apply();
	}

	@Override
	public String getRouteTag()
	{
		// This tag is also the Bundle key used by saveState and restoreState.
		return "FUSVH";
	}

	public void setVisibility(int visibility)
	{
		container.setVisibility(visibility);
	}

	public void reloadConfig()
	{
		// Re-reads the stored config, replacing whatever config is currently shown.
		FtpConfig ftpConfig = FtpConfig.load(container.getContext());
		showConfig(ftpConfig);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Re-rendering updates the label colour; turning uploading on without a config prompts for
		// one.
		showConfig(config);
		if (isChecked && config == null)
			openConfigDialog();
		
	}

	@Override
	public void onClick(View v)
	{
		if (!uploadCheckBox.isChecked())
		{
			// The listener is detached while the checkbox is forced on, so onCheckedChanged does
			// not run and possibly open the dialog a second time alongside the call below.
			uploadCheckBox.setOnCheckedChangeListener(null);
			uploadCheckBox.setChecked(true);
			uploadCheckBox.setOnCheckedChangeListener(FtpUploadPanel.this);
		}

		openConfigDialog();
	}

	@Override
	public void route(RoutableMessage message)
	{
		handleMessage(message);
	}
}
