/*
 * Chooses which photo key a widget shows next from the key list, the current key and when it was
 * first shown, and reports the key, its new shown-at time and whether it changed.
 */
package io.github.torratia.gallerymemories;

import java.util.List;

final class PhotoRotation {
    static final long DEFAULT_DELAY_MS = 200000L;
    static final long LEGACY_DELAY_MS = 900000L;

    enum Trigger {
        BACKGROUND,
        VISIBLE,
        MANUAL
    }

    record Result(String key, long shownAt, boolean changed) {}

    static Result advance(List<String> keys, String currentKey, long shownAtMs,
            long nowMs, long delayMs, Trigger trigger) {
        if (keys.isEmpty()) return new Result(null, 0L, currentKey != null);
        int index = currentKey == null ? -1 : keys.indexOf(currentKey);
        // A missing or removed current key restarts at the first key.
        if (index < 0) return new Result(keys.get(0), nowMs, true);
        // clock went backwards: restart the delay from now
        if (nowMs < shownAtMs && trigger != Trigger.MANUAL) {
            return new Result(currentKey, nowMs, false);
        }
        if (keys.size() == 1) return new Result(currentKey, shownAtMs, false);
        // MANUAL skips the wait, and a delay of zero or less still needs 1 ms. Example: keys
        // [a,b,c], current c shown at 0, delay 200000, now 250000 passes the wait, so index 2
        // wraps to a with shownAt 250000.
        if (trigger != Trigger.MANUAL && nowMs - shownAtMs < Math.max(1L, delayMs)) {
            return new Result(currentKey, shownAtMs, false);
        }
        return new Result(keys.get((index + 1) % keys.size()), nowMs, true);
    }
}
