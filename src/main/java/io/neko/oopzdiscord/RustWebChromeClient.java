/*
 * Bridges the web page's browser requests to Android UI and system activities. JS alert, confirm
 * and prompt become AlertDialogs whose buttons and cancel listeners complete the page's JsResult.
 * Capture permission requests are mapped to Android permissions and launched through a permission
 * launcher. File choosers are launched through an activity-result launcher. Each request stores
 * its handler in a listener field just before launching, so a result is meant for the latest
 * request and a new request replaces any earlier handler.
 */
package io.neko.oopzdiscord;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;

/**
 * Shows the page's JS dialogs, and takes its permission requests and file chooser through the
 * system. The result launchers are registered when the client is made, before the activity starts.
 */
public final class RustWebChromeClient extends WebChromeClient {
    public final ComponentActivity activity;
    public final ActivityResultLauncher<String[]> permissionLauncher;
    public final ActivityResultLauncher<Intent> activityLauncher;
    /**
     * Replaced by each onPermissionRequest.
     */
    public PermissionListener permissionListener;
    /**
     * Replaced by each onShowFileChooser.
     */
    public ActivityResultListener activityResultListener;

    public interface PermissionListener {
        void onResult(boolean granted);
    }

    public interface ActivityResultListener {
        void onResult(ActivityResult result);
    }

    public RustWebChromeClient(ComponentActivity activity) {
        this.activity = activity;
        // Both launchers get this client, so their results can reach whichever listener field is
        // current at that moment.
        permissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new PermissionResultCallback(this, 0));
        activityLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PermissionResultCallback(this, 1));
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The cancel listener also completes the result, so the page's script is not left blocked
        // when the dialog is dismissed without a button.
        new AlertDialog.Builder(activity).setMessage(message)
            .setPositiveButton(android.R.string.ok, new DialogResultListener(result, 0))
            .setOnCancelListener(new DialogCancelListener(result, 0)).show();
        // True tells WebView that this client shows the dialog and will answer the JsResult
        // itself.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // OK, Cancel and dismissal each get their own listener, so every way of closing the dialog
        // answers the page.
        new AlertDialog.Builder(activity).setMessage(message)
            .setPositiveButton(android.R.string.ok, new DialogResultListener(result, 2))
            .setNegativeButton(android.R.string.cancel, new DialogResultListener(result, 1))
            .setOnCancelListener(new DialogCancelListener(result, 1)).show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The field starts with the page's default value, and the OK listener reads its text when
        // pressed.
        EditText input = new EditText(activity);
        input.setText(defaultValue);
        new AlertDialog.Builder(activity).setMessage(message).setView(input)
            .setPositiveButton(android.R.string.ok, new PromptConfirmListener(input, result))
            .setNegativeButton(android.R.string.cancel, new DialogResultListener(result, 3))
            .setOnCancelListener(new DialogCancelListener(result, 2)).show();
        return true;
    }

    // The page's capture requests need the matching Android permissions; others need none.
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // For example, a request for audio and video capture asks for RECORD_AUDIO and CAMERA,
        // while other resources add nothing to the list.
        ArrayList<String> permissions = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.CAMERA);
            }
        }
        permissionListener = granted -> {
            if (granted) {
                // On success, every resource the page asked for is granted, including those that
                // needed no Android permission.
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        };
        permissionLauncher.launch(permissions.toArray(new String[0]));
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Only a single returned Uri is passed on. A cancelled pick or a result without data gives
        // null, which still answers the callback.
        activityResultListener = result -> {
            Intent data = result.getData();
            filePathCallback.onReceiveValue(result.getResultCode() == Activity.RESULT_OK && data != null && data.getData() != null
                ? new Uri[] {data.getData()} : null);
        };
        activityLauncher.launch(fileChooserParams.createIntent());
        // True means the callback will be answered later through the listener.
        return true;
    }
}
