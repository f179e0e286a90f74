package com.bumptech.bumpapi.http;

public final class AsyncHttpQueue
{

    // maximum number of threads to execute.
    private static final int NUM_OF_THREADS = 5;
    private static volatile AsyncHttpQueue instance = null;
    private Thread[] _threads;
    private static boolean validHttpRequest = false;

    public static boolean isValidHttpRequest()
	{
		return validHttpRequest;
	}
    private Q q = null;

    public static AsyncHttpQueue getInstance()
    {
    	if (instance == null) {
            synchronized (AsyncHttpQueue.class) {
                if (instance == null) instance = new AsyncHttpQueue();
            }
        }
    	return instance;
       
    }

    /**
     * Starts five consumer threads sharing one Q; they run as soon as the first instance exists.
     */
    private AsyncHttpQueue()
    {
    	_threads = new Thread[NUM_OF_THREADS];
    	q = Q.getInstance();
    	for(int i=0;i<NUM_OF_THREADS;i++)
    	{
            _threads[i] = new HttpJobConsumerQ(q);
            _threads[i].start();
        }
    }
    
    /**
     * Drops pending jobs and interrupts consumers; clearing instance makes the next getInstance
     * build a new queue and new threads.
     */
    public void shutDown()
    {
	    q.removeAllElements();
	    for(int i=0;i<NUM_OF_THREADS;i++)
	    {
		 _threads[i].interrupt();
	    }
	     instance = null;		
    }

    public void submitJob(final AsyncHttpJob job)
    {
    	// Null jobs are ignored. The flag records that a job was submitted since the last
    	// removeAllJobFromQ.
    	if(job != null)
    	{
    		if(validHttpRequest == false)
    		{
    			validHttpRequest = true;
    		}
    		q.addJob(job);
    	}
    }
    
    public void removeAllJobFromQ()
    {
    	q.removeAllElements();    	
    	// isValidHttpRequest reports false until the next submitJob.
    	validHttpRequest = false;
    }
    
    /*This method represents the condition when user has submitted the job and then tried to cancel it before the requested job is done/called.It simply sets the 
     * field on the job to indicate the request must not be processed further.
     * Params:AsyncHttpJob:Job to be cancelled
     * Retval: true if the job was marked as cancelled, false if the job is null.
     */
    public boolean cancelJob(AsyncHttpJob job)
    {
    	boolean cancelled = false;
    	if(job != null)
    	{
			job.setCancelJob(true);
			cancelled = true;    		
    	}
    	return cancelled;
    }

	
	
}
