/*
 * A class with no members; nothing in it runs.
 */
package io.neko.oopzdiscord;

public final class WryActivityKt {
}
