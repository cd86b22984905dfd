/*
 * Flags computed once, when the interface is first initialised, by testing whether VersionCheck's
 * version string contains each marker. With the string shown there none of the markers match, so
 * every flag is false except filtersOn, which is negated and therefore true.
 */
package app.ui3;

import app.renneza.zip.ZipFormat;

import dongle.transport.DefaultsHolder;

/**
 * Build flags depending on app version.
 */
public interface BuildFlags extends DefaultsHolder {

    boolean testApi = VersionCheck.isVersionSupported("testAPI");
    boolean staging = VersionCheck.isVersionSupported("-staging");
    boolean devApi = VersionCheck.isVersionSupported("-devAPI");
    boolean showProto = VersionCheck.isVersionSupported("showProto");
    /**
     * Fixed record format that does not depend on the version string.
     */
    ZipFormat format = ZipFormat.Format16;
    /** Version name of the app, written into record headers. */
    String VERSION = "1.44-se";
    boolean netBlame = VersionCheck.isVersionSupported("-netBlame");
    boolean showPromo = VersionCheck.isVersionSupported("-showPromo");
    boolean showIoFreq = VersionCheck.isVersionSupported("-showIoFreq");
    boolean filtersOn = !VersionCheck.isVersionSupported("defaultFiltersOff");
    boolean shareLog = VersionCheck.isVersionSupported("-shareLog");
    boolean withFiltersVersion = VersionCheck.isVersionSupported("-withFiltersVersion");
    boolean logNet = VersionCheck.isVersionSupported("-logNet");
    boolean frcr = VersionCheck.isVersionSupported("-frcr");
    boolean unlim = VersionCheck.isVersionSupported("-unlim");

}
