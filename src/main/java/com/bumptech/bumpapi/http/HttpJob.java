/*
 * Holds what one HTTP request needs: target URL, optional body, timeout, caching flag and
 * multipart boundary. It also keeps per-run state, a cancel flag and the start time the sender
 * stamps. The constructor sets a random request id and replaces a non-positive timeout with the
 * default. Setting a boundary is the only way to mark the job multipart.
 */
package com.bumptech.bumpapi.http;

import java.util.Random;

public class HttpJob
 {
	public byte[] getRequestBody() {
		return requestBody;
	}


	public void setRequestBody(byte[] requestBody) {
		this.requestBody = requestBody;
	}


	private String jobTag;
	private String url;
	private byte[] requestBody;
	// Timeout in milliseconds, used when a non-positive timeout is given.
	public static final int DEFAULT_TIME_OUT_IN_MILLIS = 15000;
	private int timeout;

	private boolean allowCaching;
	
	private final String requestId;

    private boolean cancelJob = false;
	
	private double jobStartTime;

    private String postBoundary;
    private boolean isMultipart = false;
    
	
	public void setJobTag(String jobTag)
	{
		this.jobTag = jobTag;
	}

	public String getJobTag()
	{
		return jobTag;
	}
	

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isAllowCaching() {
		return allowCaching;
	}

	public void setAllowCaching(boolean allowCaching) {
		this.allowCaching = allowCaching;
	}
	
	public String getRequestId() {
		return requestId;
	}

	public HttpJob (String url, int timeOutInMillis, boolean allowCaching)
	{
		// A random number below 100000 kept as text, so two jobs can share an id.
		requestId = String.valueOf( ( new Random() ).nextInt(100000));
		timeout = timeOutInMillis;
		// Example: a timeout of 0 or -5 becomes 15000 ms.
		if(timeOutInMillis <=0){
			timeout = DEFAULT_TIME_OUT_IN_MILLIS;
		}
		this.allowCaching = allowCaching;
		this.url = url;
	}
    protected boolean isCancelJob() {
        return cancelJob;
    }

    protected void setCancelJob(boolean cancelJob) {
        this.cancelJob = cancelJob;
    }
    
   
	public void setJobStartTime(double jobStartTime)
	{
		this.jobStartTime = jobStartTime;
	}
	
	public double getJobStartTime()
	{
		return jobStartTime;
	}


    public String getPostBoundary() {
        return postBoundary;
    }


    /**
     * Any call, even with null, marks the job multipart, and nothing clears that flag afterwards.
     */
    public void setPostBoundary(String postBoundary) {
        this.postBoundary = postBoundary;
        this.isMultipart = true;
    }
    
    public boolean isMultipart() {
		return isMultipart;
	}
    
 }
