/*
 * Stand-in for Tauri's Android plugin API (app.tauri), which no package registry serves. Written
 * from how this app calls it, so the plugin code compiles and runs here.
 */
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import app.tauri.PermissionState;
import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Permission;
import app.tauri.annotation.PermissionCallback;
import app.tauri.annotation.TauriPlugin;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base class of a native plugin bound to one activity. Permission requests and activity results
 * go through the activity's Activity Result API and come back to the plugin method named by the
 * caller. The plugin must be created while the activity is being created, before it starts, so
 * its launchers can be registered.
 */
public class Plugin {

    /**
     * A request waiting for its result: the invoke and the name of the method to call with it.
     */
    private static final class Pending {
        final Invoke invoke;
        final String callback;

        Pending(Invoke invoke, String callback) {
            this.invoke = invoke;
            this.callback = callback;
        }
    }

    private final Activity activity;
    private final ActivityResultLauncher<String[]> permissionLauncher;
    private final ActivityResultLauncher<Intent> activityLauncher;
    private Pending pendingPermission;
    private Pending pendingActivity;

    /**
     * When activity is a ComponentActivity, registers the launchers for permission requests and
     * activity results. Any other activity can still check permissions but not request them.
     */
    public Plugin(Activity activity) {
        this.activity = activity;
        if (activity instanceof ComponentActivity) {
            ComponentActivity owner = (ComponentActivity) activity;
            permissionLauncher = owner.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                granted -> onPermissionResult());
            activityLauncher = owner.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onActivityResult);
        } else {
            permissionLauncher = null;
            activityLauncher = null;
        }
    }

    /**
     * Called when the plugin is attached to its web view.
     */
    public void load(WebView webView) {
    }

    /**
     * Called when the activity that owns the plugin is destroyed.
     */
    public void onDestroy() {
    }

    /**
     * GRANTED when every Android permission of the alias is granted, otherwise PROMPT.
     */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionsOf(alias)) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /**
     * Asks the user for the permissions of the alias, then calls the @PermissionCallback method
     * named callback with invoke. A new request takes the place of one still waiting.
     */
    public void requestPermissionForAlias(String alias, Invoke invoke, String callback) {
        String[] permissions = permissionsOf(alias);
        if (permissionLauncher == null) {
            throw new IllegalStateException("Permission requests need a ComponentActivity");
        }
        // Set before launching: when everything is already granted the result arrives inside
        // launch().
        pendingPermission = new Pending(invoke, callback);
        try {
            permissionLauncher.launch(permissions);
        } catch (RuntimeException error) {
            pendingPermission = null;
            throw error;
        }
    }

    /**
     * Starts the activity of intent, then calls the @ActivityCallback method named callback with
     * invoke and the activity's result. A new one takes the place of one still waiting.
     */
    public void startActivityForResult(Invoke invoke, Intent intent, String callback) {
        if (activityLauncher == null) {
            throw new IllegalStateException("Activity results need a ComponentActivity");
        }
        pendingActivity = new Pending(invoke, callback);
        try {
            activityLauncher.launch(intent);
        } catch (RuntimeException error) {
            pendingActivity = null;
            throw error;
        }
    }

    private void onPermissionResult() {
        Pending pending = pendingPermission;
        if (pending == null) {
            return;
        }
        // Cleared first, so the callback may start the next request.
        pendingPermission = null;
        Method method = callbackMethod(pending.callback, PermissionCallback.class, Invoke.class);
        call(method, pending.invoke);
    }

    private void onActivityResult(ActivityResult result) {
        Pending pending = pendingActivity;
        if (pending == null) {
            return;
        }
        pendingActivity = null;
        Method method = callbackMethod(
            pending.callback, ActivityCallback.class, Invoke.class, ActivityResult.class);
        call(method, pending.invoke, result);
    }

    private String[] permissionsOf(String alias) {
        TauriPlugin plugin = getClass().getAnnotation(TauriPlugin.class);
        if (plugin != null) {
            for (Permission permission : plugin.permissions()) {
                if (permission.alias().equals(alias)) {
                    return permission.strings();
                }
            }
        }
        throw new IllegalArgumentException("Unknown permission alias: " + alias);
    }

    /**
     * Finds the method named name, which may be private, in the plugin class or a superclass, and
     * requires it to carry the given annotation.
     */
    private Method callbackMethod(
        String name, Class<? extends Annotation> annotation, Class<?>... parameters) {
        for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod(name, parameters);
                if (!method.isAnnotationPresent(annotation)) {
                    throw new IllegalStateException(
                        name + " is not annotated @" + annotation.getSimpleName());
                }
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                // Keep looking in the superclass.
            }
        }
        throw new IllegalStateException("No callback method " + name + " in " + getClass());
    }

    private void call(Method method, Object... arguments) {
        try {
            method.invoke(this, arguments);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        } catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }
}
