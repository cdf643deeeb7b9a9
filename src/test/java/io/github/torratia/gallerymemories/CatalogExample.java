/*
 * Does the Xposed framework's part for CatalogModule under Robolectric: loads the module that
 * META-INF/xposed/java_init.list names, tells it that each target package is ready, calls the
 * target's updateShow with a gallery item through the framework and prints what the screen then
 * holds. Run it with: mvn -B test -Dtest=CatalogExample
 */
package io.github.torratia.gallerymemories;

import android.app.Activity;
import android.view.View;

import com.mi.globalminusscreen.picker.business.detail.PickerDetailActivity;
import com.miui.personalassistant.picker.business.detail.PickerDetailFragment;

import io.github.libxposed.api.XposedHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CatalogExample {
    @Test
    public void example() throws Throwable {
        var loader = getClass().getClassLoader();
        var vault = new XposedHost();
        vault.packageReady(TargetApp.VAULT, TargetApp.known(TargetApp.VAULT), loader);
        var host = Robolectric.buildActivity(Activity.class).setup().get();
        var fragment = new PickerDetailFragment(host);
        host.setContentView(fragment.getView());
        var item = com.miui.personalassistant.picker.business.detail.bean
                .PickerDetailResponseWrapper.class;
        vault.call(PickerDetailFragment.class.getDeclaredMethod("updateShow", item), fragment,
                item.getConstructor(String.class, List.class)
                        .newInstance(TargetApp.GALLERY, List.of()));
        print(TargetApp.VAULT, host.getWindow().getDecorView());

        var global = new XposedHost();
        global.packageReady(TargetApp.GLOBAL, TargetApp.known(TargetApp.GLOBAL), loader);
        var detail = Robolectric.buildActivity(PickerDetailActivity.class).setup().get();
        var globalItem = com.mi.globalminusscreen.picker.business.detail.bean
                .PickerDetailResponseWrapper.class;
        global.call(PickerDetailActivity.class.getDeclaredMethod("updateShow", globalItem),
                detail, globalItem.getConstructor(String.class, List.class)
                        .newInstance(TargetApp.GALLERY, List.of()));
        ShadowLooper.idleMainLooper();
        print(TargetApp.GLOBAL, detail.getWindow().getDecorView());
    }

    private static void print(String target, View screen) {
        System.out.println(target + " shows " + Screens.texts(screen));
    }
}
