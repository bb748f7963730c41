// Stand-in for the Tencent Beacon upload SDK's event record (outside code that cannot be had):
// one reported event, its code, the client IP (when known) and its params.
package com.tencent.beacon.pack;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventRecordV2 {
    public String eventCode = "";
    public String srcIp = "";
    public Map<String, String> params = new LinkedHashMap<>();

    public void writeTo(b_2 out) {
        out.write(0, eventCode);
        out.write(1, srcIp);
        out.write(2, params);
    }

    public void readFrom(a_2 in) {
        eventCode = in.readString(0);
        srcIp = in.readString(1);
        params = in.readMap(2);
    }
}
