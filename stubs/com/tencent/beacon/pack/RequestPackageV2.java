// Stand-in for the Tencent Beacon upload SDK's upload package (outside code that cannot be had):
// a batch of events.
package com.tencent.beacon.pack;

import java.util.ArrayList;

public class RequestPackageV2 {
    public ArrayList<EventRecordV2> events = new ArrayList<>();

    public void writeTo(b_2 out) {
        out.write(0, events.size());
        for (EventRecordV2 event : events) {
            event.writeTo(out);
        }
    }

    public void readFrom(a_2 in) {
        long count = in.readLong(0);
        ArrayList<EventRecordV2> read = new ArrayList<>();
        for (long i = 0; i < count; i++) {
            EventRecordV2 event = new EventRecordV2();
            event.readFrom(in);
            read.add(event);
        }
        events = read;
    }
}
