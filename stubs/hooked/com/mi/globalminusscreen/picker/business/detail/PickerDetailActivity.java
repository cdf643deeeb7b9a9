/*
 * Stand-in for the global app's detail screen: a frame holding a header row with its more label,
 * and a title that updateShow sets to the item's package.
 */
package com.mi.globalminusscreen.picker.business.detail;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mi.globalminusscreen.picker.business.detail.bean.PickerDetailResponseWrapper;

public class PickerDetailActivity extends Activity {
    private TextView title;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout frame = new FrameLayout(this);
        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(this);
        header.setId(2131428688);
        TextView more = new TextView(this);
        more.setId(2131428669);
        more.setText("More");
        header.addView(more);
        shell.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 56));
        title = new TextView(this);
        shell.addView(title);
        frame.addView(shell);
        setContentView(frame);
    }

    void updateShow(PickerDetailResponseWrapper item) {
        title.setText(item.getAppPackage());
    }
}
