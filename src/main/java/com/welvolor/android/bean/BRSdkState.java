/*
 * Immutable outcome of an SDK operation: one of three codes plus a message. Because the
 * constructor is private, instances come only from the success, cancel and error factories. Each
 * is* helper is true for exactly one code, and msg is stored as given, null included.
 */
package com.welvolor.android.bean;

public class BRSdkState {

    private final Code code;
    private final String msg;

    private BRSdkState(Code code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static BRSdkState success(String msg) {
        return new BRSdkState(Code.success, msg);
    }

    public static BRSdkState cancel(String msg) {
        return new BRSdkState(Code.cancel, msg);
    }

    public static BRSdkState error(String msg) {
        return new BRSdkState(Code.error, msg);
    }

    public Code getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isCancel(){
        return getCode() == Code.cancel;
    }

    public boolean isError(){
        return getCode() == Code.error;
    }

    public boolean isSuccess(){
        return getCode() == Code.success;
    }

    @Override
    public String toString() {
        return "BRSdkState{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }

    public enum Code {
        success,
        cancel,
        error;
    }
}
