/*
 * Dialog that shows a device's identity, the build version, an optional client token and optional
 * scan frequencies, and copies values to the clipboard when they are tapped. show2 swaps out any
 * fragment tagged "dialog" and shows a new instance. newInstance rejects a null identity and
 * stores identity and calibration in the fragment arguments. onCreate reads them back before
 * onCreateView fills the InfoCardBinding views, using styledLabel for each label/value row. Which
 * rows appear depends on FlavorConfig.isAutoStart, BuildFlags.showProto and BuildFlags.showIoFreq.
 */
package app.onboarding;

import dongle.api.DeviceIdentity;
import dongle.api.Calibration;

import app.ui3.BuildFlags;

import app.binding.InfoCardBinding;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.flavorconfig.FlavorConfig;

import app.ui.dialog.BaseDialogFragment;

import ru.ixrevia.transport.services.ServiceLocator;

import app.ui3.AppDependencies;

import ru.ixrevia.ecgdongle.view.LinkTextUtils;

public class ResearchDialogs extends BaseDialogFragment implements View.OnClickListener {
  private InfoCardBinding binding;
  DeviceIdentity identity;
  Calibration calibration;
  
  public static ResearchDialogs show2(FragmentManager fm, DeviceIdentity id, Calibration calib) {
    FragmentTransaction ft = fm.beginTransaction();
    Fragment prev = fm.findFragmentByTag("dialog");
    if (prev != null) {
      ft.remove(prev);
    }
    ft.addToBackStack((String)null);
    try {
      ResearchDialogs dialog = ResearchDialogs.newInstance(id, calib);
      dialog.show(ft, "dialog");
      return dialog;
    }
    catch (Exception ex) {
      // Any exception returns null, including the IllegalArgumentException that newInstance throws
      // for a null identity.
      return null;
    }
  }
  
  public static ResearchDialogs newInstance(DeviceIdentity identity, Calibration calib) {
    // identity is dereferenced in onCreateView and onClick, so it is checked here. calibration may
    // be null, which hides the frequency row.
    if (identity == null) {
      throw new IllegalArgumentException("identity can't be null");
    }
    ResearchDialogs fragment = new ResearchDialogs();
    Bundle args = new Bundle();
    args.putSerializable("infoFragment.identity", identity);
    args.putSerializable("infoFragment.calib", calib);
    fragment.setArguments(args);
    return fragment;
  }
  

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Context context = inflater.getContext();
    Resources r = context.getResources();
    String title = context.getString(R.string.infoFrgTitle);
    FlavorConfig config = AppDependencies.instance;
    // Every _DEVICE_ placeholder in the title is replaced with the flavor's welcome text.
    title = title.replaceAll("_DEVICE_", config.getWelcomeText(context));
    
    getDialog().setTitle(title);
    
    this.binding = InfoCardBinding.inflate(inflater, container, false);
    
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // clientId is null when no client id was ever stored; this decides how the token row looks.
    String clientId = prefs.getString("ecg_pr_clientId", null);
    
    Resources rootRes = binding.getRoot().getResources();

    // The UUID value goes on its own line. The tag keeps the plain string, separate from the
    // styled text.
    binding.textK.setText(styledLabel(rootRes, R.string.info_label_uuid, identity.uuid.toString(), true));
    binding.textK.setTag(identity.uuid.toString());
    binding.textH.setText(styledLabel(rootRes, R.string.info_label_port, Integer.toString(identity.port), false));
    binding.textC.setText(styledLabel(rootRes, R.string.bus_label, Integer.toString(identity.bus), false));
    // Flags are shown in hexadecimal, e.g. 26 shows as "1a".
    binding.textE.setText(styledLabel(rootRes, R.string.info_label_flags, Integer.toHexString(identity.flags), false));
    binding.textA.setText(styledLabel(rootRes, R.string.infoFrgVersion, 
        String.format(Locale.US, "%s (%d)", "1.44-se", 98),
        false));
    binding.textI.setText("Protocol: " + identity.type.name());
    
    // The token row is hidden without auto-start. With auto-start and no stored id, it shows a
    // failure caption with no drawables and ignores clicks. Otherwise it shows the id, stores it
    // in the tag for copying, and listens for clicks.
    if (config.isAutoStart()) {
      if (clientId == null) {
        binding.textD.setText(r.getString(R.string.infoFrgTokenCaption) + " " + r.getString(R.string.infoFrgTokenFail));
        binding.textD.setCompoundDrawables(null, null, null, null);
        binding.textD.setClickable(false);
      } else {
        binding.textD.setTag(clientId);
        binding.textD.setText(styledLabel(rootRes, R.string.infoFrgTokenCaption, clientId, false));
        binding.textD.setOnClickListener(this);
      }
    } else {
      binding.textD.setVisibility(View.GONE);      
    }
    
