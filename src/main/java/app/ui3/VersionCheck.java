package app.ui3;

public abstract class VersionCheck {

    private static final String API = "1.44-se";


    static {
        // reads a flag so that BuildFlags gets initialized
        boolean bar = BuildFlags.testApi;
    }

    /**
     * A plain substring test on the constant API, so it works during class initialization. For
     * example, "-se" matches.
     */
    public static boolean isVersionSupported(String flavor) {
        return API.contains(flavor);
    }
}
