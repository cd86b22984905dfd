package app.config;

import app.ui3.BuildFlags;

public class ServerUrls {
    /**
     * Resolved once, when the class is first loaded.
     */
    public static final String baseUrl = resolveBaseUrl();

    /**
     * Flags are checked in order, so devApi overrides testApi and staging; with none set, the last
     * URL is used.
     */
    private static String resolveBaseUrl() {
        // Setting for runs on this machine (e.g. the stand-in server of stubs/server).
        String override = System.getProperty("ecgdongle.server.url");
        if (override != null) {
            return override;
        }
        if (BuildFlags.devApi) {
            return "https://dev.api-server.example/";
        }
        if (BuildFlags.testApi) {
            return "https://test1.api-server.example/";
        }
        if (BuildFlags.staging) {
            return "https://stage.api-server.example/";
        }
        return "https://api-server.example/";
    }

    /**
     * The IP-geolocation lookup of CountryDetector; read on every lookup.
     */
    public static String geoLookupUrl() {
        return System.getProperty("ecgdongle.geo.url", "https://ipwho.is/");
    }
}
