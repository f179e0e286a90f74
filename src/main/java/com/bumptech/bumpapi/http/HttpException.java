/*
 * Checked exception that carries only a message about the failed request.
 */
package com.bumptech.bumpapi.http;

/**
 * Thrown by AndroidHttpImpl.doRequest when a request fails.
 */
public class HttpException extends Exception
{
	public HttpException(String message)
	{
		super(message);
	}
}
