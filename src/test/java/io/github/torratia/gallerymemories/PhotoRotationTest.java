/*
 * Checks the pure rule advance, whose cases treat the arguments as keys, current key, last-shown
 * time, now, period and trigger, and whose Result holds the key, the shown time and a changed
 * flag.
 */
package io.github.torratia.gallerymemories;

import static io.github.torratia.gallerymemories.PhotoRotation.Trigger.BACKGROUND;
import static io.github.torratia.gallerymemories.PhotoRotation.Trigger.MANUAL;
import static io.github.torratia.gallerymemories.PhotoRotation.Trigger.VISIBLE;
import static io.github.torratia.gallerymemories.PhotoRotation.advance;
import static org.junit.Assert.*;

import io.github.torratia.gallerymemories.PhotoRotation.Result;

import java.util.List;

import org.junit.Test;

public class PhotoRotationTest {
    @Test
    public void rules() {
        var keys = List.of("a", "b", "c");
        assertEquals(new Result(null, 0, false), advance(List.of(), null, 5, 9, 100, VISIBLE));
        assertEquals(new Result(null, 0, true), advance(List.of(), "a", 5, 9, 100, VISIBLE));
        // A key missing from the list restarts at the first key, with shown set to now.
        assertEquals(new Result("a", 9, true), advance(keys, "gone", 5, 9, 100, BACKGROUND));
        // A now earlier than the shown time rewinds shown to now without advancing.
        assertEquals(new Result("b", 9, false), advance(keys, "b", 50, 9, 100, VISIBLE));
        assertEquals(new Result("c", 9, true), advance(keys, "b", 50, 9, 100, MANUAL));
        // A single key stays put even long past the period.
        assertEquals(new Result("a", 0, false), advance(List.of("a"), "a", 0, 500, 100, VISIBLE));
        assertEquals(new Result("a", 0, false), advance(keys, "a", 0, 99, 100, VISIBLE));
        // Exactly one period elapsed is enough: 100 − 0 reaches 100.
        assertEquals(new Result("b", 100, true), advance(keys, "a", 0, 100, 100, VISIBLE));
        assertEquals(new Result("b", 1, true), advance(keys, "a", 0, 1, 100, MANUAL));
        assertEquals(new Result("a", 5, false), advance(keys, "a", 5, 5, 0, VISIBLE));
        // Past the last key, the rotation wraps to the first.
        assertEquals(new Result("a", 250_000, true),
                advance(keys, "c", 0, 250_000, 200_000, BACKGROUND));
    }
}
