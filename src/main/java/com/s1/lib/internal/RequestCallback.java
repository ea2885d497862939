package com.s1.lib.internal;

public interface RequestCallback {

    /**
     * The answer: the bean asked for, or the body's text when none was.
     */
    void onSuccess(Object response);

    void onError(ServerError error);
}
