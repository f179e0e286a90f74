/*
 * A worker thread that takes jobs from Q, skips cancel jobs, runs the rest through
 * AndroidHttpImpl, and calls each job's callback with the result.
 */
package com.bumptech.bumpapi.http;

import java.io.InputStream;

/**
 * Runs jobs from the shared Q until interrupted, handing each outcome to the job's callback.
 */
public class HttpJobConsumerQ extends Thread
{
	private final Q q;

	public HttpJobConsumerQ(Q q)
	{
		this.q = q;
	}

	public void run()
	{
		while (!isInterrupted())
		{
			AsyncHttpJob job;
			try
			{
				job = q.take();
			}
			catch (InterruptedException e)
			{
				// An interrupt while blocked in take ends the thread.
				return;
			}
			if (job.isCancelJob()) continue;

			InputStream in;
			try
			{
				in = new AndroidHttpImpl().doRequest(job);
			}
			catch (HttpException e)
			{
				job.getCallback().asyncFailureForUrl(job, e);
				continue;
			}
			try
			{
				job.getCallback().asyncSuccessForUrl(job, in);
			}
			finally
			{
				// Closed once the callback returns or throws, so the callback must read the stream
				// before returning.
				try { in.close(); } catch (Exception e) { }
			}
		}
	}
}
