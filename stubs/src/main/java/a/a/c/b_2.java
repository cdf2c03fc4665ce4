/*
 * Stand-in for the obfuscated RxJava 2 Consumer (io.reactivex.functions.Consumer): a(value) is
 * accept(value).
 */
package a.a.c;

import io.reactivex.functions.Consumer;

public interface b_2<T> extends Consumer<T> {
    void a(T t) throws Exception;

    @Override
    default void accept(T t) throws Exception {
        a(t);
    }
}
