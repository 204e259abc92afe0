package com.welvolor.android.event;

/**
 * Single-value callback; one method, so callers may pass a lambda.
 */
public interface BRValueListener<T> {

    /**
     * May be called more than once; BRUIPermission answers again on later results when finish is
     * false.
     */
    void onValue(T value);

}
