/*
 * Stand-in for Tauri's Android plugin API (app.tauri), which no package registry serves. Written
 * from how this app calls it, so the plugin code compiles and runs here.
 */
package app.tauri.plugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object passed between the web side and a plugin. The put methods return this JSObject,
 * so calls can be chained and the result passed on as a JSObject.
 */
public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    /**
     * Parses a JSON object text.
     */
    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String name, boolean value) throws JSONException {
        super.put(name, value);
        return this;
    }

    @Override
    public JSObject put(String name, int value) throws JSONException {
        super.put(name, value);
        return this;
    }

    @Override
    public JSObject put(String name, long value) throws JSONException {
        super.put(name, value);
        return this;
    }

    @Override
    public JSObject put(String name, double value) throws JSONException {
        super.put(name, value);
        return this;
    }

    @Override
    public JSObject put(String name, Object value) throws JSONException {
        super.put(name, value);
        return this;
    }
}
