// Stand-in for the Tencent Beacon upload SDK's package reader (outside code that cannot be had):
// reads the tagged binary format that b_2 writes, field by field in the order written. A field
// with another tag or type, or data that ends early, is an error.
package com.tencent.beacon.pack;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class a_2 {
    private final ByteBuffer in;

    public a_2(byte[] data) {
        in = ByteBuffer.wrap(data);
    }

    public long readLong(int tag) {
        head(tag, b_2.LONG);
        return in.getLong();
    }

    public String readString(int tag) {
        head(tag, b_2.STRING);
        return string();
    }

    public Map<String, String> readMap(int tag) {
        head(tag, b_2.MAP);
        int size = in.getInt();
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            String key = string();
            map.put(key, string());
        }
        return map;
    }

    private void head(int tag, int type) {
        try {
            int gotTag = in.get();
            int gotType = in.get();
            if (gotTag != tag || gotType != type) {
                throw new IllegalStateException("field " + tag + "/" + type + " expected, found " + gotTag + "/" + gotType);
            }
        } catch (BufferUnderflowException e) {
            throw new IllegalStateException("data ends before field " + tag, e);
        }
    }

    private String string() {
        int length = in.getInt();
        if (length < 0 || length > in.remaining()) {
            throw new IllegalStateException("bad string length " + length);
        }
        byte[] bytes = new byte[length];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
