/*
 * Stand-in for the obfuscated RxJava 2 Observable (io.reactivex.Observable) that the app was built
 * against; hands on to the real RxJava 2.
 */
package a.a;

import io.reactivex.Observable;
import io.reactivex.Observer;

public final class b_2<T> {
    private final Observable<T> source;

    public b_2(Observable<T> source) {
        this.source = source;
    }

    /**
     * Observable.subscribe(Observer).
     */
    public final void a(Observer<? super T> observer) {
        this.source.subscribe(observer);
    }
}
