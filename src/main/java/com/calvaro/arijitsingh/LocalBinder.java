package com.calvaro.arijitsingh;

import android.os.Binder;

/**
 * The binder a bound service hands out; a client in the same process gets the service from it.
 */
public final class LocalBinder<T> extends Binder {

    private final T service;

    LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
