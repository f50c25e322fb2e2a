package com.seltevel.covra.plugin;

/**
 * Holds the single session that is currently active across all projects.
 */
final class ActiveSession {

    /**
     * Shared by every project's panel; null when no session is active.
     */
    private static CovraSession current;

    private ActiveSession() {
    }

    static synchronized CovraSession get() {
        return current;
    }

    static synchronized void set(CovraSession session) {
        current = session;
    }

    static synchronized void clear(CovraSession session) {
        // Only clear if this session is still the active one, so a stale dispose from an older
        // session cannot wipe a newer session that was registered in between.
        if (current == session) {
            current = null;
        }
    }
}
