/*
 * Does the Xposed framework's part for CatalogModule under Robolectric: loads the module that
 * META-INF/xposed/java_init.list names, tells it that each target package is ready, calls the
 * target's updateShow with a gallery item through the framework and prints what the screen then
 * holds. Run it with: mvn -B test -Dtest=CatalogExample
 */
package io.github.torratia.gallerymemories;

import android.app.Activity;

import com.mi.globalminusscreen.picker.business.detail.PickerDetailActivity;
import com.miui.personalassistant.picker.business.detail.PickerDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogExample {
    @Test
    public void example() throws Throwable {
        var host = Robolectric.buildActivity(Activity.class).setup().get();
        var fragment = new PickerDetailFragment(host);
        host.setContentView(fragment.getView());
        TargetApp.show(TargetApp.framework(TargetApp.VAULT), fragment, TargetApp.GALLERY);
        System.out.println(TargetApp.VAULT + " shows " + Screens.texts(host));

        var detail = Robolectric.buildActivity(PickerDetailActivity.class).setup().get();
        TargetApp.show(TargetApp.framework(TargetApp.GLOBAL), detail, TargetApp.GALLERY);
        System.out.println(TargetApp.GLOBAL + " shows " + Screens.texts(detail));
    }
}
