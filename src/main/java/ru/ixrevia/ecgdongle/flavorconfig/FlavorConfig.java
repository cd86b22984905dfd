/*
 * Base build configuration for subclasses to override: it holds the device services, feature
 * switches and resource ids with default values, and a lazily built router and navigator. Device
 * calls (client source, settings, default and per-device descriptors, listener setup) go through
 * the DeviceLoaderGroup chosen in the constructor. The router and navigator are made on first
 * request by the subclass's createRouter and createNavigator and then reused. Subclasses also
 * supply setup, version, connection and screen-building rules.
 */
package ru.ixrevia.ecgdongle.flavorconfig;

import dongle.api.Descriptor;
import dongle.api.NameProvider;

import dongle.api.RetryMode;

import app.device.source.CompositeDeviceSource;
import app.device.source.SourceFactory;

import device.DeviceInfo;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import app.ecg.JsonCodec;
import loaders.DeviceLoaderGroup;
import ecg.dongle.message.EcgMessage;
import heartrate.Bounds;
import onboarding.OnboardingSlide;
import app.research.cards.ResearchCardManager;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.TheApplicationEcgDongle;
import ru.ixrevia.ecgdongle.router.PageNavigator;
import ru.ixrevia.ecgdongle.router.PageRouter;
import ru.ixrevia.ecgdongle.view.FragmentManagerProvider;
import ru.ixrevia.transport.device.IDevice;

public abstract class FlavorConfig {
    /**
     * Written by getRouter; volatile so the unlocked read in the double-checked pattern sees a
     * fully built router, and the same holds for currentNavigator.
     */
    protected volatile PageRouter router;
    private volatile PageNavigator currentNavigator;
    /**
     * Set once in the constructor; every device-related getter delegates to it.
     */
    protected final DeviceLoaderGroup services;
    
    /**
     * Shared default for getCallbacks; both hooks do nothing.
     */
    private static final ActivityCallbacks noOpCallbacks=new ActivityCallbacks() {
        @Override
        public void onEnter(Activity activity) {
        }

        @Override
        public void onExit(Activity activity) {
        }
    };

    /**
     * Zero factories also take the wrapping branch, building a group from an empty array; the
     * length check runs first, so factories[0] is never read in that case.
     */
    public FlavorConfig(SourceFactory... factories) {
        // a single composite factory is used as is, anything else gets wrapped
        if (factories.length==1 && factories[0] instanceof DeviceLoaderGroup) {
            services=(DeviceLoaderGroup)factories[0];
        }
        else
            services=new DeviceLoaderGroup(factories);
    }

    public String nameOf(Descriptor deviceInfo) {
        return deviceInfo.getName();
    }
    public void onReset() {
    }

    /**
     * Only null is judged non-compatible; the base never returns Unknown, so finer checks belong
     * in overrides.
     */
    public CompatibilityStatus checkCompatibility(IDevice device) {
        return device==null ? CompatibilityStatus.NonCompatible : CompatibilityStatus.Compatible;
    }

    public ActivityCallbacks getCallbacks() {
        return noOpCallbacks;
    }

    public boolean isVisibleFor(EcgMessage message) {
        return true;
    }

    public boolean isAutoStart() {
        return true;
    }

    public boolean isCancelable() {
        return true;
    }

    public boolean isSkippable() {
        return true;
    }

    public boolean isRetryable() {
        return true;
    }

    public boolean isLoggingEnabled() {
        return true;
    }

    public boolean isSwipeEnabled() {
        return true;
    }

    public boolean isDebugOnly() {
        return false;
    }

    public JsonCodec getDataStore() {
        return services.getSettings();
    }

    /**
     * Always resolves the source with the application context, whereas registerListener uses the
     * caller's context.
     */
    public final CompositeDeviceSource getClient() {
        return services.getSource(TheApplicationEcgDongle.getAppContext());
    }


    /**
     * Applies the retry mode to the source obtained for the given context.
     */
    public void registerListener(Context context, RetryMode mode) {
        services.getSource(context).configure(mode);
    }

    public boolean isAnonymousAllowed() {
        return true;
    }

    public boolean isPremium() {
        return false;
    }

    /**
     * Whether the patient profile has the bio-type field (spinner btp, code btc).
     */
    public boolean hasBioType() {
        return false;
    }

    /**
     * Whether the live signal views show the secondary value with its level icon.
     */
    public boolean isSecondaryValueEnabled() {
        return true;
    }

