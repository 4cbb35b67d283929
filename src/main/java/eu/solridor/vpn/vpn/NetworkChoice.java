/*
 * Picks the preferred network from a list of candidates by a small score in which validation
 * outweighs Wi-Fi.
 */
package eu.solridor.vpn.vpn;

import java.util.List;

/** Pure physical-network choice: validated networks first, Wi-Fi over cellular. */
public final class NetworkChoice {
    public static final class Candidate<N> {
        final N network;
        final boolean wifi;
        final boolean validated;
        public Candidate(N network, boolean wifi, boolean validated) {
            this.network = network; this.wifi = wifi; this.validated = validated;
        }
    }

    private static int score(Candidate<?> c) {
        // Validated cellular scores 2 and beats unvalidated Wi-Fi at 1; validated Wi-Fi scores 3.
        return (c.validated ? 2 : 0) + (c.wifi ? 1 : 0);
    }

    public static <N> N pick(List<Candidate<N>> candidates) {
        Candidate<N> best = null;
        // The strict comparison keeps the earliest candidate on ties, and an empty list returns
        // null.
        for (Candidate<N> c : candidates) if (best == null || score(c) > score(best)) best = c;
        return best != null ? best.network : null;
    }

    private NetworkChoice() {}
}
