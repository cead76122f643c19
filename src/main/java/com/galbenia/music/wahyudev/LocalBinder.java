package com.galbenia.music.wahyudev;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services (AudioService, AudioCacheService). It only carries
 * a weak reference to the service, so a client holding the binder does not keep a destroyed
 * service alive; get() then returns null, which the clients check for.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
