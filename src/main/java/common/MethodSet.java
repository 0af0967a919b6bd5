/*
 * A set of three looked-up methods, as MethodCache holds them; nothing in the app looks any up.
 */
package common;

import java.lang.reflect.Method;

public final class MethodSet {
    public MethodSet(Method first, Method second, Method third) {
    }
}
