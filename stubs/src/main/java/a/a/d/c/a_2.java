/*
 * Stand-in for the obfuscated RxJava 2 LambdaObserver (io.reactivex.internal.observers.LambdaObserver):
 * the observer built from onNext, onError, onComplete and onSubscribe; hands on to the real one.
 */
package a.a.d.c;

import a.a.c.b_2;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.observers.LambdaObserver;

public final class a_2<T> implements Observer<T> {
    private final LambdaObserver<T> observer;

    public a_2(b_2<? super T> onNext, b_2<? super Throwable> onError, a.a.c.a_2 onComplete, b_2<? super Disposable> onSubscribe) {
        this.observer = new LambdaObserver<>(onNext, onError, onComplete, onSubscribe);
    }

    @Override
    public void onSubscribe(Disposable d) {
        this.observer.onSubscribe(d);
    }

    @Override
    public void onNext(T t) {
        this.observer.onNext(t);
    }

    @Override
    public void onError(Throwable e) {
        this.observer.onError(e);
    }

    @Override
    public void onComplete() {
        this.observer.onComplete();
    }
}
