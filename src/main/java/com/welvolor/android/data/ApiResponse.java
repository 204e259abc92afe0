package com.welvolor.android.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口返回数据<br>
 * The server answers every path with one JSON object: {@code {"code": 200, "msg": "...", "data": ...}},
 * where code 200 means success, msg is the text shown to the user and data is an object or, for
 * list endpoints, an array.
 */
public class ApiResponse {

    /**
     * 成功状态码
     */
    private static final int CODE_SUCCESS = 200;

    /**
     * The whole parsed reply; every getter reads from it again on each call.
     */
    private final JSONObject json;

    /**
     * Throws JSONException when the body is not a JSON object.
     */
    public ApiResponse(String body) throws JSONException {
        json = new JSONObject(body);
    }

    /**
     * A missing code counts as failure.
     */
    public boolean isSuccess() {
        // Any code other than 200 fails, including one that cannot be read as a number.
        return json.optInt("code", -1) == CODE_SUCCESS;
    }

    /**
     * Empty text when the server sent no message.
     */
    public String getMessage() {
        return json.optString("msg", "");
    }

    /**
     * Throws JSONException when data is missing, null or not an object.
     */
    public JSONObject getData() throws JSONException {
        return json.getJSONObject("data");
    }

    /**
     * Throws JSONException when data is missing, null or not an array.
     */
    public JSONArray getDataArray() throws JSONException {
        return json.getJSONArray("data");
    }

    @Override
    public String toString() {
        // Prints the parsed object again, so key order and spacing may differ from the received
        // body.
        return json.toString();
    }
}
