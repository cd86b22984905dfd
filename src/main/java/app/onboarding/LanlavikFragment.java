/*
 * Card fragment where the user picks a recording duration and an electrode position, adjusts
 * display settings in a popup, and starts a recording on the dongle or on a demo device. A start
 * click passes through checkDeviceReady (DeviceGuard), askToStartDevice (notification permission)
 * and onStartConfirmed (device permission) to startLanlavik. startLanlavik saves the settings and
 * navigates to a page built from a SerdechkoStartConfig. Spinner positions persist in default
 * SharedPreferences under ssf.duration and ssf.config. Display settings live in settingsStorage,
 * which the popup's LanlavikSettingsPanel updates through this fragment's listener callbacks. The
 * host must implement RouterMarker and be a MainActivityEcgStick.
 */
package app.onboarding;

import app.device.source.DeviceListener;

import app.binding.SpinnerCardBinding;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.core.DeviceGuard;

import java.util.Locale;

import ru.ixrevia.common.lanlavik.SimpleLanlavikSettingsStorage;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.manager.BatteryChargingManager;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.router.RouterMarker;
import ru.ixrevia.ecgdongle.view.DismissDelayPopupWindow;
import ru.ixrevia.ecgdongle.view.LazyContainerScrollView;
import ru.ixrevia.ecgdongle.model.LanlavikSettingsManager;
import ru.ixrevia.common.lanlavik.LanlavikSettingsListener;
import ru.ixrevia.serdechkotransport.SerdechkoStartConfig;
import ru.ixrevia.serdechkotransport.ElectrodePosition;
import ru.ixrevia.transport.demo.FakeDevice;
import ru.ixrevia.transport.demo.IFakeDevice;
import ru.ixrevia.transport.device.IDevice;

import app.ui.settings.LanlavikSettingsPanel;

import app.ui3.AppDependencies;

