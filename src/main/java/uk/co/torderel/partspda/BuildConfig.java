package uk.co.torderel.partspda;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "uk.co.torderel.partspda";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final String PDA_BASE_URL = "https://parts.example";
    public static final String PDA_SCAN_PATH = "/pda/scan";
}
