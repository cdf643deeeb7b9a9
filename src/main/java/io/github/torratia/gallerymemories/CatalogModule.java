/*
 * An Xposed module that hooks the detail screen's updateShow in two target packages and shows a
 * Memories button only while the displayed item belongs to the gallery package. onPackageReady
 * arms the hook only for builds whose dex sizes and CRCs match, resolves the detail, wrapper and
 * response classes by reflection, and sets installed so it arms once. Each updateShow call runs
 * the original first, then decides gallery ownership and either adds a row to the detail column or
 * floats a GlobalEntry over the activity header. Tapping the button offers four sizes and starts
 * SetupActivity with the chosen value.
 */
package io.github.torratia.gallerymemories;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Method;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class CatalogModule extends XposedModule {
  private static final String TAG = "GalleryMemories";
  /**
   * Marks the injected view so later updateShow calls find it instead of adding a second one.
   */
  private static final String VIEW_TAG = "io.github.torratia.gallerymemories.entry.v1";
  private static final String VAULT = "com.miui.personalassistant";
  private static final String GLOBAL = "com.mi.globalminusscreen";
  private static final String GALLERY = "com.miui.gallery";
  /**
   * Once true, every later package is ignored; it is set only after a hook is registered.
   */
  private boolean installed;
  /**
   * Limits failures inside the hook to a single warning instead of one per update.
   */
  private boolean logged;

  @Override
  public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
    String pkg = param.getPackageName();
    boolean global = GLOBAL.equals(pkg);
    // Only the two target packages proceed, and only while no hook is installed.
    if (installed || (!global && !VAULT.equals(pkg))) return;
    if (!verified(param.getApplicationInfo().sourceDir, global)) {
      Log.w(TAG, "Skipping unknown App Vault build: " + pkg);
      return;
    }
    try {
      String base = pkg + ".picker.business.detail.";
      ClassLoader loader = param.getClassLoader();
      // Classes are loaded without initialising them; the global target hooks a class whose
      // instance is used as an Activity, the other one read through getView.
      Class<?> detail = Class.forName(base + (global ? "PickerDetailActivity" : "PickerDetailFragment"), false, loader);
      Class<?> wrapper = Class.forName(base + "bean.PickerDetailResponseWrapper", false, loader);
      Class<?> response = Class.forName(base + "bean.PickerDetailResponse", false, loader);
      Method responses = wrapper.getMethod("getPickerDetailResponses");
      Method wrapperPackage = wrapper.getMethod("getAppPackage");
      Method responsePackage = response.getMethod("getAppPackage");
      // getView is only looked up for the non-global target; in the global one views are found
      // through the Activity.
      Method getView = global ? null : detail.getMethod("getView");
      Method update = detail.getDeclaredMethod("updateShow", wrapper);
      hook(update).intercept(chain -> {
        // The original update runs first so its views exist before the entry is added or removed,
        // and its result is returned unchanged.
        Object result = chain.proceed();
        try {
          Object item = chain.getArg(0);
          Object itemPackage = wrapperPackage.invoke(item);
          boolean gallery = GALLERY.equals(itemPackage);
          // Without a package on the wrapper, every response must belong to the gallery.
          if (!gallery && (itemPackage == null || "".equals(itemPackage))) {
            Object value = responses.invoke(item);
            // A non-list or empty response set leaves gallery false, and so does any null entry or
            // any entry from another package.
            if (value instanceof List<?> list && !list.isEmpty()) {
              gallery = true;
              for (Object entry : list)
                if (entry == null || !GALLERY.equals(responsePackage.invoke(entry))) {
                  gallery = false;
                  break;
                }
            }
          }
          // View ids below belong to the hooked app's resources.
          if (global) {
            Activity activity = (Activity) chain.getThisObject();
            View page = activity.findViewById(2131428688);
            View more = activity.findViewById(2131428669);
            // more must be a direct child of page, and page's grandparent must be a FrameLayout to
            // host the floating button; otherwise nothing is attached.
            if (page != null && more != null && more.getParent() == page) {
              ViewParent shell = page.getParent();
              if (shell instanceof View view && view.getParent() instanceof FrameLayout frame)
                attachGlobal(frame, page, more, gallery);
            }
          } else {
            View page = (View) getView.invoke(chain.getThisObject());
            if (page != null) {
              View group = page.findViewById(2131362409);
              if (group instanceof LinearLayout column)
                attach(column, gallery);
            }
          }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
          // Failures never escape into the hooked app; only the first is logged.
          if (!logged) {
            logged = true;
            Log.w(TAG, "Optional card not attached", failure);
          }
        }
        return result;
      });
      // A failed lookup above skips this line, so a later matching package may still try to arm
      // the hook.
      installed = true;
      Log.i(TAG, "App Vault catalog hook armed: " + pkg);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
      Log.w(TAG, "Catalog hook disabled", failure);
    }
  }

  // Only known builds are hooked, recognised by the sizes and CRCs of their dex files.
  private static boolean verified(String path, boolean global) {
    if (path == null) return false;
    // Any failure opening the APK or reading its entries counts as unverified.
    try (ZipFile apk = new ZipFile(path)) {
      return global
          ? match(apk, "classes.dex", 9_212_028L, 811719631L)
              && match(apk, "classes2.dex", 8_947_176L, 1014217671L)
              && match(apk, "classes3.dex", 2_648_756L, 3851829472L)
          : match(apk, "classes.dex", 9_910_380L, 502134685L)
              && match(apk, "classes2.dex", 9_484_648L, 2354093959L)
              && match(apk, "classes3.dex", 5_804_576L, 3346534691L);
    } catch (Exception ignored) {
      return false;
    }
  }

  private static boolean match(ZipFile apk, String name, long size, long crc) {
    ZipEntry entry = apk.getEntry(name);
    // Both the recorded uncompressed size and CRC must match, and a missing entry fails.
    return entry != null && entry.getSize() == size && entry.getCrc() == crc;
  }

  private static int dp(Context context, int value) {
    return Math.round(context.getResources().getDisplayMetrics().density * value);
  }

  /**
   * Removes the entry when the item is not a gallery one; otherwise inserts it once, only into a
   * vertical column that directly contains the anchor view.
   */
  private static void attach(LinearLayout page, boolean supported) {
    View existing = page.findViewWithTag(VIEW_TAG);
    if (!supported) {
      if (existing != null && existing.getParent() == page) page.removeView(existing);
      return;
    }
    if (existing != null || page.getOrientation() != LinearLayout.VERTICAL) return;
    View anchor = page.findViewById(2131363347);
    if (anchor == null || anchor.getParent() != page) return;
    Context context = page.getContext();
    TextView entry = entry(context);
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 52));
    params.setMargins(dp(context, 20), dp(context, 12), dp(context, 20), dp(context, 12));
    // Index + 1 places the entry right below the anchor, e.g. an anchor at index 3 puts the entry
    // at 4.
    page.addView(entry, page.indexOfChild(anchor) + 1, params);
    Log.i(TAG, "Memories entry added to Gallery detail");
  }

  private static void attachGlobal(
      FrameLayout page, View content, View more, boolean supported) {
    View existing = page.findViewWithTag(VIEW_TAG);
    if (!supported) {
      // Only a GlobalEntry is removed, through removeFrom, so its layout listeners are dropped
      // before the view goes.
      if (existing instanceof GlobalEntry entry && existing.getParent() == page) {
        entry.removeFrom(page);
      }
      return;
    }
    if (existing != null) return;
    Context context = page.getContext();
    GlobalEntry entry = new GlobalEntry(context, page, content, more);
    // style sets the shared tag, colours, background and click handler; the lines after it
    // override its padding, text size, text and gravity for the compact header button.
    style(entry, context);
    entry.setPadding(dp(context, 6), 0, dp(context, 6), 0);
    entry.setTextSize(12);
    entry.setText(local(context, "Воспоминания", "Memories"));
    entry.setSingleLine(true);
    entry.setGravity(Gravity.CENTER);
    // Stays invisible until position() has measured the header and confirmed the button fits.
    entry.setVisibility(View.INVISIBLE);
    page.addView(
        entry,
        new FrameLayout.LayoutParams(dp(context, 108), dp(context, 42), Gravity.TOP | Gravity.RIGHT));
    // Layout changes of the host frame or the header content move or hide the button again.
    page.addOnLayoutChangeListener(entry.reposition);
    content.addOnLayoutChangeListener(entry.reposition);
    // Posting defers the first placement until after the pending layout pass, when sizes are
    // known.
    entry.post(entry::position);
    Log.i(TAG, "Memories action added to Global Gallery detail");
  }

  /**
   * Floating header button that keeps its host frame, the header content and the more label so it
   * can place itself relative to them.
   */
  private static final class GlobalEntry extends TextView {
    final FrameLayout shell;
    final View content;
    final View more;
    /**
     * One listener instance is kept so the exact object added to the host views can later be
     * removed.
     */
    final View.OnLayoutChangeListener reposition =
        (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> position();

    GlobalEntry(Context context, FrameLayout shell, View content, View more) {
      super(context);
      this.shell = shell;
      this.content = content;
      this.more = more;
    }

    void removeFrom(FrameLayout parent) {
      unlisten();
      parent.removeView(this);
    }

    void unlisten() {
      shell.removeOnLayoutChangeListener(reposition);
      content.removeOnLayoutChangeListener(reposition);
    }

    @Override
    protected void onDetachedFromWindow() {
      unlisten();
      super.onDetachedFromWindow();
    }

    // Centres the action on the header row, hidden when it would overlap the title.
    void position() {
      // Skips work when the button is no longer in the frame or the frame has not been laid out.
      if (getParent() != shell || shell.getWidth() == 0) return;
      int[] shellPosition = new int[2];
      int[] contentPosition = new int[2];
      int[] labelPosition = new int[2];
      shell.getLocationInWindow(shellPosition);
      content.getLocationInWindow(contentPosition);
      more.getLocationInWindow(labelPosition);
      Context context = getContext();
      int margin = dp(context, 12);
      int width = dp(context, 108);
      int height = dp(context, 42);
      // Centres the 42 dp button vertically on the content, in frame coordinates: content 40 px
      // below the frame top and 120 px tall, with a 126 px button at density 3, gives 40 + (120 -
      // 126) / 2 = 37.
      int top = contentPosition[1] - shellPosition[1] + (content.getHeight() - height) / 2;
      // Fits only if the content is shown, the label has width, top is not above the frame, and
      // the label's right edge plus 8 dp stays left of the button's left edge.
      boolean fits =
          content.isShown()
              && more.getWidth() > 0
              && top >= 0
              && labelPosition[0] - shellPosition[0] + more.getWidth() + dp(context, 8)
                  <= shell.getWidth() - margin - width;
      if (!fits) {
        setVisibility(INVISIBLE);
        return;
      }
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
      // Params are reapplied only when a margin changes, avoiding a needless relayout on each
      // listener call.
      if (params.topMargin != top || params.rightMargin != margin) {
        params.topMargin = top;
        params.rightMargin = margin;
        setLayoutParams(params);
      }
      setVisibility(VISIBLE);
    }
  }

  private static TextView entry(Context context) {
    TextView entry = new TextView(context);
    style(entry, context);
    return entry;
  }

  private static void style(TextView entry, Context context) {
    // Night mode is read from the context's current configuration, so colours follow the host
    // app's theme.
    boolean night = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
    entry.setTag(VIEW_TAG);
    entry.setGravity(Gravity.CENTER_VERTICAL);
    entry.setPadding(dp(context, 16), 0, dp(context, 16), 0);
    entry.setText(local(context, "Воспоминания  ›", "Memories  ›"));
    entry.setTextSize(16);
    entry.setTextColor(night ? 0xfff0f3f9 : 0xff202635);
    GradientDrawable background = new GradientDrawable();
    background.setColor(night ? 0xff252a33 : 0xffedf0f5);
    background.setCornerRadius(dp(context, 18));
    entry.setBackground(
        new RippleDrawable(
            ColorStateList.valueOf(night ? 0x30ffffff : 0x23000000), background, null));
    // Each choice starts SetupActivity in this module's package by explicit class name, with the
    // value at the same index as the size extra, so sizes and values must stay aligned.
    entry.setOnClickListener(view -> {
      String[] sizes = {"2 × 2", "2 × 3", "4 × 2", "4 × 4"};
      int[] values = {22, 23, 42, 44};
      new AlertDialog.Builder(context)
          .setTitle(local(context, "Воспоминания", "Memories"))
          .setItems(sizes, (dialog, which) -> {
            try {
              context.startActivity(
                  new Intent(SetupActivity.FROM_CATALOG)
                      .setClassName(
                          MemoriesWidget.PKG,
                          "io.github.torratia.gallerymemories.SetupActivity")
                      .putExtra("size", values[which]));
            } catch (ActivityNotFoundException | SecurityException failure) {
              Log.w(TAG, "Settings unavailable", failure);
            }
          })
          .setNegativeButton(local(context, "Отмена", "Cancel"), null)
          .show();
    });
  }

  private static String local(Context context, String russian, String english) {
    // Russian text is chosen only when the first configured locale's language is ru; every other
    // language gets English.
    return "ru".equals(context.getResources().getConfiguration().getLocales().get(0).getLanguage())
        ? russian
        : english;
  }
}
