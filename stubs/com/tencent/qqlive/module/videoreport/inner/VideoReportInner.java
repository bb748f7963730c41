// Stand-in for the Tencent video-report event SDK (outside code that cannot be had): it keeps the
// public params and delivers each custom event, with the public params and then the event's own
// (which win on a clash), to the registered listener, on the caller's thread. With no listener the
// event is dropped.
package com.tencent.qqlive.module.videoreport.inner;

import app.event.CustomEvent;
import app.event.ReportEventListener;
import com.tencent.qqlive.module.videoreport.common.ReportEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VideoReportInner {
    private static final VideoReportInner INSTANCE = new VideoReportInner();

    private final Map<String, Object> publicParams = new ConcurrentHashMap<>();
    private volatile ReportEventListener listener;

    private VideoReportInner() {
    }

    public static VideoReportInner getInstance() {
        return INSTANCE;
    }

    public void setPublicParam(String key, Object value) {
        publicParams.put(key, value);
    }

    public void setReportEventListener(ReportEventListener listener) {
        this.listener = listener;
    }

    public void reportCustomEvent(CustomEvent event) {
        ReportEventListener current = listener;
        if (current == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>(publicParams);
        params.putAll(event.getParams());
        current.handleEvent(new ReportEvent(event.getEventCode(), params));
    }
}
