/*
 * Keeps at most one snapshot with a random UUID token. begin replaces any earlier pair. take
 * returns the snapshot only for the matching token and clears both, so a repeated or null token
 * gets null.
 */
package com.quanefen.offlinesync.navigation;

import java.util.UUID;

/** Holds one snapshot that can be taken back once with its token. */
public final class ActivitySession<T> {
    private String token;
    private T snapshot;

    public String begin(T screenSnapshot) {
        token = UUID.randomUUID().toString();
        snapshot = screenSnapshot;
        return token;
    }

    public T take(String requestedToken) {
        if (token == null || !token.equals(requestedToken)) {
            return null;
        }
        T current = snapshot;
        clear();
        return current;
    }

    public void clear() {
        token = null;
        snapshot = null;
    }
}
