/*
 * Stand-in for the WMA (JSR 120) API, which no registry serves: only what the game calls.
 * It lives on the phone's side (the emulator's classpath), not in the game jar.
 */
package javax.wireless.messaging;

public interface Message {
}
