/*
 * Empty final class with one type parameter, Request, and no members.
 */
package io.neko.oopzdiscord;

public final class CaptureRequestOwner<Request> {
}
