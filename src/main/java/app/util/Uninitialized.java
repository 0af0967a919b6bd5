/*
 * Marks a SynchronizedLazy whose value is not computed yet.
 */
package app.util;

public final class Uninitialized {
    public static final Uninitialized INSTANCE = new Uninitialized();
}
