// Stand-in for the Tencent Beacon upload SDK's HTTP response (outside code that cannot be had):
// the reply a net adapter got, with a body the adapter may replace.
package com.tencent.beacon.base.net;

import java.util.List;
import java.util.Map;

public class BResponse {
    public final Map<String, List<String>> headers;
    public final int code;
    public final String message;
    public byte[] body;

    public BResponse(Map<String, List<String>> headers, int code, String message, byte[] body) {
        this.headers = headers;
        this.code = code;
        this.message = message;
        this.body = body;
    }
}
