/*
 * A generic Binder carrying one service instance, so a caller in the same process can cast the
 * IBinder it receives and call getService.
 */
package com.renmerix.ilayaraja.romantic.vol02.songs;

import android.os.Binder;

/**
 * The Binder that a service returns from onBind: it hands the service to the bound caller.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
