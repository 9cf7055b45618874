/*
 * Lets a bound client reach the service object; the weak reference does not keep the service
 * alive, so get() may return null.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it only holds the service.
 */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
