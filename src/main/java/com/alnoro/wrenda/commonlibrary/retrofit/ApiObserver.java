/*
 * Adapts an RxJava observer to three callbacks. Each item goes to onSuccess. An error goes to
 * onFailure with its message and then to onFinish, and normal completion also ends in onFinish.
 */
package com.alnoro.wrenda.commonlibrary.retrofit;

import retrofit2.HttpException;

public abstract class ApiObserver<M> extends io.reactivex.observers.DisposableObserver<M> {

    public abstract void onSuccess(M m);

    public abstract void onFailure(String msg);

    public abstract void onFinish();

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        // Both branches pass getMessage(), which may be null.
        if (e instanceof HttpException) {
            onFailure(((HttpException) e).getMessage());
        } else {
            onFailure(e.getMessage());
        }
        onFinish();
    }

    @Override
    public void onNext(M m) {
        onSuccess(m);
    }

    @Override
    public void onComplete() {
        onFinish();
    }

}
