package id.landefen.free;

/**
 * Konstanta Build berbasis Gradle untuk varian produk id.landefen.free.
 */
public final class BuildConfig {
    public static final String PLATFORM_HOST = "platform.example";
    public static final String PLATFORM_BASE_URL = "https://platform.example";
    public static final String PLATFORM_WS_URL = "wss://platform.example/ws";
    public static final String GOOGLE_WEB_CLIENT_ID = "";

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "id.rakomwarid.android";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "5.2";
    public static final int VERSION_CODE = 27;
}
