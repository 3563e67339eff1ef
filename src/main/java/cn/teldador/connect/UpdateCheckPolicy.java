/*
 * Tracks when the next automatic update check may run and decides whether a found update should be
 * offered.
 */
package cn.teldador.connect;

/** Pure timing rules shared by explicit and automatic update checks. */
final class UpdateCheckPolicy {
    static final long CHECK_INTERVAL_MS = 60_000L;
    static final long REMIND_LATER_MS = 60L * 60_000L;
    static final long RETRY_INTERVAL_MS = 15_000L;

    /**
     * -1 means no check has started yet, so the first automatic check is allowed.
     */
    private long nextAutomaticCheck = -1L;

    boolean canCheckAutomatically(long nowMs) {
        return nextAutomaticCheck < 0 || nowMs >= nextAutomaticCheck;
    }

    void started(long nowMs) { nextAutomaticCheck = nowMs + CHECK_INTERVAL_MS; }

    void completed(long nowMs, boolean succeeded) {
        // A failure shortens the wait: at 100000 ms the next check is allowed at 115000 instead of
        // 160000.
        nextAutomaticCheck = nowMs + (succeeded ? CHECK_INTERVAL_MS : RETRY_INTERVAL_MS);
    }

    static boolean shouldOffer(int latestCode, int currentCode, boolean explicit, int remindedCode,
            long remindedAtMs, long nowMs) {
        // Only a newer version is offered; an explicit check, a different version, an unset or
        // future reminder time, or an hour since the reminder each lift the snooze.
        return latestCode > currentCode && (explicit || latestCode != remindedCode || remindedAtMs <= 0
            || nowMs - remindedAtMs < 0 || nowMs - remindedAtMs >= REMIND_LATER_MS);
    }
}
