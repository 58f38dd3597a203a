/*
 * Builds log tags: no parts gives Tauri, and parts a and b give Tauri/a/b.
 */
package io.neko.oopzdiscord;

import android.text.TextUtils;

public final class Logger {

    public static final class Companion {

        public static String buildTag(String... parts) {
            if (parts.length == 0) {
                return "Tauri";
            }
            return "Tauri/" + TextUtils.join("/", parts);
        }
    }
}
