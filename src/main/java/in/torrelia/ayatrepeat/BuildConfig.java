package in.torrelia.ayatrepeat;

/**
 * Build-time constants, including the version and update-check URLs.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "in.torrelia.ayatrepeat";
    public static final String BUILD_TYPE = "release";
    /** Human-readable version name. */
    public static final String VERSION_NAME = "1.0.0";
    /** Numeric build number. */
    public static final int VERSION_CODE = 1;

    /** URL of the JSON manifest describing the latest available version. */
    public static final String VERSION_MANIFEST_URL =
            "https://downloads.example/app/version.json";

    /** HTTPS page opened in the browser for manual APK downloads. */
    public static final String DOWNLOAD_PAGE_URL =
            "https://downloads.example/app/";
}
