package eu.solridor.vpn.vpn;

/**
 * Pure watchdog policy (no Android dependencies). Decides when the
 * connection is considered dead and when to attempt the next reconnect, using
 * value inputs.
 *
 * A connection is stale when its last handshake is older than {@link #STALE_SEC},
 * or when it has been on for {@link #FIRST_HANDSHAKE_SEC}
 * without ever completing a handshake. Reconnect attempts are spaced by
 * exponential backoff (30s doubling, capped at {@link #MAX_BACKOFF_SEC}).
 */
public final class Watchdog {
    /** A handshake older than this (seconds) means the tunnel is dead. */
    static final long STALE_SEC = 200;
    /** Seconds allowed for the first handshake after the tunnel comes up. */
    static final long FIRST_HANDSHAKE_SEC = 30;
    /** Upper bound on seconds between reconnect attempts. */
    static final long MAX_BACKOFF_SEC = 300;

    private int attempt;
    private long notBeforeMs;

    /**
     * Should we trigger a reconnect now?
     *
     * @param nowMs      current time in milliseconds
     * @param startMs    time in milliseconds the tunnel started
     * @param hsAgeSec   seconds since last handshake, or a negative value if never
     * @param autoEnabled when false, never reconnects
     */
    public synchronized boolean shouldReconnect(long nowMs, long startMs, long hsAgeSec, boolean autoEnabled) {
        if (!autoEnabled) return false;
        boolean stale = hsAgeSec < 0 ? (nowMs - startMs) > FIRST_HANDSHAKE_SEC * 1000 : hsAgeSec > STALE_SEC;
        if (!stale) {
            // Healthy again: reset the backoff ladder and clear any pending
            // not-before marker so a future stall reconnects immediately.
            attempt = 0;
            notBeforeMs = 0;
            return false;
        }
        return nowMs >= notBeforeMs;
    }

    /** Call after each reconnect attempt is issued. */
    public synchronized void reconnecting(long nowMs) {
        attempt++;
        notBeforeMs = nowMs + backoffSec(attempt) * 1000;
    }

    /** Number of reconnect attempts since the last healthy observation. */
    public synchronized int attempts() {
        return attempt;
    }

    /** 30 * 2^(attempt-1) seconds, capped at MAX_BACKOFF_SEC; the shift is bounded at 10. */
    static long backoffSec(int attempt) {
        long b = FIRST_HANDSHAKE_SEC << Math.min(attempt - 1, 10);
        return Math.min(MAX_BACKOFF_SEC, b);
    }
}
