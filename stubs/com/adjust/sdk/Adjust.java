// Stand-in for the Adjust attribution SDK (an ad service that can't be had here): keeps each
// tracked event in `tracked`.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    public static final List<AdjustEvent> tracked = new ArrayList<>();

    /**
     * Only appends the event to tracked, whereas Adjust itself passes the event on to be sent to
     * its servers.
     */
    public static synchronized void trackEvent(AdjustEvent event) {
        tracked.add(event);
    }
}
