/*
 * Wraps the Throwable of a failed operation so it can be compared, hashed and printed as a value.
 */
package app.util;

import f0.g_2;

import java.io.Serializable;

/** Holds the exception of a failed result. */
public final class Failure implements Serializable {
    
    public final Throwable exception;
 
    @Override
    public boolean equals(Object other) {
        return other instanceof Failure && g_2.a(this.exception, ((Failure) other).exception);
    }
    
    @Override
    public int hashCode() {
        // Uses the exception's own hash, consistent with equals, which compares only that field.
        return exception.hashCode();
    }
    
    @Override
     public String toString() {
        return "Failure(" + this.exception + ')';
    }
    
    public Failure(Throwable exception) {
        g_2.e(exception, "exception");
        this.exception = exception;
    }
}
