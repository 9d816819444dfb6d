/*
 * Holds its service only weakly, so a client that keeps the binder does not keep the service
 * alive, and serviceRef.get() can then return null.
 */
package com.mivorio.dev844351.app976472;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: a client in the same process takes the service from serviceRef.
 */
public class ServiceBinder<S extends Service> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
