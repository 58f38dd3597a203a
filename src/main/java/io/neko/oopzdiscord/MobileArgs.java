/*
 * Splits an execute call's arguments into its action name and a payload object, so an action
 * handler always gets a payload object to read.
 */
package io.neko.oopzdiscord;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The arguments of an execute call: the action's name and its payload object.
 */
public final class MobileArgs {
    public final String action;
    public final JSObject payload;

    public MobileArgs(String action, JSObject payload) {
        this.action = action;
        this.payload = payload;
    }

    public static MobileArgs parse(Invoke invoke) throws JSONException {
        JSObject args = invoke.getArgs();
        // A missing or non-object payload becomes an empty object, while a missing action makes
        // getString throw JSONException.
        JSONObject payload = args.optJSONObject("payload");
        return new MobileArgs(args.getString("action"), new JSObject(payload == null ? "{}" : payload.toString()));
    }
}
