/*
 * Holds the service only weakly, so the binder does not keep it alive; get() can return null.
 */
package com.zalvolor.kalilhusarymp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound local service to its clients: {@code serviceRef.get()} is the service. */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
