/*
 * Wraps a bound service in a Binder, so a client in the same process can reach the service object
 * itself after binding.
 */
package com.MiviVan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return from onBind. It holds its service only
 * weakly, so a client that outlives the service reads null from serviceReference.get().
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
