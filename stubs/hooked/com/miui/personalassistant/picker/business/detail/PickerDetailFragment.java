/*
 * Stand-in for the hooked app's detail screen: a column with a title, the add button that
 * CatalogModule anchors to, and a footer; updateShow shows the item's package as the title.
 */
package com.miui.personalassistant.picker.business.detail;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.personalassistant.picker.business.detail.bean.PickerDetailResponseWrapper;

public class PickerDetailFragment {
    private final FrameLayout root;
    private final TextView title;

    public PickerDetailFragment(Context context) {
        root = new FrameLayout(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setId(2131362409);
        title = new TextView(context);
        column.addView(title);
        TextView add = new TextView(context);
        add.setId(2131363347);
        add.setText("Add to home screen");
        column.addView(add);
        TextView footer = new TextView(context);
        footer.setText("About this widget");
        column.addView(footer);
        root.addView(column);
    }

    public View getView() {
        return root;
    }

    void updateShow(PickerDetailResponseWrapper item) {
        title.setText(item.getAppPackage());
    }
}
