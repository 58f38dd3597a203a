/*
 * Owns the process-wide click inbox for message notifications and reads from it: currentActivation
 * reports the first stored click, under the same inbox lock that MainActivity.handleIntent takes
 * when it adds clicks.
 */
package io.neko.oopzdiscord;

import app.tauri.plugin.JSObject;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class MessageNotifications {
    public static final NotificationClickInbox inbox = new NotificationClickInbox();

    // Returns the value only if it is a non-empty string of at most maxLength characters.
    public static final String optLimitedString(JSONObject json, String key, int maxLength) {
        Object opt = json.opt(key);
        // Non-strings, including numbers and JSON null, give null, and so do empty strings; with
        // maxLength 4, abcd is kept and abcde gives null.
        if ((opt instanceof String) && ((CharSequence) opt).length() > 0) {
            String value = (String) opt;
            if (value.length() <= maxLength) {
                return value;
            }
        }
        return null;
    }

    public static JSObject currentActivation() throws JSONException {
        NotificationClickInbox clickInbox = MessageNotifications.inbox;
        NotificationClickInbox.Click click;
        synchronized (clickInbox) {
            // The first value in iteration order is taken; a LinkedHashMap's values view is not a
            // List, so the iterator branch is the one that runs for it.
            Iterable values = clickInbox.clicks.values();
            Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
            Object first = null;
            if (values instanceof List) {
                List list = (List) values;
                if (!list.isEmpty()) {
                    first = list.get(0);
                }
            } else {
                Iterator iterator = values.iterator();
                if (iterator.hasNext()) {
                    first = iterator.next();
                }
            }
            click = (NotificationClickInbox.Click) first;
        }
        // The click is only read, not removed, so calling again returns the same activation if
        // nothing else changes the inbox; with no click, activation is JSON null.
        return new JSObject().put("activation", click == null ? JSONObject.NULL : new JSONObject().put("id", click.id).put("target", new JSONObject(click.target)));
    }
}
