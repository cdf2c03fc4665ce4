/*
 * Stand-in for the obfuscated RxJava 2 Action (io.reactivex.functions.Action): a() is run().
 */
package a.a.c;

import io.reactivex.functions.Action;

public interface a_2 extends Action {
    void a() throws Exception;

    @Override
    default void run() throws Exception {
        a();
    }
}
