package eu.solridor.vpn.vpn;

/** Обёртка над нативной библиотекой wg-go. */
public class AwgNative {
    static {
        System.loadLibrary("wg-go");
    }

    /** Поднимает туннель на fd от VpnService. Возвращает хэндл туннеля. */
    public static native int wgTurnOn(String ifaceName, int tunFd, String settings);

    /** Останавливает туннель. */
    public static native void wgTurnOff(int handle);

    /** Дескрипторы UDP-сокетов туннеля (IPv4 / IPv6). */
    public static native int wgGetSocketV4(int handle);
    public static native int wgGetSocketV6(int handle);

    /** Текущий конфиг туннеля. */
    public static native String wgGetConfig(int handle);

    /** Версия нативной библиотеки. */
    public static native String wgVersion();
}
