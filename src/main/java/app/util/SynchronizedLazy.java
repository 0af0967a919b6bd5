/*
 * Computes a value on the first getValue call and caches it, using double-checked locking on the
 * instance itself.
 */
package app.util;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

/** A value computed once by its initializer, with initialization guarded by a lock. */
public final class SynchronizedLazy implements Serializable {
   
    public Function0 initializer;
    /**
     * Holds Uninitialized.INSTANCE until computed; being volatile lets the unlocked first read see
     * a fully published value.
     */
    public volatile Object value;
    public final Object lock;
    
    @Override
    public String toString() {
        return this.value != Uninitialized.INSTANCE ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
    }
    
    public Object getValue() {
        Object _v1 = this.value;
        if(_v1 != Uninitialized.INSTANCE) {
            return _v1;
        }
        // Rechecked under the lock because another thread may have finished initialization between
        // the first read and acquiring the lock.
        synchronized(lock) {
            Object _v2 = this.value;
            if(_v2 != Uninitialized.INSTANCE) {
                return _v2;
            }
            Function0 _i = this.initializer;
            Intrinsics.checkNotNull(_i);
            Object typedValue = _i.invoke();
            this.value = typedValue;
            // Dropping the initializer releases what it references; if _i.invoke() throws, value stays
            // unset and the initializer is kept, so the next call retries.
            this.initializer = null;
            return typedValue;
        }
    }
    
    public SynchronizedLazy(Function0 initializer) {
        this.initializer = initializer;
        this.value = Uninitialized.INSTANCE;
        // Locking on the instance means outside code that synchronizes on this object also blocks
        // initialization.
        this.lock = this;
    }
}
