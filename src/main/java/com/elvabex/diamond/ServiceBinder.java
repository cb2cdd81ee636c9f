package com.elvabex.diamond;

import android.os.Binder;

import java.lang.ref.WeakReference;

// The binder the app's services hand to their clients: it only holds the service.
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
