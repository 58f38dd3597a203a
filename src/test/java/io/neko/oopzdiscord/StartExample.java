/*
 * Installs the keystore provider before the activity is built, idles the main looper so start-up
 * work runs, then sends an info action with an empty payload through a callback that only prints
 * the answer.
 */
package io.neko.oopzdiscord;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: Android creates MainActivity, then the plugin host calls execute("info") on
 * the plugin that MainActivity loaded, once, and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // Installed before the activity is created, so the activity's setup and the plugin both
        // run with the keystore provider in place.
        AndroidKeyStoreProvider.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        JSObject args = new JSObject().put("action", "info").put("payload", new JSObject());
        activity.plugin.execute(new Invoke(args, new Invoke.Callback() {
            @Override
            public void resolve(JSObject data) {
                System.out.println("info resolved: " + data);
            }

            @Override
            public void reject(String message) {
                System.out.println("info rejected: " + message);
            }
        }));
        // Printed right after execute returns; no idle follows, so a reply delivered through
        // posted work is not waited for here.
        System.out.println("native core calls: " + Rust.calls);
    }
}
