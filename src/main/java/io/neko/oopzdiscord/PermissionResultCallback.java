/*
 * Routes Activity Result callbacks back to RustWebChromeClient. Kind 0 takes a map from permission
 * to granted flag and tells permissionListener whether every entry was granted; any other kind
 * hands the ActivityResult to activityResultListener. In both cases nothing happens while the
 * matching listener is null.
 */
package io.neko.oopzdiscord;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;
import java.util.Set;

public final class PermissionResultCallback implements ActivityResultCallback {
    public final int kind;
    public final RustWebChromeClient client;

    public PermissionResultCallback(RustWebChromeClient rustWebChromeClient, int i) {
        this.kind = i;
        this.client = rustWebChromeClient;
    }

    @Override
    public final void onActivityResult(Object obj) {
        switch (this.kind) {
            case 0:
                Map map = (Map) obj;
                if (this.client.permissionListener != null) {
                    // Starts true, so an empty map reports true; one denied entry makes it false,
                    // e.g. {CAMERA: true, RECORD_AUDIO: false} gives false. The loop does not stop
                    // early, but the answer is the same.
                    boolean allGranted = true;
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        if (!((Boolean) entry.getValue()).booleanValue()) {
                            allGranted = false;
                        }
                    }
                    RustWebChromeClient.PermissionListener permissionListener = this.client.permissionListener;
                    permissionListener.onResult(allGranted);
                    return;
                }
                return;
            default:
                ActivityResult activityResult = (ActivityResult) obj;
                RustWebChromeClient.ActivityResultListener activityResultListener = this.client.activityResultListener;
                if (activityResultListener != null) {
                    activityResultListener.onResult(activityResult);
                    return;
                }
                return;
        }
    }
}
