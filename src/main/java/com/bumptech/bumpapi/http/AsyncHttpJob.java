/*
 * Extends HttpJob with a callback fixed at construction; HttpJobConsumerQ calls it with either the
 * response stream or the HttpException.
 */
package com.bumptech.bumpapi.http;

/**
 * An HttpJob run by AsyncHttpQueue's consumers, which hand its outcome to the callback.
 */
public class AsyncHttpJob extends HttpJob
{
	private final HttpJobCallback callback;

	public AsyncHttpJob(String url, int timeOutInMillis, boolean allowCaching, HttpJobCallback callback)
	{
		super(url, timeOutInMillis, allowCaching);
		this.callback = callback;
	}

	public HttpJobCallback getCallback()
	{
		return callback;
	}
}
