package com.transsion.ossdk.dialog.data;

/**
 * Stand-in for the bottom-sheet dialog SDK's icon list row (see TalpaOssdkBottomDialog): an icon
 * resource, a text, an optional second line and whether the row starts checked.
 */
public class TalpaOssdkDialogIconItemData {

    final int iconRes;
    final String text;
    final String subText;
    final boolean checked;

    public TalpaOssdkDialogIconItemData(int iconRes, String text, String subText, boolean checked) {
        this.iconRes = iconRes;
        this.text = text;
        this.subText = subText;
        this.checked = checked;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getText() {
        return text;
    }

    public String getSubText() {
        return subText;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public String toString() {
        return text;
    }
}
