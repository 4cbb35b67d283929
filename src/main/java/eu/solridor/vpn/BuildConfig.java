package eu.solridor.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.solridor.vpn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "0.2.16-pilot";
  public static final String AUTH_URL_WORLD = "https://auth.vpn-service.example/api/v1,https://auth2.vpn-service.example/api/v1";
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
  public static final String AUTH_URL_RU = "https://auth-ru.vpn-service.example/api/v1,https://auth-ru2.vpn-service.example/api/v1";
}
