/*
 * Builds and shows a two-button alert from the caller's texts, passing the negative button to the
 * listener's onCancel and the positive one to onConfirm.
 */
package com.lormetia.music.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The update prompt: a title, a message, a button to update now and one for later.
 */
public class UpdateDialog {

    public interface UpdateDialogListener {
        void onConfirm();

        void onCancel();
    }

    private final Context context;
    /**
     * Holds the dialog of the latest show call; each call builds a new one and reassigns this
     * field.
     */
    private AlertDialog dialog;

    public UpdateDialog(Context context) {
        this.context = context;
    }

    /**
     * cancelable: whether Back or a tap outside may close the prompt without an answer.
     */
    public void show(String cancelText, String confirmText, String title, String content, boolean cancelable,
                     final UpdateDialogListener listener) {
        // With cancelable true, Back or a tap outside closes the dialog without reaching either
        // callback, since no cancel listener is set.
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(cancelable)
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // A null listener is allowed: the button then only closes the dialog.
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onConfirm();
                        }
                    }
                })
                .create();
        dialog.show();
    }
}
