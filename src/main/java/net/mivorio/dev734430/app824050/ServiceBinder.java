package net.mivorio.dev734430.app824050;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service's instance to its clients in the same process. */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so get() returns null once the service is gone; callers must check.
     */
    final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
