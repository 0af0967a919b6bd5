/*
 * Computes a value on the first getValue call and caches it, using double-checked locking on the
 * instance itself.
 */
package app.util;

import a.j_2;

import f0.g_2;

import java.io.Serializable;

/** A value computed once by its initializer, with initialization guarded by a lock. */
public final class SynchronizedLazy implements Serializable {
   
    public j_2 initializer;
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
            j_2 _i = this.initializer;
            g_2.b(_i);
            Object typedValue = _i.a();
            this.value = typedValue;
            // Dropping the initializer releases what it references; if _i.a() throws, value stays
            // unset and the initializer is kept, so the next call retries.
            this.initializer = null;
            return typedValue;
        }
    }
    
    public SynchronizedLazy(j_2 initializer) {
        this.initializer = initializer;
        this.value = Uninitialized.INSTANCE;
        // Locking on the instance means outside code that synchronizes on this object also blocks
        // initialization.
        this.lock = this;
    }
}
