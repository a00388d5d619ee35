package com.ralrera.rashed;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service through a reference that does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> reference;

	public ServiceBinder( T service )
	{
		reference = new WeakReference<T>( service );
	}
}
