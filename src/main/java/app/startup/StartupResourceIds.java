package app.startup;

/**
 * Resource id constants for androidx.startup
 */
@SuppressWarnings("unused")
public final class StartupResourceIds {
    /**
     * Generated resource id; it must match the value in the built resource table.
     */
    public static final int androidx_startup = 2131886128;

    /**
     * Prevents instantiation.
     */
    private StartupResourceIds() {
    }
}
