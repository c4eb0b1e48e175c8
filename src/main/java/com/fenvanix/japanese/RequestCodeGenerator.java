package com.fenvanix.japanese;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: a new one each call, so no two of them replace each other. */
public final class RequestCodeGenerator
{
	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodeGenerator()
	{
	}

	public static int next()
	{
		return lastCode.incrementAndGet();
	}
}
