/*
 * Stand-in for Tauri's Android plugin API (app.tauri), which no package registry serves. Written
 * from how this app calls it, so the plugin code compiles and runs here.
 */
package app.tauri.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One permission alias of a plugin: the Android permission strings it stands for.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String[] strings();

    String alias();
}
