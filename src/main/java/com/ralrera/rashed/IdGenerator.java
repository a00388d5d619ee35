package com.ralrera.rashed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh PendingIntent request code on every call.
 */
public final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
