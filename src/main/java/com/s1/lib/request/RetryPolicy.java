package com.s1.lib.request;

/**
 * A request's rule for trying again after a result.
 */
public interface RetryPolicy {

    boolean shouldRetry(RequestResult result);
}