public class LanlavikFragment
  extends Fragment
  implements DeviceListener, View.OnClickListener, LanlavikSettingsListener, CardCallback
{
  /**
   * Holds the updated device after onDeviceUpdated and null after onDeviceAvailable; the start
   * path uses its own argument instead.
   */
  IDevice device;
  private RouterMarker listener;
  private SpinnerCardBinding binding;
  LanlavikSettingsPanel lanlavikController;
  /**
   * Created once per fragment instance in onCreateView and kept when the view is recreated; shared
   * with the settings panel.
   */
  SimpleLanlavikSettingsStorage settingsStorage;
  LazyContainerScrollView scrollView;
  /**
   * Popup whose content is scrollView; it is shown from the write_command click.
   */
  DismissDelayPopupWindow configPopup;
  // Recording durations in seconds, indexed by the duration spinner position
  private static final int[] durations = {30, 60, 180, 300, 600, 0};
  boolean connected = false;
  
  @Override
  public void setScrollingLanlavik(boolean flag)
  {
    settingsStorage.setScrollingLanlavik(flag);
  }
  
  @Override
  public void setShowLabels(boolean flag)
  {
    settingsStorage.setShowLabels(flag);
  }
  
  /**
   * Requires binding, so it must only be called after onCreateView. textC is shown while connected
   * and removed from layout otherwise.
   */
  public void setDeviceConnected(boolean flag, IDevice device)
  {
    connected = flag;
    this.device = (flag ? device : null);
    binding.textC.setVisibility(flag ? View.VISIBLE : View.GONE);
  }
  
  private void onStartConfirmed(IDevice device, Boolean confirmed)
  {
    // The device's own permission comes last (the audio dongle records audio); the demo device has
    // it at once.
    device.requestPermission(requireActivity(), this::startLanlavik);
  }
  
  @Override
  public void onDeviceUpdated(IDevice device, boolean immediate)
  {
    setDeviceConnected(true, device);
  }
  
  @Override
  public void onDeviceAvailable(IDevice device, boolean immediate)
  {
    setDeviceConnected(false, device);
  }
  
  @Override
  public Page getPage()
  {
    return new Page(18).withFlagT();
  }
  
  @Override
  public void onPageChanged(Page newPage) {}
  
  /**
   * The activity cast throws ClassCastException unless the host is a MainActivityEcgStick.
   */
  private void askToStartDevice(IDevice device)
  {
    ((MainActivityEcgStick) requireActivity()).getBackgroundExecutor().requestNotificationPermission(confirmed -> {
      LanlavikFragment.this.onStartConfirmed(device, confirmed);
    });
  }
  
  private void startLanlavik(IDevice device)
  {
    // Settings are saved first, so the current choices are restored the next time the card is
    // built.
    saveSettings();
    // Without a user override, labels default to on for a demo device and off for a real one.
    if (settingsStorage.getShowLabelsOverride() == null) {
      settingsStorage.setShowLabels(device instanceof IFakeDevice);
    }
    int selectedItemPosition = binding.secondSpinner.getSelectedItemPosition();
    int selectedItemPosition2 = binding.spinner.getSelectedItemPosition();
    // Example: secondSpinner at position 1 and spinner at 0 give durations[1] * 1000 = 60000 ms
    // and the first ElectrodePosition constant. Both positions must index into durations and
    // ElectrodePosition.values().
    SerdechkoStartConfig config = (
            new SerdechkoStartConfig(durations[selectedItemPosition] 
            * 1000,  ElectrodePosition.values()[selectedItemPosition2], 
            device, binding.checkBox.isChecked(), settingsStorage)
    );
    Page p = new Page(config);
    AppDependencies.instance.getNavigator().showPage(p);
  }
  
  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    // Attaching to a context that is not a RouterMarker fails at once with a RuntimeException.
    if (!(context instanceof RouterMarker)) {
      throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }
    listener = (RouterMarker) context;
  }
  
  /**
   * Returns the resource id the theme attribute resolves to. An id of 0 returns 0 without a
   * lookup, and the caller treats 0 as no resource.
   */
  private static int resolveThemeResource(Context context, int id)
  {
    if (id == 0) {
      return 0;
    }
    TypedValue outValue = new TypedValue();
    context.getTheme().resolveAttribute(id, outValue, true);
    return outValue.resourceId;
  }
  
  private static Context themedContext(Context context, int resId)
  {
    // The context is wrapped in the style only for a nonzero resId.
    return resId != 0 ? new ContextThemeWrapper(context, resId) : context;
  }
  

  public static LanlavikFragment newInstance()
  {
    return new LanlavikFragment();
  }
  
  @Override
  public void onDetach()
  {
    super.onDetach();
    listener = null;
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
  }
  
  @Override
  public void onClick(View v)
  {
    // write_command opens the settings popup, write_eprom starts with the client's dongle, and
    // write_file starts with a FakeDevice. Other ids do nothing.
    switch (v.getId())
    {
      case R.id.write_command:
      {
        // The panel is bound to scrollView only when inflateLayout reports true.
        if (scrollView.inflateLayout()) {
          lanlavikController.bindView(scrollView);
        }
        scrollView.setVisibility(View.VISIBLE);
        // Measuring with 0, 0 (an unspecified spec) yields the natural height. The negative y
        // offset then lifts the popup by that height relative to the anchor. The overload that
        // takes a gravity argument exists from API 19.
        scrollView.measure(0, 0);
        int height = scrollView.getMeasuredHeight();
        if (Build.VERSION.SDK_INT >= 19) {
          configPopup.showAsDropDown(v, 0, -height, 8388659);
        } else {
          configPopup.showAsDropDown(v, 0, -height);
        }
        break;
      }
      case R.id.write_eprom:
      {
        IDevice dongleClient = AppDependencies.instance.getClient().findDevice(null, true);
        // A dongle that is paired and charging opens its device page instead of starting a
        // recording. No dongle found (null) goes on to DeviceGuard, which reports it.
        if (dongleClient != null && dongleClient.isPaired()
            && BatteryChargingManager.getInstance().isCharging())
        {
          AppDependencies.instance.getNavigator().notifyDevice(5, dongleClient);
          break;
        }
        checkDeviceReady(dongleClient);
        break;
      }
      case R.id.write_file:
        // The demo device skips the charging check and goes straight to DeviceGuard.
        checkDeviceReady(new FakeDevice(1));
        break;
    }
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    binding = SpinnerCardBinding.inflate(inflater, container, false);
    View root = binding.getRoot();
    
    binding.buttonB.setOnClickListener(this);
    binding.buttonA.setOnClickListener(this);
    binding.buttonC.setOnClickListener(this);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(root.getContext());
    // Saved spinner positions are restored, defaulting to 0. Passing false selects without
    // animation.
    int i = prefs.getInt("ssf.duration", 0);
    binding.secondSpinner.setSelection(i, false);
    i = prefs.getInt("ssf.config", 0);
    binding.spinner.setSelection(i, false);
    if (settingsStorage == null) {
      settingsStorage = new SimpleLanlavikSettingsStorage(prefs);
    }
    lanlavikController = new LanlavikSettingsPanel(new LanlavikSettingsManager(root.getContext()));
    scrollView = new LazyContainerScrollView(root.getContext());
    scrollView.setLayoutId(R.layout.card_settings);
    scrollView.setMinimumHeight(500);
    configPopup = new DismissDelayPopupWindow(requireActivity());
    configPopup.setContentView(scrollView);
    lanlavikController.setLanlavikSettings(settingsStorage);
    lanlavikController.setListener(this);
    // Needs binding and settingsStorage, which are both set above.
    updateSummaryText();
    
    // The theme's background attribute is resolved in AppTheme; when it resolves to a resource,
    // textE uses it as its background.
    int backRes = resolveThemeResource(themedContext(root.getContext(), R.style.AppTheme), android.R.attr.background);
    if (backRes != 0) {
      binding.textE.setBackgroundResource(backRes);
    }
    binding.textE.setOnClickListener(this);
    // The checkbox is hidden, but its checked state is still passed into SerdechkoStartConfig.
    binding.checkBox.setVisibility(View.GONE);
    String b = String.format(Locale.ROOT, "%s (%d)", "1.44-se", 98); 
    binding.textA.setText(b);
    return root;
  }
  
  @Override
  public void setSpeed(int speed)
  {
    settingsStorage.setSpeed(speed);
    updateSummaryText();
  }
  
  @Override
  public void setVoltageScale(float scale)
  {
    settingsStorage.setVoltageScale(scale);
    updateSummaryText();
  }
  
  private void updateSummaryText()
  {
    // Shows the speed and the reciprocal of the voltage scale, e.g. a scale of 0.5 shows 2.0
    // through format_volt_short. A scale of 0 gives Infinity from the float division.
    Resources res = binding.getRoot().getResources();
    String speed = res.getString(R.string.format_speed_short, settingsStorage.getSpeed());
    String volt = res.getString(R.string.format_volt_short, 1.0F / settingsStorage.getVoltageScale());
    String line = speed + ", " + volt;
    binding.textE.setText(line);
  }
  
  private void checkDeviceReady(final IDevice device)
  {
    // DeviceGuard receives the device, which may be null for write_eprom, along with the
    // continuation that asks for permissions.
    DeviceGuard.ensureDeviceReady(requireActivity(), device, () -> {
      LanlavikFragment.this.askToStartDevice(device);
    });
  }
  
  private void saveSettings()
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(binding.getRoot().getContext());
    
    // The display settings and both spinner positions go through one editor. apply writes to disk
    // asynchronously.
    SharedPreferences.Editor editor = prefs.edit();
    settingsStorage.writeSettings(editor);
    editor.putInt("ssf.duration", binding.secondSpinner.getSelectedItemPosition())
      .putInt("ssf.config", binding.spinner.getSelectedItemPosition())
      .apply();
  }
}
