/*
 * Holds one shared MethodSet built from three nulls, plus a writable static cache.
 */
package app.lambda;

import common.MethodSet;

public abstract class MethodCache {
    public static final MethodSet EMPTY_METHODS = new MethodSet(null, null, null);
    public static MethodSet cache;
}
