package ph.zenravo.online;

/**
 * Static configuration for this app build.
 *
 * <p>The backend URL, version label and package name are built into the APK.
 * Changing values here requires rebuilding and reinstalling the app.</p>
 */
public final class BuildConfig {
    /** Android package/application id compiled into this APK. */
    public static final String APPLICATION_ID = "ph.zenravo.online";

    /** User-facing semantic version. */
    public static final String APP_VERSION_NAME = "1.0.0";

    /** Android versionCode. */
    public static final int VERSION_CODE = 1;

    /** Android versionName. */
    public static final String VERSION_NAME = APP_VERSION_NAME;

    /** Build variant, such as release. */
    public static final String BUILD_TYPE = "release";

    /** Whether this is a debug build. */
    public static final boolean DEBUG = false;

    /** Default portal URL. */
    public static final String DEFAULT_BASE_URL = "https://demo.portal.example/online/";
}
