/*
 * Lets a bound client reach the service through serviceRef; get() returns null once the service
 * has been collected.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound service to its clients; the service is held weakly so that a client
 * does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
