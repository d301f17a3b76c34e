/*
 * showDialog adds the message and then the second message, each only when not null, adds the
 * button row, shows the dialog and returns it; the shorter overload passes no second message.
 */
package com.transsion.ossdk.dialog;

import android.app.Activity;

import com.transsion.ossdk.dialog.view.TalpaOssdkDialogBtnContainer;

/**
 * Stand-in for the bottom-sheet dialog SDK's message dialog (see TalpaOssdkBottomDialog): a
 * title, a message, an optional second message and two buttons.
 */
public class TalpaOssdkContentBottomDialog extends TalpaOssdkBottomDialog {

    private TalpaOssdkContentBottomDialog(Activity activity, String title) {
        super(activity, title);
    }

    public static TalpaOssdkContentBottomDialog showDialog(Activity activity, String title, String message,
                                                           String negativeText, String positiveText,
                                                           TalpaOssdkDialogBtnContainer.DialogBtnClickListener negative,
                                                           TalpaOssdkDialogBtnContainer.DialogBtnClickListener positive) {
        return showDialog(activity, title, message, null, negativeText, positiveText, negative, positive);
    }

    public static TalpaOssdkContentBottomDialog showDialog(Activity activity, String title, String message,
                                                           String secondMessage,
                                                           String negativeText, String positiveText,
                                                           TalpaOssdkDialogBtnContainer.DialogBtnClickListener negative,
                                                           TalpaOssdkDialogBtnContainer.DialogBtnClickListener positive) {
        TalpaOssdkContentBottomDialog dialog = new TalpaOssdkContentBottomDialog(activity, title);
        if (message != null) {
            dialog.addText(message);
        }
        if (secondMessage != null) {
            dialog.addText(secondMessage);
        }
        dialog.addButtons(negativeText, negative, positiveText, positive);
        dialog.show();
        return dialog;
    }
}
