/*
 * Stand-in for the obfuscated RxJava 2 ObjectHelper (io.reactivex.internal.functions.ObjectHelper).
 */
package a.a.d.b;

import io.reactivex.internal.functions.ObjectHelper;

public final class b_2 {
    /**
     * ObjectHelper.requireNonNull: throws NullPointerException with the message on null.
     */
    public static <T> T a(T object, String message) {
        return ObjectHelper.requireNonNull(object, message);
    }
}
