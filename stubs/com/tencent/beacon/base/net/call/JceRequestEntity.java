// Stand-in for the Tencent Beacon upload SDK's packed upload request (outside code that cannot be
// had): HTTP headers (mutable, the adapter adds to them) and the encoded RequestPackageV2.
package com.tencent.beacon.base.net.call;

import java.util.HashMap;
import java.util.Map;

public class JceRequestEntity {
    public final Map<String, String> header;
    public final byte[] content;

    public JceRequestEntity(Map<String, String> header, byte[] content) {
        this.header = new HashMap<>(header);
        this.content = content;
    }
}
