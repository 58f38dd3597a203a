/*
 * Button handler for native dialogs that answer a JavaScript dialog: it dismisses the dialog and
 * then settles the page's JsResult. Kinds 0 and 2 confirm, while kind 1 and any other value
 * cancel.
 */
package io.neko.oopzdiscord;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class DialogResultListener implements DialogInterface.OnClickListener {
    /**
     * Set by the creator per button; for example a listener built with 2 confirms and one built
     * with 5 cancels.
     */
    public final int kind;
    public final JsResult result;

    public DialogResultListener(JsResult jsResult, int i) {
        this.kind = i;
        this.result = jsResult;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        JsResult jsResult = this.result;
        switch (this.kind) {
            case 0:
                dialogInterface.dismiss();
                jsResult.confirm();
                return;
            case 1:
                dialogInterface.dismiss();
                jsResult.cancel();
                return;
            case 2:
                dialogInterface.dismiss();
                jsResult.confirm();
                return;
            default:
                dialogInterface.dismiss();
                jsResult.cancel();
                return;
        }
    }
}
