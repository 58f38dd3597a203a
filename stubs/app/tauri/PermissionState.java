/*
 * Stand-in for Tauri's Android plugin API (app.tauri), which no package registry serves. Written
 * from how this app calls it, so the plugin code compiles and runs here.
 */
package app.tauri;

/**
 * Whether the Android permissions behind a plugin alias are held.
 */
public enum PermissionState {
    /** Every permission of the alias is granted. */
    GRANTED,
    /** At least one permission is missing, so the user would be asked. */
    PROMPT
}
