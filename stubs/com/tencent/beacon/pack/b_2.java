// Stand-in for the Tencent Beacon upload SDK's package writer (outside code that cannot be had):
// a small tagged binary format. Each field is a tag byte, a type byte and the value, big-endian:
// a long as 8 bytes; a string as a 4-byte length and its UTF-8 bytes; a string map as a 4-byte
// count and its key and value strings. a_2 reads it back.
package com.tencent.beacon.pack;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class b_2 {
    static final int LONG = 0;
    static final int STRING = 1;
    static final int MAP = 2;

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(buffer);

    public void write(int tag, long value) {
        try {
            head(tag, LONG);
            out.writeLong(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void write(int tag, String value) {
        try {
            head(tag, STRING);
            string(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void write(int tag, Map<String, String> value) {
        try {
            head(tag, MAP);
            out.writeInt(value.size());
            for (Map.Entry<String, String> entry : value.entrySet()) {
                string(entry.getKey());
                string(entry.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The bytes written so far. */
    public byte[] b() {
        return buffer.toByteArray();
    }

    private void head(int tag, int type) throws IOException {
        out.writeByte(tag);
        out.writeByte(type);
    }

    private void string(String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }
}
