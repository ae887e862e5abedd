/*
 * Passes a service to local clients through a weak reference, so holding the binder alone does not
 * keep the service alive.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service: it holds the service itself.
 */
public class AudioServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public AudioServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
