/*
 * Sends one HTTP request described by an HttpJob and returns the response body stream. Timeouts,
 * caching and the multipart content type come from the job, and the start time is stamped on it. A
 * non-null request body is written before the response is read. Any failure closes the connection
 * and is rethrown as HttpException.
 */
package com.bumptech.bumpapi.http;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AndroidHttpImpl
 {
	
	public static int MAX_FIELDS_PER_POST = 4;

    /**
     * The returned stream stays tied to the open connection, so the caller must read and close it.
     */
    public InputStream doRequest(HttpJob httpJob) throws HttpException {

        InputStream inputStream;
        HttpURLConnection conn = null;
        try {

            URL url = new URL(httpJob.getUrl());

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Connection", "Keep-Alive");
           
            // One job timeout bounds both connecting and each read.
            conn.setReadTimeout(httpJob.getTimeout());
            conn.setConnectTimeout(httpJob.getTimeout());
            
            conn.setUseCaches(httpJob.isAllowCaching());
           
            conn.setDefaultUseCaches(true);
            
			// Stamped before any body is sent, so the time covers the upload and the wait for the
			// response.
			httpJob.setJobStartTime(System.currentTimeMillis());

            if (httpJob.isMultipart()) {
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + httpJob.getPostBoundary());
            }
            // With a null body no output is enabled and the connection keeps its default method;
            // enabling output makes it a POST.
            if(httpJob.getRequestBody() != null){
            	conn.setDoOutput(true);
            	conn.connect();
            	BufferedOutputStream out = new BufferedOutputStream (conn.getOutputStream(), 1000);
            	out.write(httpJob.getRequestBody());
            	// A multipart body must already hold every part with its opening delimiter; only the
            	// final closing delimiter is written here. Any other body is sent as it is.
            	if (httpJob.isMultipart()) {
            		String end = "\r\n--" + httpJob.getPostBoundary() + "--\r\n";
            		out.write(end.getBytes("UTF-8"));
            	}
            	out.close();
            }
            // This call waits for the response status and headers; an error status makes it throw,
            // which leads to the catch below.
            inputStream = conn.getInputStream();
            
            

        } catch (Exception e) {
        	e.printStackTrace();
        	// conn is still null here if the URL was malformed or opening the connection failed.
        	if (conn != null) conn.disconnect();
            throw new HttpException("Exception while doing http request: " + e.getCause());
        }

        return inputStream;
    }


 }
