/*
 * Handles the confirm button of a native prompt dialog: it dismisses the dialog, trims the typed
 * text at both ends and confirms the JsPromptResult with that text.
 */
package io.neko.oopzdiscord;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class PromptConfirmListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final JsPromptResult result;

    public PromptConfirmListener(EditText editText, JsPromptResult jsPromptResult) {
        this.input = editText;
        this.result = jsPromptResult;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        String obj = this.input.getText().toString();
        // Trim leading and trailing characters <= ' '
        int length2 = obj.length() - 1;
        // False while the start index is still advancing; once a kept character is found the loop
        // moves the end inward instead.
        boolean z = false;
        int i3 = 0;
        // Example: "  ab \n" moves the start to 2 and the end from 5 to 3, confirming "ab";
        // all-blank input moves the start past the end and confirms "".
        while (i3 <= length2) {
            boolean z2 = obj.charAt(!z ? i3 : length2) <= ' ' || obj.charAt(!z ? i3 : length2) == ' ';
            if (!z) {
                if (!z2) {
                    z = true;
                } else {
                    i3++;
                }
            } else if (!z2) {
                break;
            } else {
                length2--;
            }
        }
        this.result.confirm(obj.subSequence(i3, length2 + 1).toString());
    }
}
