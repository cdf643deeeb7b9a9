/*
 * Tests the hook that adds a "Memories" entry to a target app's picker detail screen. Each test
 * arms a framework host for a package through TargetApp, then calls show, which drives the
 * target's updateShow with an item. The entry is found by TAG, either in the fragment's column or
 * in the global activity's header frame. The tests cover placing and removing the entry by item,
 * the size dialog that starts SetupActivity, which package builds arm the hook, and that failures
 * stay inside updateShow.
 */
package io.github.torratia.gallerymemories;

import static io.github.torratia.gallerymemories.TargetApp.GALLERY;
import static io.github.torratia.gallerymemories.TargetApp.GLOBAL;
import static io.github.torratia.gallerymemories.TargetApp.VAULT;
import static io.github.torratia.gallerymemories.TargetApp.framework;
import static io.github.torratia.gallerymemories.TargetApp.show;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mi.globalminusscreen.picker.business.detail.PickerDetailActivity;
import com.miui.personalassistant.picker.business.detail.PickerDetailFragment;

import io.github.libxposed.api.XposedHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CatalogModuleTest {
    /**
     * Tag the hook puts on its entry view; lookups by this tag tell whether the entry is present.
     */
    private static final String TAG = "io.github.torratia.gallerymemories.entry.v1";
    private final Activity app = Robolectric.buildActivity(Activity.class).setup().get();
    private final PickerDetailFragment fragment = new PickerDetailFragment(app);
    /**
     * Column of the fragment's view where the vault target's entry appears, at index 2.
     */
    private final LinearLayout column = fragment.getView().findViewById(2131362409);

    /** The header frame of a global detail screen after it showed the item. */
    private static ViewGroup showGlobal(XposedHost framework, String item) throws Throwable {
        var detail = Robolectric.buildActivity(PickerDetailActivity.class).setup().get();
        show(framework, detail, item);
        // Climbs two parents up from the view with that id to reach the frame the entry floats in.
        return (ViewGroup) detail.findViewById(2131428688).getParent().getParent();
    }

    @Test
    public void galleryItemsGetTheEntryBelowTheAnchorAndOtherItemsLoseIt() throws Throwable {
        var framework = framework(VAULT);
        show(framework, fragment, GALLERY);
        TextView entry = (TextView) column.getChildAt(2);
        assertEquals(TAG, entry.getTag());
        assertEquals("Memories  ›", entry.getText().toString());
        // A second show of the gallery item leaves the column at four children, so repeated shows
        // do not stack entries.
        show(framework, fragment, GALLERY);
        assertEquals(4, column.getChildCount());
        show(framework, fragment, "com.miui.notes");
        assertNull(column.findViewWithTag(TAG));
        // Each argument list is paired with presence: (null, gallery, gallery) keeps the entry at
        // index 2, while ("", gallery, notes) and a lone null remove it.
        show(framework, fragment, null, GALLERY, GALLERY);
        assertEquals(TAG, column.getChildAt(2).getTag());
        show(framework, fragment, "", GALLERY, "com.miui.notes");
        assertNull(column.findViewWithTag(TAG));
        show(framework, fragment, null, GALLERY);
        show(framework, fragment, null);
        assertNull(column.findViewWithTag(TAG));
    }

    @Test
    public void theGlobalTargetFloatsTheEntryInTheHeaderFrame() throws Throwable {
        var framework = framework(GLOBAL);
        ViewGroup frame = showGlobal(framework, GALLERY);
        View entry = frame.findViewWithTag(TAG);
        assertSame(frame, entry.getParent());
        assertEquals(View.VISIBLE, entry.getVisibility());
        assertNull(showGlobal(framework, "com.miui.notes").findViewWithTag(TAG));
    }

    @Test
    public void aTapOffersFourSizesAndStartsSetupWithTheChosenOne() throws Throwable {
        show(framework(VAULT), fragment, GALLERY);
        column.findViewWithTag(TAG).performClick();
        var dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[]{"2 × 2", "2 × 3", "4 × 2", "4 × 4"},
                dialog.getItems());
        // Item 2 is "4 × 2" and reaches SetupActivity as size 42, so a size is the width digit
        // followed by the height digit.
        dialog.clickOnItem(2);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.FROM_CATALOG, started.getAction());
        assertEquals(SetupActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(42, started.getIntExtra("size", 0));
    }

    @Test
    public void onlyAKnownBuildOfATargetArmsItAndOnlyOnce() throws Throwable {
        // A bare host with packages registered by hand: neither the notes package nor an unknown
        // build of the vault target arms the hook.
        var framework = new XposedHost();
        var loader = getClass().getClassLoader();
        framework.packageReady("com.miui.notes", TargetApp.known(VAULT), loader);
        framework.packageReady(VAULT, TargetApp.apk("other", 4096, 0), loader);
        show(framework, fragment, GALLERY);
        assertNull(column.findViewWithTag(TAG));
        framework.packageReady(VAULT, TargetApp.known(VAULT), loader);
        // Registering the global target after the vault one still leaves the global screen without
        // the entry, so only the first known build arms the host.
        framework.packageReady(GLOBAL, TargetApp.known(GLOBAL), loader);
        show(framework, fragment, GALLERY);
        assertEquals(TAG, column.getChildAt(2).getTag());
        assertNull(showGlobal(framework, GALLERY).findViewWithTag(TAG));
    }

    @Test
    public void aFailureInsideTheHookNeverEscapesUpdateShow() throws Throwable {
        // An Integer as the extra argument makes the hook fail inside; show returning normally
        // with no entry shows that the error is contained.
        show(framework(VAULT), fragment, "", Integer.valueOf(1));
        assertNull(column.findViewWithTag(TAG));
    }
}
