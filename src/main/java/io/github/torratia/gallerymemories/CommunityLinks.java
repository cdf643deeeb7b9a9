/*
 * Builds Telegram and GitHub link controls in code and appends them to a caller's LinearLayout. It
 * offers a one-time, dismissible banner (first) and a row of three link buttons (add). Both use
 * chip for styled buttons, slot for equal-width placement, tr for two-language text chosen by the
 * first locale, and dp for density scaling. Every click goes through open, which fires a VIEW
 * intent and shows a toast if nothing can handle it. The banner's shown flag is stored in private
 * SharedPreferences, so the banner appears at most once per install.
 */
package io.github.torratia.gallerymemories;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class CommunityLinks {
    /**
     * Renaming PREFS or PROMPT_SHOWN makes the banner appear again everywhere, because the stored
     * flag would no longer be found.
     */
    private static final String PREFS = "hyperos_lab_community";
    private static final String PROMPT_SHOWN = "update_channel_prompt_v1";
    private static final String CHANNEL = "https://updates.example/channel";
    private static final String CHAT = "https://updates.example/chat";
    private static final int TELEGRAM = 0xFF229ED9;
    private static final int LIGHT_ACCENT = 0xFF004C78;
    private static final int DARK_ACCENT = 0xFFA4DDFF;

    private CommunityLinks() {}

    /**
     * Only UI_MODE_NIGHT_YES counts as dark after masking uiMode's night bits, so NIGHT_NO and
     * NIGHT_UNDEFINED both give false.
     */
    static boolean systemDark(Activity host) {
        return (host.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Returns before touching parent once the flag is stored, so calling this on every screen
     * build is harmless.
     */
    static void first(Activity host, LinearLayout parent, boolean dark) {
        SharedPreferences preferences = host.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        if (preferences.getBoolean(PROMPT_SHOWN, false)) {
            return;
        }

        LinearLayout banner = new LinearLayout(host);
        banner.setOrientation(LinearLayout.VERTICAL);
        banner.setPadding(dp(host, 12), dp(host, 10), dp(host, 12), dp(host, 8));
        banner.setBackground(panel(
                host,
                dark ? 0xFF142B43 : 0xFFE7F4FF,
                dark ? 0xFF28587A : 0xFFB3D8F5,
                16));

        TextView label = new TextView(host);
        label.setText(tr(host, "Обновления в Telegram", "Get updates on Telegram"));
        label.setTextSize(15);
        label.setTextColor(dark ? 0xFFEDF8FF : 0xFF182B41);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setAccessibilityHeading(true);
        banner.addView(label);

        LinearLayout buttons = row(host);
        Button open = chip(host,
                tr(host, "Открыть канал", "Open channel"),
                tr(
                        host,
                        "Открыть канал Memories Club в Telegram",
                        "Open the Memories Club Telegram channel"),
                true,
                dark);
        // The banner is removed before the link launches, and both lambdas capture parent and
        // banner, so the banner must still be a child of parent when clicked.
        open.setOnClickListener(view -> {
            parent.removeView(banner);
            open(host, CHANNEL);
        });
        // The first chip gets no start margin and later chips get 6dp, so gaps appear only between
        // buttons.
        buttons.addView(open, slot(host, 0));

        Button dismiss = chip(host,
                tr(host, "Не сейчас", "Not now"), null, false, dark);
        dismiss.setOnClickListener(view -> parent.removeView(banner));
        buttons.addView(dismiss, slot(host, 6));
        banner.addView(buttons);

        LinearLayout.LayoutParams box = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        box.topMargin = dp(host, 10);
        parent.addView(banner, box);
        // The flag is written as soon as the banner is added, not when a button is tapped, so
        // leaving the screen without tapping still counts as shown.
        preferences.edit().putBoolean(PROMPT_SHOWN, true).apply();
    }

    /**
     * Adds a new row on every call with no duplicate check, so calling it twice on the same parent
     * gives two rows; repo goes to Uri.parse unchanged.
     */
    static void add(Activity host, LinearLayout parent, String repo, boolean dark) {
        LinearLayout buttons = row(host);

        // Passing false for channel gives the GitHub chip neutral text colour and no plane icon.
        Button code = chip(host, "GitHub",
                tr(host, "Репозиторий GitHub", "GitHub repository"), false, dark);
        code.setOnClickListener(view -> open(host, repo));
        buttons.addView(code, slot(host, 0));

        Button channel = chip(host, tr(host, "Канал", "Channel"),
                tr(host, "Канал обновлений Memories Club в Telegram",
                        "Memories Club updates channel on Telegram"), true, dark);
        channel.setOnClickListener(view -> open(host, CHANNEL));
        buttons.addView(channel, slot(host, 6));

        Button chat = chip(host, tr(host, "Чат", "Chat"),
                tr(host, "Чат Memories Club в Telegram",
                        "Memories Club discussion chat on Telegram"), true, dark);
        chat.setOnClickListener(view -> open(host, CHAT));
        buttons.addView(chat, slot(host, 6));

        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        row.topMargin = dp(host, 9);
        parent.addView(buttons, row);
    }

    private static LinearLayout row(Activity host) {
        LinearLayout row = new LinearLayout(host);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * Width 0 with weight 1 makes chips share the row equally; in add, the three chips split what
     * is left after the two 6dp gaps into thirds.
     */
    private static LinearLayout.LayoutParams slot(Activity host, int startMargin) {
        LinearLayout.LayoutParams slot = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1);
        slot.setMarginStart(dp(host, startMargin));
        return slot;
    }

    /**
     * channel picks the accent text colour and the leading plane icon; a null description leaves
     * the content description unset, so the visible text is announced.
     */
    private static Button chip(
            Activity host,
            String text,
            String description,
            boolean channel,
            boolean dark) {
        Button button = new Button(host);
        button.setAllCaps(false);
        button.setText(text);
        if (description != null) {
            button.setContentDescription(description);
        }
        button.setTextSize(13);
        button.setTextColor(channel ? (dark ? DARK_ACCENT : LIGHT_ACCENT)
                : (dark ? 0xFFECF4FF : 0xFF182B41));
        button.setLetterSpacing(0);
        button.setGravity(android.view.Gravity.CENTER);
        // Button keeps both a TextView minimum width and a View minimum width, so both are cleared
        // to let narrow chips shrink.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        // Both minimum heights are set to 48dp so each chip stays a full-size touch target even
        // with the small 3dp padding.
        button.setMinHeight(dp(host, 48));
        button.setMinimumHeight(dp(host, 48));
        button.setPadding(dp(host, 5), dp(host, 3), dp(host, 5), dp(host, 3));
        // Removing the state-list animator drops the default press elevation, so only the ripple
        // responds to touches.
        button.setStateListAnimator(null);

        GradientDrawable base = panel(
                host,
                dark ? 0xFF1A314A : 0xFFF4F9FE,
                dark ? 0xFF305579 : 0xFFBFD6EB,
                12);
        // With a null mask, the ripple is clipped to the content drawable, which gives it the
        // rounded outline of base.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(
                dark ? 0x3394CFFF : 0x33229ED9), base, null));
        if (channel) {
            Drawable plane = new Plane(dp(host, 18));
            // The relative start slot puts the icon on the right in right-to-left layouts;
            // intrinsic bounds use Plane's size of 18dp.
            button.setCompoundDrawablePadding(dp(host, 3));
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(plane, null, null, null);
        }
        return button;
    }

    /**
     * Catches a missing handler app and a refused launch, and shows a short toast so the tap never
     * crashes the host.
     */
    private static void open(Activity host, String link) {
        try {
            host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException | SecurityException exception) {
            Toast.makeText(
                    host,
                    tr(host, "Не удалось открыть ссылку",
                            "Couldn't open the link"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static GradientDrawable panel(
            Activity host,
            int color,
            int stroke,
            int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(host, radiusDp));
        drawable.setStroke(dp(host, 1), stroke);
        return drawable;
    }

    /**
     * Only the first configured locale is checked, and only the exact language code "ru" selects
     * Russian; every other language gets English.
     */
    private static String tr(Activity host, String russian, String english) {
        String language = host.getResources().getConfiguration()
                .getLocales()
                .get(0)
                .getLanguage();
        return "ru".equals(language) ? russian : english;
    }

    private static int dp(Activity host, int value) {
        // Rounds to the nearest pixel; for example, 12dp at density 2.75 gives 33px.
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    /** Telegram-style paper plane on a round badge, drawn in a 24x24 box. */
    private static final class Plane extends Drawable {
        /**
         * Both intrinsic width and height equal size, which makes the badge square at its natural
         * size.
         */
        private final int size;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path sheet;
        private int alpha = 255;

        /**
         * Path coordinates are in a 24-unit square; draw scales them to the real bounds, so the
         * path is built once and reused.
         */
        Plane(int size) {
            this.size = size;
            sheet = new Path();
            sheet.moveTo(5.1f, 11.6f);
            sheet.lineTo(17.5f, 6.7f);
            sheet.quadTo(18.4f, 6.4f, 18.2f, 7.5f);
            sheet.lineTo(16.2f, 17.1f);
            sheet.quadTo(16.0f, 18.0f, 15.3f, 17.5f);
            sheet.lineTo(12.2f, 15.3f);
            sheet.lineTo(10.7f, 16.8f);
            sheet.lineTo(10.8f, 13.9f);
            sheet.lineTo(16.0f, 9.2f);
            sheet.lineTo(9.4f, 13.2f);
            sheet.lineTo(5.3f, 12.1f);
            sheet.quadTo(4.6f, 11.9f, 5.1f, 11.6f);
            sheet.close();
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void draw(Canvas canvas) {
            // Skips drawing while bounds are empty, which also avoids a zero scale.
            if (getBounds().isEmpty()) {
                return;
            }
            int saved = canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            // For example, 54px bounds (18dp at density 3) give a scale of 2.25, so the radius-11
            // circle is drawn 49.5px wide.
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            paint.setColor(TELEGRAM);
            // setColor resets the paint's alpha, so the stored alpha is applied again after each
            // colour change.
            paint.setAlpha(alpha);
            canvas.drawCircle(12f, 12f, 11f, paint);
            paint.setColor(Color.WHITE);
            paint.setAlpha(alpha);
            canvas.drawPath(sheet, paint);
            canvas.restoreToCount(saved);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the round badge leaves the box corners transparent
            // and alpha can be lowered.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter color) {
            // The filter is set on the single shared paint, so it tints both the circle and the
            // plane.
            paint.setColorFilter(color);
            invalidateSelf();
        }
    }
}
