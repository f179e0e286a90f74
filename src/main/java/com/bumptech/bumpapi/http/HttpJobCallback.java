/*
 * Receives an asynchronous job's outcome: the response stream or the failure.
 */
package com.bumptech.bumpapi.http;

import java.io.InputStream;

public interface HttpJobCallback {

    void asyncSuccessForUrl(HttpJob httpJob, InputStream is);

    void asyncFailureForUrl(HttpJob httpJob, Exception e);

}
