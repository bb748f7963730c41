/*
 * Copies the game's event map when built, so the caller's later edits are not seen; a null map
 * stays null, and getMapUserExtraData then returns null.
 */
package com.melredor.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * An event the game submits: "eventName" plus the event's own values (roleId, roleLevel, logEvent,
 * eventToken, topic, ...).
 */
public class MLUserExtraData {

    private final Map<String, String> mapUserExtraData;

    public MLUserExtraData(Map<String, String> data) {
        mapUserExtraData = data == null ? null : new HashMap<String, String>(data);
    }

    public Map<String, String> getMapUserExtraData() {
        return mapUserExtraData;
    }
}
