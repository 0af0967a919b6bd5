/*
 * Scans Throwable's public methods once, at class load, for an addSuppressed that takes exactly
 * one Throwable. It stores the match in addSuppressedMethod, or null if no method fits. A second
 * loop then scans for getSuppressed.
 */
package app.reflect;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public abstract class ThrowableMethods {
    public static final Method addSuppressedMethod;

    static {
        boolean matches;
        Method[] methods = Throwable.class.getMethods();
        Method method = null;
        Intrinsics.checkNotNull(methods);
        int length = methods.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                break;
            }
            Method candidate = methods[i];
            if (Intrinsics.areEqual(candidate.getName(), "addSuppressed")) {
                Class<?>[] parameterTypes = candidate.getParameterTypes();
                Intrinsics.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
                // An overload with zero or several parameters compares null against
                // Throwable.class, so only a single Throwable parameter can match.
                matches = Intrinsics.areEqual(parameterTypes.length == 1 ? parameterTypes[0] : null, Throwable.class);
            } else {
                matches = false;
            }
            if (matches) {
                method = candidate;
                break;
            }
            i++;
        }
        // Null when the loop reached length without a break.
        addSuppressedMethod = method;
        int count = methods.length;
        for (int j = 0; j < count; j++) {
            if (Intrinsics.areEqual(methods[j].getName(), "getSuppressed")) {
                break;
            }
        }
    }
}