    binding.textK.setOnClickListener(this);
    

    binding.actionButton.setOnClickListener(this);
    
    if (!BuildFlags.showProto) {
      binding.textI.setVisibility(View.GONE);
    }
    
    String infoText = rootRes.getString(R.string.infoFrgText);
    infoText = infoText.replaceAll("_DEVICE_", config.getWelcomeText(binding.getRoot().getContext()));
    binding.textB.setText(infoText);
    
    if (BuildFlags.showIoFreq && calibration != null) {
      StringBuilder f = new StringBuilder();
      f.append("Scan frequency:\n");
      // Example: frequency 250 and interleave 4 give "In: 1000 Hz" and "Out: 250 Hz".
      int rate = calibration.getFrequency() * calibration.getInterleave();
      f.append("In: ");
      f.append(rate);
      f.append(" Hz");
      if (calibration.isComplete()) {
        f.append(", Unsigned");
      }
      f.append("\n")
        .append("Out: ")
        .append(calibration.getFrequency())
        .append(" Hz");
      binding.textJ.setText(f);
      binding.textJ.setVisibility(View.VISIBLE);
    } else {
      binding.textJ.setVisibility(View.GONE);
    }
    
    // The link text comes from infoFrgLink and the fixed URL. LinkMovementMethod makes the link
    // respond to taps.
    CharSequence link = LinkTextUtils.makeLinkText(
        binding.getRoot().getContext(), 
        R.string.infoFrgLink, 
        "http://www.ecg-vendor.example");
    
    binding.textG.setText(link);
    binding.textG.setMovementMethod(LinkMovementMethod.getInstance());

    return binding.getRoot();
  }
  
  /**
   * Colors only the label, from 0 to its length, with custom_theme_color. SPAN_EXCLUSIVE_EXCLUSIVE
   * keeps text appended later uncolored. A newline or a space then separates the label from the
   * value, so label "L" with value "3" and nl false gives "L 3" with only "L" colored.
   */
  CharSequence styledLabel(Resources r, 
      @StringRes int labelRes, 
      String value, 
      boolean nl) 
  {
    SpannableStringBuilder b = new SpannableStringBuilder();
    b.append(r.getText(labelRes));
    b.setSpan(new ForegroundColorSpan(r.getColor(R.color.custom_theme_color)), 
        0,
        b.length(), 
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    if (nl) {
      b.append("\n");
    } else {
      b.append(" ");
    }
    b.append(value);
    return b;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Arguments survive fragment recreation, so these fields are restored here before onCreateView
    // reads them.
    if (getArguments() != null) {
      identity = (DeviceIdentity)getArguments().getSerializable("infoFragment.identity");
      calibration = (Calibration)getArguments().getSerializable("infoFragment.calib");
    }
  }
  
  @Override
  public void onClick(View v) {
    Context context = v.getContext();
    // Each case either closes the dialog or copies one value and shows a toast; ids without a case
    // do nothing.
    switch (v.getId()) {
    case R.id.pay_research_upload_data:
      dismiss();
      break;
    case R.id.gyro_y: {
      InfoCardBinding b = binding;
      // The token is read from textD's tag, which is set only when a client id was stored; without
      // it, the click does nothing.
      String token = b == null ? null : (String)b.textD.getTag();
      if (token == null) {
        break;
      }
      ClipboardManager clipboard = (ClipboardManager) context
          .getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = ClipData.newPlainText(token, token);
      clipboard.setPrimaryClip(clip);
      android.widget.Toast.makeText(context,
          R.string.infoFrgTokenCopied, Toast.LENGTH_SHORT).show();
      break;
    }
    case R.id.third_sensor_title:
      ClipboardManager clipboard = (ClipboardManager) context
          .getSystemService(Context.CLIPBOARD_SERVICE);
      // Copies the same UUID string that textK keeps in its tag, with the string also used as the
      // clip label.
      String uuidString = identity.uuid.toString();
      ClipData clip = ClipData.newPlainText(uuidString, uuidString);
      clipboard.setPrimaryClip(clip);
      android.widget.Toast.makeText(context,
          R.string.infoFrgUuidCopied, Toast.LENGTH_SHORT).show();
      break;
    case R.id.button_copy_token_id:
      // The active token comes from the token manager and is used as both the clip label and the
      // copied text.
      String tokenId = ServiceLocator.instance.getTokenManager().getActiveToken();
      String tag = tokenId;
      ClipboardManager clipboard2 = (ClipboardManager) context
          .getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip2 = ClipData.newPlainText(tag, tokenId);
      clipboard2.setPrimaryClip(clip2);
      android.widget.Toast.makeText(context, "GCM token id is copied to clipboard",
          Toast.LENGTH_SHORT).show();
      break;
    }
  }
}
