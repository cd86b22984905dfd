/*
 * Turns device and host events into page navigation. The activity (stick) and the current
 * FragmentHost are held through weak references, so the navigator never keeps them alive.
 * showPage, and the charging branch of openWithConfig, do nothing until setStick has supplied an
 * activity that is still alive. buildStartPage chooses the first page from the research service
 * and the connected device. openWithConfig and resetUnlessResults choose between the research page
 * and the wait-for-stick page.
 */
package ru.ixrevia.ecgdongle.router;

import android.content.Context;

import java.lang.ref.WeakReference;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.flavorconfig.FlavorConfig;
import ru.ixrevia.ecgdongle.manager.BatteryChargingManager;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.service.DongleResearchService;
import ru.ixrevia.transport.device.IDevice;

import app.ui3.AppDependencies;

/**
 * Управляет переходами между страницами в зависимости от событий, связанных с устройством.
 */

public abstract class PageNavigator {

	protected final Context appContext;

	public PageNavigator(Context context) {
		// Keeping the application context means no activity is retained through this field.
		appContext = context.getApplicationContext();
	}

	WeakReference hostRef;
	WeakReference stickRef;

	public void openResearch(Research research, StartScanningConfig config) {
		Page page = Page.forResearch(research, config).withFlags(16);
		showPage(page);
	}

	public void openWithConfig(StartScanningConfig config, FragmentHost.FragmentKind hostKind) {
		// With a paired device and a charging battery, research is not opened: the wait-for-stick
		// page is shown and device event 5 is sent instead.
		if (config.device.isPaired() && BatteryChargingManager.getInstance().isCharging()) {
			MainActivityEcgStick stick = getStick();
			if (stick != null) {
				stick.navigateTo(Page.waitForUsbStick());
				stick.onDeviceEvent(5, null);
			}
		} else {
			Page page = new Page(config);
			// Coming from the results screen, the new research page asks for removal back to and
			// including the STICK_RESEARCH tag.
			if (hostKind == FragmentHost.FragmentKind.ResearchResultsFragment) {
				page.withRemoveToTag(Page.tagName(19)).withRemoveToTagInclusive(true);
			}
			showPage(page);
		}
	}

	public abstract void bindHost(FragmentHost host);

	public void onHostChanged(FragmentHost host) {
		// A null host counts as Unknown, so the reset still goes ahead unless a results host is
		// bound.
		FragmentHost.FragmentKind kind = (host == null) ? FragmentHost.FragmentKind.Unknown : host.getFragmentKind();
		resetUnlessResults(kind);
	}

	public void setHost(FragmentHost host) {
		hostRef = new WeakReference<>(host);
	}

	public void notifyDevice(int what, IDevice device) {
		MainActivityEcgStick stick = getStick();
		if (stick != null) stick.onDeviceEvent(what, device);
	}

	public Page buildStartPage() {
		Research research = DongleResearchService.getResearch();
		// A research that is no longer open and still has a scanning config resumes on its results
		// page (id 20).
		if (research != null && !research.isOpen()) {
			StartScanningConfig config = DongleResearchService.getScanningConfig();
			if (config != null) return Page.forResearch(research, config);
		}
		FlavorConfig flavorConfig = AppDependencies.instance;
		IDevice device = flavorConfig.getClient().findDevice(null, true);
		// The device must be found, open, connected and supported, and the build must not be
		// debug-only; otherwise the wait page is used.
		if (device != null && device.isOpen() && !flavorConfig.isDebugOnly() && device.isDeviceConnected(appContext) && device.isSupported(appContext)) {
			// A recording under way keeps the config it was started with.
			StartScanningConfig running = DongleResearchService.getScanningConfig();
			return new Page(running != null ? running : new StartScanningConfig(device, flavorConfig.getDefaultDuration()));
		}
		return Page.waitForUsbStick();
	}

	public void setStick(MainActivityEcgStick stick) {
		stickRef = new WeakReference<>(stick);
	}

	public void showPage(Page page) {
		MainActivityEcgStick stick = getStick();
		if (stick != null) stick.navigateTo(page);
	}

	FragmentHost getHost() {
		// Returns null both before setHost is called and after the host has been
		// garbage-collected.
		return hostRef == null ? null : (FragmentHost) hostRef.get();
	}

	MainActivityEcgStick getStick() {
		return stickRef == null ? null : (MainActivityEcgStick) stickRef.get();
	}

	protected void resetUnlessResults(FragmentHost.FragmentKind hostKind) {
		FragmentHost host = getHost();
		if (host != null) {
			FragmentHost.FragmentKind fragmentKind = host.getFragmentKind();
			// While a results host is bound, only a results-kind event resets; for example,
			// hostKind Unknown returns here without navigating.
			if (fragmentKind == FragmentHost.FragmentKind.ResearchResultsFragment && hostKind != FragmentHost.FragmentKind.ResearchResultsFragment) {
				return;
			}
		}
		showPage(Page.waitForUsbStick());
	}
}
