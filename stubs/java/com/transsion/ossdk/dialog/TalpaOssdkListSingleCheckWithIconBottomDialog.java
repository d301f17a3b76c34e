package com.transsion.ossdk.dialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.transsion.ossdk.dialog.data.TalpaOssdkDialogIconItemData;

import java.util.ArrayList;

/**
 * Stand-in for the bottom-sheet dialog SDK's single-choice list with icons (see
 * TalpaOssdkBottomDialog): as TalpaOssdkListSingleCheckBottomDialog, with each row's icon before
 * its text; the listener gets the row's TalpaOssdkDialogIconItemData.
 */
public class TalpaOssdkListSingleCheckWithIconBottomDialog extends TalpaOssdkListSingleCheckBottomDialog {

    private TalpaOssdkListSingleCheckWithIconBottomDialog(Activity activity, String title) {
        super(activity, title);
    }

    public static TalpaOssdkListSingleCheckWithIconBottomDialog showIconListDialog(Activity activity,
                                                                                   ArrayList<TalpaOssdkDialogIconItemData> items,
                                                                                   int checkedIndex, String title,
                                                                                   OnDialogItemSelectListener listener) {
        TalpaOssdkListSingleCheckWithIconBottomDialog dialog = new TalpaOssdkListSingleCheckWithIconBottomDialog(activity, title);
        LinearLayout rows = dialog.addRows();
        for (int i = 0; i < items.size(); i++) {
            TalpaOssdkDialogIconItemData item = items.get(i);
            String text = item.getSubText() != null ? item.getText() + "\n" + item.getSubText() : item.getText();
            RadioButton row = dialog.addRow(rows, text, i == checkedIndex || item.isChecked());
            if (item.getIconRes() != 0) {
                Drawable icon = activity.getResources().getDrawable(item.getIconRes(), activity.getTheme());
                int size = dialog.dp(40);
                icon.setBounds(0, 0, size, size);
                row.setCompoundDrawables(icon, null, null, null);
                row.setCompoundDrawablePadding(dialog.dp(12));
            }
            dialog.onRowTap(row, i, item, listener);
        }
        dialog.show();
        return dialog;
    }
}
