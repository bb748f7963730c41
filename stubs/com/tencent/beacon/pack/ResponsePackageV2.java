// Stand-in for the Tencent Beacon upload SDK's upload answer (outside code that cannot be had):
// it carries the server's time.
package com.tencent.beacon.pack;

public class ResponsePackageV2 {
    public long serverTime;

    public void writeTo(b_2 out) {
        out.write(0, serverTime);
    }

    public void readFrom(a_2 in) {
        serverTime = in.readLong(0);
    }
}
