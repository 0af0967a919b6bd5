/*
 * Immutable two-value holder whose equality and hash depend only on its two components.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

/** An immutable pair of two values; two pairs are equal if both components are equal. */
public final class Pair<A, B> implements Serializable {
    
    public final A first;
    public final B second;
    
    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
    
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Pair))
            return false;
        Pair pair = (Pair) other;
        return Intrinsics.areEqual(this.first, pair.first) && Intrinsics.areEqual(this.second, pair.second);
    }
    
    public int hashCode() {
        Object value = this.first;
        // For component hashes 2 and 3 the result is 2 * 31 + 3 = 65, and a null component counts
        // as 0.
        int result = ((value == null) ? 0 : value.hashCode()) * 31;
        value = this.second;
        return result + ((value == null) ? 0 : value.hashCode());
    }
    
    @Override
    public String toString() {
        return "(" + this.first + ", " + this.second + ')';
    }
}
