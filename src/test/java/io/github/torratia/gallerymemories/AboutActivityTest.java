/*
 * Robolectric tests of the about screen. Each test builds a fresh activity with open() and reads
 * its shown texts through Screens. They check the app details, that dismissing the updates banner
 * also hides it on later launches, and that link buttons start view intents or show a toast when
 * no activity can take them.
 */
package io.github.torratia.gallerymemories;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private static Activity open() {
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    @Test
    public void showsTheAppAndTheUpdatesBannerOnlyOnce() {
        Activity first = open();
        var texts = Screens.texts(first);
        for (int text : new int[]{R.string.app_name, R.string.description, R.string.developer,
                R.string.version}) {
            assertTrue(texts.contains(first.getString(text)));
        }
        assertTrue(texts.contains("Get updates on Telegram"));
        Screens.find(first, "Not now").performClick();
        assertFalse(Screens.texts(first).contains("Get updates on Telegram"));
        // A second, newly built activity still lacks the banner, so the dismissal must carry over
        // to new instances and not live only in the clicked view.
        assertFalse(Screens.texts(open()).contains("Get updates on Telegram"));
    }

    @Test
    public void linksOpenTheirAddressOrToastWhenNothingHandlesThem() {
        Activity about = open();
        Screens.find(about, "Chat").performClick();
        Intent started = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://updates.example/chat", started.getDataString());
        Screens.find(about, "Open channel").performClick();
        assertEquals("https://updates.example/channel",
                shadowOf(about).getNextStartedActivity().getDataString());
        // Following a banner link dismisses the banner as well.
        assertFalse(Screens.texts(about).contains("Get updates on Telegram"));

        // With activity checking on, Robolectric fails to start intents that no activity resolves,
        // which sends the tap down the toast path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Screens.find(about, "GitHub").performClick();
        // Idling the main looper runs any posted work before the latest toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Couldn't open the link", ShadowToast.getTextOfLatestToast());
    }
}
