/*
 * Lazily created, process-wide singleton around an unbounded blocking queue. Producers add jobs,
 * consumers block in take, and removeAllElements drops every job not yet taken.
 */
package com.bumptech.bumpapi.http;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The one job queue shared by every AsyncHttpQueue and its consumer threads.
 */
public class Q
{
	private static Q instance;
	private final LinkedBlockingQueue<AsyncHttpJob> jobs = new LinkedBlockingQueue<AsyncHttpJob>();

	public static synchronized Q getInstance()
	{
		// Being synchronized guarantees a single instance across threads.
		if (instance == null) instance = new Q();
		return instance;
	}

	public void addJob(AsyncHttpJob job)
	{
		jobs.add(job);
	}

	public void removeAllElements()
	{
		jobs.clear();
	}

	/**
	 * Blocks until a job is queued.
	 */
	public AsyncHttpJob take() throws InterruptedException
	{
		return jobs.take();
	}
}
