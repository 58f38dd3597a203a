/*
 * Empty final holder class with no fields or methods.
 */
package io.neko.oopzdiscord;

public final class MediaStopAttemptsKt {
}
