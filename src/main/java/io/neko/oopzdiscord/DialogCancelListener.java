/*
 * Settles a pending JavaScript dialog when the user cancels the native dialog instead of pressing
 * a button: the dialog is dismissed and the JsResult is cancelled, so the waiting page call
 * returns.
 */
package io.neko.oopzdiscord;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    /**
     * Selects a branch, yet every branch dismisses and cancels alike, so the value does not change
     * the outcome.
     */
    public final int kind;
    public final JsResult result;

    public DialogCancelListener(JsResult jsResult, int i) {
        this.kind = i;
        this.result = jsResult;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        JsResult jsResult = this.result;
        switch (this.kind) {
            case 0:
                dialogInterface.dismiss();
                jsResult.cancel();
                return;
            case 1:
                dialogInterface.dismiss();
                jsResult.cancel();
                return;
            default:
                dialogInterface.dismiss();
                jsResult.cancel();
                return;
        }
    }
}
