/*
 * Builds the about screen in code as a vertical column inside a scroll view: app name, community
 * links, description, developer and version, then a repository link, all styled from the current
 * system dark setting. A static helper opens the repository in a browser and shows a short toast
 * when no activity can handle the link.
 */
package io.github.torratia.gallerymemories;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class AboutActivity extends Activity {
  private static final String REPOSITORY = "https://repo.example/gallery-memories";

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    ScrollView root = new ScrollView(this);
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    // Padding is given in dp and converted to pixels, e.g. 24 dp at density 2.75 becomes 66 px.
    page.setPadding(dp(24), dp(48), dp(24), dp(24));
    root.addView(page);
    text(page, R.string.app_name, 30, true, 8);
    // Dark mode is read once and passed to both link helpers, so the links above and below the
    // text match.
    boolean dark = CommunityLinks.systemDark(this);
    CommunityLinks.first(this, page, dark);
    text(page, R.string.description, 16, false, 22);
    text(page, R.string.developer, 15, true, 4);
    text(page, R.string.version, 14, false, 13);
    CommunityLinks.add(this, page, REPOSITORY, dark);
    setContentView(root);
  }

  static void open(Activity activity) {
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(REPOSITORY)));
    } catch (ActivityNotFoundException ignored) {
      // startActivity throws when nothing handles ACTION_VIEW for the link, so the toast appears
      // instead of a crash.
      Toast.makeText(activity, R.string.no_browser, Toast.LENGTH_SHORT).show();
    }
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private void text(LinearLayout page, int value, int size, boolean bold, int after) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    // Only bottom padding is set, so after is the gap in dp below this text.
    view.setPadding(0, 0, 0, dp(after));
    page.addView(view);
  }
}
