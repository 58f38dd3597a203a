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
 * Marks a method the web side can call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {
}
