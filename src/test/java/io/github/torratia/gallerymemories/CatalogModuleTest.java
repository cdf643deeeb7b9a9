package io.github.torratia.gallerymemories;

import static io.github.torratia.gallerymemories.TargetApp.GALLERY;
import static io.github.torratia.gallerymemories.TargetApp.GLOBAL;
import static io.github.torratia.gallerymemories.TargetApp.VAULT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mi.globalminusscreen.picker.business.detail.PickerDetailActivity;
import com.miui.personalassistant.picker.business.detail.PickerDetailFragment;
import com.miui.personalassistant.picker.business.detail.bean.PickerDetailResponse;
import com.miui.personalassistant.picker.business.detail.bean.PickerDetailResponseWrapper;

import io.github.libxposed.api.XposedHost;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CatalogModuleTest {
    private static final String TAG = "io.github.torratia.gallerymemories.entry.v1";
    private final Activity app = Robolectric.buildActivity(Activity.class).setup().get();
    private final PickerDetailFragment fragment = new PickerDetailFragment(app);
    private final LinearLayout column = fragment.getView().findViewById(2131362409);

    private static XposedHost framework(String target) throws Exception {
        var framework = new XposedHost();
        framework.packageReady(target, TargetApp.known(target),
                CatalogModuleTest.class.getClassLoader());
        return framework;
    }

    private void show(XposedHost framework, String item, String... responses) throws Throwable {
        Method update = PickerDetailFragment.class.getDeclaredMethod(
                "updateShow", PickerDetailResponseWrapper.class);
        framework.call(update, fragment, new PickerDetailResponseWrapper(item,
                List.of(responses).stream().map(PickerDetailResponse::new).toList()));
    }

    private static View showGlobal(XposedHost framework, String item) throws Throwable {
        var detail = Robolectric.buildActivity(PickerDetailActivity.class).setup().get();
        framework.call(PickerDetailActivity.class.getDeclaredMethod("updateShow",
                        com.mi.globalminusscreen.picker.business.detail.bean
                                .PickerDetailResponseWrapper.class),
                detail, new com.mi.globalminusscreen.picker.business.detail.bean
                        .PickerDetailResponseWrapper(item, List.of()));
        ShadowLooper.idleMainLooper();
        return detail.findViewById(2131428688);
    }

    @Test
    public void galleryItemsGetTheEntryBelowTheAnchorAndOtherItemsLoseIt() throws Throwable {
        var framework = framework(VAULT);
        show(framework, GALLERY);
        TextView entry = (TextView) column.getChildAt(2);
        assertEquals(TAG, entry.getTag());
        assertEquals("Memories  ›", entry.getText().toString());
        show(framework, GALLERY);
        assertEquals(4, column.getChildCount());
        show(framework, "com.miui.notes");
        assertNull(column.findViewWithTag(TAG));
        show(framework, null, GALLERY, GALLERY);
        assertEquals(TAG, column.getChildAt(2).getTag());
        show(framework, "", GALLERY, "com.miui.notes");
        assertNull(column.findViewWithTag(TAG));
        show(framework, null);
        assertNull(column.findViewWithTag(TAG));
    }

    @Test
    public void theGlobalTargetFloatsTheEntryInTheHeaderFrame() throws Throwable {
        var framework = framework(GLOBAL);
        View header = showGlobal(framework, GALLERY);
        var frame = (ViewGroup) header.getParent().getParent();
        View entry = frame.findViewWithTag(TAG);
        assertSame(frame, entry.getParent());
        assertEquals(View.VISIBLE, entry.getVisibility());
        assertNull(((ViewGroup) showGlobal(framework, "com.miui.notes").getParent().getParent())
                .findViewWithTag(TAG));
    }

    @Test
    public void aTapOffersFourSizesAndStartsSetupWithTheChosenOne() throws Throwable {
        show(framework(VAULT), GALLERY);
        column.findViewWithTag(TAG).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        var shadow = shadowOf(dialog);
        assertArrayEquals(new CharSequence[]{"2 × 2", "2 × 3", "4 × 2", "4 × 4"},
                shadow.getItems());
        shadow.clickOnItem(2);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.FROM_CATALOG, started.getAction());
        assertEquals(SetupActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(42, started.getIntExtra("size", 0));
    }

    @Test
    public void onlyAKnownBuildOfATargetArmsItAndOnlyOnce() throws Throwable {
        var framework = new XposedHost();
        var loader = getClass().getClassLoader();
        framework.packageReady("com.miui.notes", TargetApp.known(VAULT), loader);
        framework.packageReady(VAULT, TargetApp.apk("other", 4096, 0), loader);
        show(framework, GALLERY);
        assertNull(column.findViewWithTag(TAG));
        framework.packageReady(VAULT, TargetApp.known(VAULT), loader);
        framework.packageReady(GLOBAL, TargetApp.known(GLOBAL), loader);
        show(framework, GALLERY);
        assertEquals(TAG, column.getChildAt(2).getTag());
        assertNull(((ViewGroup) showGlobal(framework, GALLERY).getParent().getParent())
                .findViewWithTag(TAG));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void aFailureInsideTheHookNeverEscapesUpdateShow() throws Throwable {
        framework(VAULT).call(PickerDetailFragment.class.getDeclaredMethod(
                        "updateShow", PickerDetailResponseWrapper.class),
                fragment, new PickerDetailResponseWrapper("", (List) List.of("not a response")));
        assertNull(column.findViewWithTag(TAG));
    }
}
