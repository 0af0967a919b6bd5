/*
 * Wraps the Throwable of a failed operation so it can be compared, hashed and printed as a value.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

/** Holds the exception of a failed result. */
public final class Failure implements Serializable {
    
    public final Throwable exception;
 
    @Override
    public boolean equals(Object other) {
        return other instanceof Failure && Intrinsics.areEqual(this.exception, ((Failure) other).exception);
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
        Intrinsics.checkNotNullParameter(exception, "exception");
        this.exception = exception;
    }
}
