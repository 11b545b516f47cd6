/*
 * Wraps a service in a Binder, so a client in the same process can cast the binder and reach the
 * service.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process; it gives them the service itself.
 */
public class LocalBinder<S> extends Binder {
    /**
     * Weak, so a client holding the binder does not keep the service alive; get() may return null
     * once the service is collected.
     */
    public final WeakReference<S> reference;

    public LocalBinder(S service) {
        reference = new WeakReference<S>(service);
    }
}
