/*
 * Stand-in for the obfuscated RxJava 2 Functions (io.reactivex.internal.functions.Functions);
 * hands on to the real ones.
 */
package a.a.d.b;

import a.a.c.b_2;
import io.reactivex.internal.functions.Functions;

public final class a_2 {
    /**
     * Functions.ON_ERROR_MISSING.
     */
    public static final b_2<Throwable> b = Functions.ON_ERROR_MISSING::accept;
    /**
     * Functions.EMPTY_ACTION.
     */
    public static final a.a.c.a_2 a_4 = Functions.EMPTY_ACTION::run;

    /**
     * Functions.emptyConsumer().
     */
    public static <T> b_2<T> a() {
        return Functions.<T>emptyConsumer()::accept;
    }
}
