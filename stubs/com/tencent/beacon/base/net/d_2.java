// Stand-in for the Tencent Beacon upload SDK's failure record (outside code that cannot be had):
// what a net adapter hands to Callback.onFailure.
package com.tencent.beacon.base.net;

public class d_2 {
    public final String tag;
    public final String code;
    public final int errorCode;
    public final String message;
    public final Throwable cause;

    public d_2(String tag, String code, int errorCode, String message, Throwable cause) {
        this.tag = tag;
        this.code = code;
        this.errorCode = errorCode;
        this.message = message;
        this.cause = cause;
    }

    @Override
    public String toString() {
        return tag + " " + code + "/" + errorCode + ": " + message;
    }
}
