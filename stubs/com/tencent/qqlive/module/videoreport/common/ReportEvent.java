// Stand-in for the Tencent video-report event SDK's event (outside code that cannot be had): what
// it hands to the registered listener, the event's key and its params (public params and the
// event's own, in a map the listener may change).
package com.tencent.qqlive.module.videoreport.common;

import java.util.Map;

public class ReportEvent {
    public final String key;
    public final Map<String, Object> params;

    public ReportEvent(String key, Map<String, Object> params) {
        this.key = key;
        this.params = params;
    }
}
