/*
 * showDialog puts a ScrollView of RadioButton rows under the title and checks the row at
 * checkedIndex, so an index out of range checks none. Each row dismisses the dialog before it
 * calls the listener.
 */
package com.transsion.ossdk.dialog;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;

/**
 * Stand-in for the bottom-sheet dialog SDK's single-choice list (see TalpaOssdkBottomDialog): a
 * title and one row per item, the checked one marked. Tapping a row dismisses the dialog and
 * calls the listener with the position and the item's text as a String.
 */
public class TalpaOssdkListSingleCheckBottomDialog extends TalpaOssdkBottomDialog {

    protected TalpaOssdkListSingleCheckBottomDialog(Activity activity, String title) {
        super(activity, title);
    }

    public static TalpaOssdkListSingleCheckBottomDialog showDialog(Activity activity, CharSequence[] items, String title,
                                                                   int checkedIndex,
                                                                   OnDialogItemSelectListener listener) {
        TalpaOssdkListSingleCheckBottomDialog dialog = new TalpaOssdkListSingleCheckBottomDialog(activity, title);
        LinearLayout rows = dialog.addRows();
        for (int i = 0; i < items.length; i++) {
            RadioButton row = dialog.addRow(rows, items[i], i == checkedIndex);
            dialog.onRowTap(row, i, items[i].toString(), listener);
        }
        dialog.show();
        return dialog;
    }

    protected LinearLayout addRows() {
        LinearLayout rows = new LinearLayout(getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(rows);
        content.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return rows;
    }

    protected RadioButton addRow(LinearLayout rows, CharSequence text, boolean checked) {
        RadioButton row = new RadioButton(getContext());
        row.setText(text);
        row.setChecked(checked);
        row.setMinHeight(dp(48));
        rows.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    protected void onRowTap(View row, final int position, final Object item, final OnDialogItemSelectListener listener) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onDialogItemSelect(position, item);
                }
            }
        });
    }
}
