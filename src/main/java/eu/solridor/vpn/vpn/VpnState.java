package eu.solridor.vpn.vpn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Текущая фаза VPN: её ставит VPN-сервис, читает экран. */
public final class VpnState {
    public enum Phase { DOWN, CONNECTING, UP }

    /** Узнаёт о смене фазы; зовётся в потоке, который её сменил. */
    public interface Listener {
        void onChange(Phase phase, String message);
    }

    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static volatile Phase phase = Phase.DOWN;
    private static volatile String message;

    private VpnState() {}

    public static Phase phase() { return phase; }

    /** Пояснение к фазе (например, причина сбоя), или null. */
    public static String message() { return message; }

    public static void set(Phase newPhase, String newMessage) {
        phase = newPhase;
        message = newMessage;
        for (Listener l : listeners) l.onChange(newPhase, newMessage);
    }

    public static void listen(Listener l) { listeners.add(l); }

    public static void unlisten(Listener l) { listeners.remove(l); }
}
