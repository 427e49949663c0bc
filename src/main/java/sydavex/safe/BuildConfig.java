package sydavex.safe;

public final class BuildConfig {
    public static final String APPLICATION_ID = "sydavex.safe";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 20;
    public static final String VERSION_NAME = "3.2";
}
