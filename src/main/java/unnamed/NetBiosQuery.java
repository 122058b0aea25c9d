/*
 * Each instance plays one role, chosen by its constructor. Built from a name, it uses encode to
 * write a node status request into a caller's buffer. Built from reply bytes, it uses toJson to
 * read a node status response into a device object. The other field stays null, so each method
 * needs the matching constructor.
 */
package unnamed;

import com.produvia.eprServer.eprUtils;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// A NetBIOS Name Service node status request (NBSTAT), or the response to one
public final class NetBiosQuery {
    private static final byte[] header = {0x4e, 0x42, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0};
    private String name;
    private byte[] reply;

    public NetBiosQuery(String name) {
        this.name = name;
    }

    public NetBiosQuery(byte[] reply) {
        this.reply = reply;
    }

    /**
     * Writes 50 bytes and returns that length: the 12-byte header, 1 length byte, 32 encoded name
     * bytes and 1 terminating zero, then 2 bytes of type and 2 of class. The buffer must hold at
     * least 50 bytes.
     */
    public int encode(byte[] buffer) {
        System.arraycopy(header, 0, buffer, 0, 12);
        int pos = 12;
        buffer[pos++] = 32;
        // first-level encoding: each nibble of the NUL-padded 16-byte name becomes a letter from 'A'
        for (int i = 0; i < 16; i++) {
            // Names shorter than 16 characters are padded with 0, which encodes as "AA", and
            // characters past the sixteenth are dropped. For example, "*" (0x2A) becomes "CK".
            int c = i < this.name.length() ? this.name.charAt(i) : 0;
            buffer[pos++] = (byte) ('A' + (c >> 4));
            buffer[pos++] = (byte) ('A' + (c & 15));
        }

        buffer[pos++] = 0;
        buffer[pos++] = 0;
        // Query type 0x0021 (NBSTAT), then class 0x0001 (IN).
        buffer[pos++] = 0x21;
        buffer[pos++] = 0;
        buffer[pos++] = 1;
        return pos;
    }

    public JSONObject toJson(String host) {
        byte[] data = this.reply;
        // Rejects a reply too short for the header plus one name byte, or one without the response
        // bit 0x80 in byte 2.
        if (data.length < 13 || (data[2] & 0x80) == 0) {
            return null;
        }

        // the answer's name: labels up to a zero byte, or a two-byte pointer
        int pos = 12;
        // Stops at the zero label, at a compression pointer (top two bits set) or at the end of
        // the data.
        while (pos < data.length && data[pos] != 0 && (data[pos] & 0xc0) != 0xc0) {
            pos += (data[pos] & 0xff) + 1;
        }

        // A pointer takes two bytes and the zero terminator takes one.
        pos += pos < data.length && data[pos] != 0 ? 2 : 1;
        // 11 bytes must follow: type, class, TTL, data length and the name count. The type must be
        // NBSTAT.
        if (pos + 11 > data.length || eprUtils.pack16(data[pos], data[pos + 1]) != 0x21) {
            return null;
        }

        pos += 10;
        int count = data[pos++] & 0xff;
        // Each name entry is 18 bytes (15 characters, 1 suffix byte, 2 flag bytes), and the MAC
        // follows in 6 bytes. With 3 names, 60 bytes must remain.
        if (pos + 18 * count + 6 > data.length) {
            return null;
        }

        JSONObject device = new JSONObject();
        device.put("ipAddress", host);
        for (int i = 0; i < count; i++, pos += 18) {
            // The top bit of the first flags byte marks a group name.
            String key = (data[pos + 16] & 0x80) != 0 ? "group" : "name";
            // Only entries with suffix 0x00 count, and only the first of each kind is kept.
            if (data[pos + 15] == 0 && !device.has(key)) {
                device.put(key, new String(data, pos, 15, StandardCharsets.US_ASCII).trim());
            }
        }

        // The MAC sits right after the last entry. %02x prints a negative byte as unsigned, so
        // (byte) 0xaa gives "aa".
        device.put("mac", String.format("%02x:%02x:%02x:%02x:%02x:%02x", data[pos], data[pos + 1], data[pos + 2], data[pos + 3], data[pos + 4], data[pos + 5]));
        return device;
    }
}