    /**
     * Whether the recording page shows its hint tooltips.
     */
    public boolean isTooltipEnabled() {
        return true;
    }

    /**
     * Whether the recording page shows the device state text.
     */
    public boolean isStatusTextShown() {
        return false;
    }

    /**
     * First interval of the recording timer animation, in ms.
     */
    public int getDurationAnimationInterval() {
        return 30_000;
    }

    /**
     * Whether results can be sent to the CardioCloud service (send card, "my doctor" reports). This
     * build has the service (its welcome text, offer and cloud-research cards).
     */
    public boolean isCardioCloudEnabled() {
        return true;
    }

    /**
     * Whether a copy of a sent research can go to the medical archive.
     */
    public boolean isMedArchiveEnabled() {
        return false;
    }

    public boolean isOfflineCapable() {
        return true;
    }

    public DeviceInfo getDefaultDeviceInfo() {
        return services.getDescriptor();
    }

    public String getLocalStore() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public String getOfferUrl(Context context) {
        return "https://cloud.example/service/files/offer.html";
    }

    public String getHint(NameProvider nameProvider) {
        return null;
    }

    /**
     * Also used by createMenuItems, so an override here changes the onboarding slide texts too.
     */
    public String getWelcomeText(Context context) {
        return context.getString(R.string.cardiocloud_welcomeText);
    }

    public long getDefaultDuration() {
        return 0;
    }

    public Bounds createSettings() {
        return new Bounds();
    }

    public int getLayoutResId() {
        return R.layout.card_cardio_cloud_research;
    }

    /**
     * Each notice string has every _DEVICE_ replaced by the welcome text before the five slides
     * are built; the array needs at least six entries or an index read throws. Only slide 2 gets
     * true as its last argument.
     */
    public OnboardingSlide[] createMenuItems(Context context) {
        String welcomeText=getWelcomeText(context);
        String[] nmb=context.getResources().getStringArray(R.array.onboarding_notices);
        for (int i=0; i<nmb.length; i++)
            nmb[i]=nmb[i].replaceAll("_DEVICE_", welcomeText);
        return new OnboardingSlide[]{
                new OnboardingSlide(1, nmb[0], R.drawable.notice_connectbutton, false),
                new OnboardingSlide(2, nmb[1], R.drawable.notice_switchbutton, true),
                new OnboardingSlide(3, nmb[3], R.drawable.notice_recordbutton, false),
                new OnboardingSlide(4, nmb[4], R.drawable.notice_wireless, false),
                new OnboardingSlide(5, nmb[5], R.drawable.notice_gotobrowser, false),
        };
    }

    public int getHeaderLayoutResId() {
        return R.layout.header_cardio_cloud_research;
    }

    public int getFooterLayoutResId() {
        return R.layout.footer_cardio_cloud_research;
    }

    public int getThemeResId() {
        return R.style.AppTheme;
    }

    public int getRequestTimeout() {
        return 10000;
    }

    /**
     * The unlocked check skips the lock once a router exists; the recheck inside the lock stops
     * two threads each building one. The lock is the class object, shared by every instance and by
     * getNavigator.
     */
    public final PageRouter getRouter() {
        if (router==null)
            synchronized (FlavorConfig.class) {
                if (router==null)
                    router=createRouter();
            }
        return router;
    }

    /**
     * Called from getRouter inside the class lock, and again on later calls as long as it returns
     * null.
     */
    protected abstract PageRouter createRouter();

    public abstract boolean requiresSetup();

    /**
     * Per-device descriptor, while getDefaultDeviceInfo returns the group's default one.
     */
    public DeviceInfo getDeviceConfig(IDevice device) {
        return services.getDescriptorFor(device);
    }

    /**
     * Same double-checked scheme and lock as getRouter.
     */
    public final PageNavigator getNavigator() {
        if (currentNavigator==null)
            synchronized (FlavorConfig.class) {
                if (currentNavigator==null)
                    currentNavigator=createNavigator();
            }
        return currentNavigator;
    }

    /**
     * Called from getNavigator inside the class lock until it returns a non-null navigator.
     */
    abstract protected PageNavigator createNavigator();

    public abstract int getMinVersion();
    public abstract boolean isConnectionRequired();

    public abstract ResearchCardManager buildScreen(List<String> songs,
                                                    FragmentManagerProvider fragmentManagers);
}
