package com.welvolor.android.error;

import com.welvolor.android.data.ApiResponse;

/**
 * A server answer whose code is not success; the message is the server's own text.
 */
public class BRResponseException extends Exception {

    public BRResponseException(ApiResponse response) {
        // The message is the server's msg text, empty when it sent none.
        super(response.getMessage());
    }
}
