package com.welvolor.android.event;

/**
 * OAID 回调
 */
public interface BROAIDListener {

    /**
     * An empty id means no value could be read.
     */
    void onFinished(String oaid);

}
