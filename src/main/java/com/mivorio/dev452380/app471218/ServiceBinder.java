/*
 * Hands a bound client its service through a weak reference, so the binder does not keep the
 * service reachable.
 */
package com.mivorio.dev452380.app471218;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
