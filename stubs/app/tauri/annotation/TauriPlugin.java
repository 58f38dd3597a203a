/*
 * Stand-in for Tauri's Android plugin API (app.tauri), which no package registry serves. Written
 * from how this app calls it, so the plugin code compiles and runs here.
 */
package app.tauri.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin class and names the permission aliases that Plugin.getPermissionState reads.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TauriPlugin {
    Permission[] permissions() default {};
}
