package unnamed;

import com.produvia.eprServer.eprUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONObject;

public final class NetBiosScanner extends Thread {
    /**
     * Holds the header fields and the variable parts of one SMB message: a count of 16-bit words
     * and a counted byte area. Multi-byte values are stored low byte first, matching
     * sendSmbRequest's layout.
     */
    static final class SmbPacket {
        byte command;
        int status;
        byte flags;
        short flags2;
        short processId;
        short userId;
        byte wordCount;
        short[] words;
        short byteCount;
        byte[] bytes;

        /**
         * Takes the whole received buffer including the 4-byte session header, so the command at
         * index 8 is header offset 4. Each pack16 call gets the high byte first, e.g. flags2 comes
         * from bytes 14 (low) and 15 (high). The pos increments add up to 37 by the word-count
         * byte, which is where the words begin.
         */
        SmbPacket(byte[] data) {
            int pos = 0;
            pos += 8;
            pos++;
            this.command = data[8];
            this.status = eprUtils.pack32(eprUtils.pack16(data[12], data[11]), eprUtils.pack16(data[10], data[9]));
            pos += 4;
            pos++;
            this.flags = data[13];
            this.flags2 = eprUtils.pack16(data[15], data[14]);
            pos += 16;
            this.processId = eprUtils.pack16(data[31], data[30]);
            pos += 2;
            this.userId = eprUtils.pack16(data[33], data[32]);
            pos += 4;
            pos++;
            this.wordCount = data[36];
            // wordCount is a signed byte, so a count above 127 reads as negative and no words are
            // parsed. With 3 words they occupy indices 37 to 42 and the byte count sits at 43 and
            // 44.
            if (this.wordCount > 0) {
                this.words = new short[this.wordCount];
                for (int i = 0; i < this.wordCount; i++) {
                    this.words[i] = eprUtils.pack16(data[pos + 1], data[pos]);
                    pos += 2;
                }
            }

            this.byteCount = eprUtils.pack16(data[pos + 1], data[pos]);
            pos += 2;
            // The byte count is clamped to what is left of the buffer, e.g. 1024 - 45 = 979. A
            // negative short leaves bytes null and the area empty.
            int available = Math.max(0, data.length - pos);
            if (this.byteCount > available) {
                this.byteCount = (short) available;
            }
            if (this.byteCount > 0) {
                this.bytes = new byte[this.byteCount];
                for (int i = 0; i < this.byteCount; i++) {
                    this.bytes[i] = data[pos++];
                }
            }
        }

        // 114: negotiate protocol, 115: session setup, 116: logoff
        SmbPacket(int command, int userId) {
            // Builds one of three fixed requests: 114, 115 or 116. Any other command goes to
            // eprUtils.abort.
            this.command = (byte) command;
            this.status = 0;
            this.flags = 24;
            this.flags2 = 24645;
            this.processId = 12345;
            this.userId = (short) userId;
            if (this.command == 114) {
                // The 14 bytes are one leading byte of 2, the 10 dialect characters, a terminating
                // 0, then a 2 and a 0. byteCount must equal this length if the string changes.
                String dialect = "NT LM 0.12";
                int pos = 0;
                this.wordCount = 0;
                this.byteCount = 14;
                this.bytes = new byte[14];
                this.bytes[pos++] = 2;
                for (byte b : dialect.getBytes()) {
                    this.bytes[pos++] = b;
                }

                this.bytes[pos++] = 0;
                this.bytes[pos++] = 2;
                this.bytes[pos] = 0;
                return;
            }

            if (this.command == 115) {
                String nativeOs = "Nmap";
                String nativeLanman = "Native Lanman";
                // The 23 bytes are 4 zeros, the 4 characters of nativeOs plus a 0, and the 13
                // characters of nativeLanman plus a 0. Editing either string requires updating 23
                // and the array size.
                int pos = 0;
                this.wordCount = 13;
                this.words = new short[]{255, 0, -1, 1, 0, 0, 0, 0, 0, 0, 0, 80, 0};
                this.byteCount = 23;
                this.bytes = new byte[23];
                this.bytes[pos++] = 0;
                this.bytes[pos++] = 0;
                this.bytes[pos++] = 0;
                this.bytes[pos++] = 0;
                for (byte b : nativeOs.getBytes()) {
                    this.bytes[pos++] = b;
                }

                this.bytes[pos++] = 0;
                for (byte b : nativeLanman.getBytes()) {
                    this.bytes[pos++] = b;
                }

                this.bytes[pos] = 0;
                return;
            }

            if (this.command == 116) {
                // No byte area is built; byteCount 0 keeps sendSmbRequest from reading the null
                // bytes array.
                this.wordCount = 2;
                this.words = new short[]{255, 0};
                this.byteCount = 0;
                return;
            }

            eprUtils.abort("Invalid SMB request " + this.command);
        }
    }

    private DeviceRegistry registry;
    private String address;

    public NetBiosScanner(String address, DeviceRegistry registry) {
        this.address = address;
        this.registry = registry;
    }

    /**
     * Uses the same offsets the parse constructor reads. It returns null on a read timeout or any
     * IOException. The number of bytes read is not used; the whole 1024-byte buffer is parsed.
     */
    private static SmbPacket sendSmbRequest(int command, int userId, DataOutputStream out, DataInputStream in) {
        byte[] request = new byte[1024];
        byte[] response = new byte[1024];
        SmbPacket smbPacket = new SmbPacket(command, userId);
        for (int i = 0; i < 1024; i++) {
            request[i] = 0;
        }

        // SMB header follows the 4-byte NetBIOS session header
        request[4] = -1;
        request[5] = 83;
        request[6] = 77;
        request[7] = 66;
        request[8] = smbPacket.command;
        request[13] = smbPacket.flags;
        request[14] = eprUtils.lsb(smbPacket.flags2);
        request[15] = eprUtils.msb(smbPacket.flags2);
        request[30] = eprUtils.lsb(smbPacket.processId);
        request[31] = eprUtils.msb(smbPacket.processId);
        request[32] = eprUtils.lsb(smbPacket.userId);
        request[33] = eprUtils.msb(smbPacket.userId);
        request[36] = smbPacket.wordCount;
        // The word count is at index 36, and words start at 37. For session setup, 13 words take
        // 26 bytes (pos 63), the byte count 2 (pos 65) and the bytes 23, ending at pos 88.
        int pos = 37;
        for (int i = 0; i < smbPacket.wordCount; i++) {
            request[pos++] = eprUtils.lsb(smbPacket.words[i]);
            request[pos++] = eprUtils.msb(smbPacket.words[i]);
        }

        request[pos++] = eprUtils.lsb(smbPacket.byteCount);
        request[pos++] = eprUtils.msb(smbPacket.byteCount);
        for (int i = 0; i < smbPacket.byteCount; i++) {
            request[pos++] = smbPacket.bytes[i];
        }

        // The length excludes the 4-byte session header and is written high byte first, unlike the
        // SMB fields. Session setup gives 88 - 4 = 84.
        request[2] = eprUtils.msb((short) (pos - 4));
        request[3] = eprUtils.lsb((short) (pos - 4));
        try {
            out.write(request, 0, pos);
            try {
                in.read(response);
            } catch (SocketTimeoutException e) {
                eprUtils.log("SMB protocol request timeout.");
                return null;
            }
            return new SmbPacket(response);
        } catch (IOException e) {
            eprUtils.log(e.toString());
            return null;
        }
    }

    /**
     * Reads two zero-terminated strings from the session-setup byte area. Given "Windows
     * 5.1\0Lan\0" with length 16, the first scan stops at 12, the second at 16. The OS name
     * "Windows 5.1" becomes "Windows XP", and the result is "Windows XP(Lan)". A length of 0 gives
     * "".
     */
    private static String parseOsName(byte[] data, int length) {
        if (length > 0) {
            int end = 0;
            while (end < length && data[end++] != 0) {
            }
            int lanmanStart = end;
            while (end < length && data[end++] != 0) {
            }
            String osName = new String(data, 0, lanmanStart - 1);
            if (osName.equals("Windows 5.0")) {
                osName = "Windows 2000";
            } else if (osName.equals("Windows 5.1")) {
                osName = "Windows XP";
            }
            return osName + "(" + new String(data, lanmanStart, Math.max(0, end - lanmanStart - 1)) + ")";
        }

        return "";
    }

    /**
     * Connect and read timeouts are both 500 ms, and each SMB step runs only if the previous one
     * returned status 0. ConnectException is a SocketException, so hosts refusing port 445 are
     * skipped without a log entry. Any failure leaves "".
     */
    private static String queryOsName(String host) {
        String osName = "";
        try {
            InetAddress inetAddress = InetAddress.getByName(host);
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(inetAddress, 445), 500);
            socket.setSoTimeout(500);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            SmbPacket negotiate = sendSmbRequest(114, 0, out, in);
            if (negotiate == null) {
                eprUtils.log("SMB negotiate protocol request error: Timeout");
            } else if (negotiate.status != 0) {
                eprUtils.log("SMB negotiate protocol request error: " + negotiate.status);
            } else {
                SmbPacket session = sendSmbRequest(115, 0, out, in);
                if (session == null) {
                    eprUtils.log("SMB session setup request error: Timeout");
                } else if (session.status != 0) {
                    eprUtils.log("SMB session setup request error: " + session.status);
                } else {
                    // Logoff carries the user id assigned in the session-setup reply.
                    SmbPacket logoff = sendSmbRequest(116, session.userId, out, in);
                    if (logoff == null) {
                        eprUtils.log("SMB logoff request error: Timeout");
                    } else if (logoff.status != 0) {
                        eprUtils.log("SMB logoff request error: " + logoff.status);
                    } else {
                        // The OS string is kept only after logoff also succeeds.
                        osName = parseOsName(session.bytes, session.byteCount);
                    }
                }
            }

            socket.close();
        } catch (SocketException e) {
        } catch (UnknownHostException e) {
            eprUtils.log(e.toString());
        } catch (IOException e) {
            eprUtils.log(e.toString());
        }

        return osName;
    }

    @Override
    public final void run() {
        // The query is encoded into the buffer, and only the returned length is sent. The empty
        // options object leaves UdpDiscoveryClient at its defaults.
        byte[] buffer = new byte[1024];
        JSONObject options = new JSONObject();
        NetBiosQuery query = new NetBiosQuery("*");
        int length = query.encode(buffer);
        eprUtils.log("Sending NetBios status request to " + this.address);
        UdpDiscoveryClient client = new UdpDiscoveryClient(this.address.equals("0.0.0.0") ? "255.255.255.255" : this.address, 137, options);
        List<UdpReply> replies = client.sendAndReceive(buffer, length);
        for (UdpReply reply : replies) {
            NetBiosQuery response = new NetBiosQuery(reply.data);
            String host = reply.address;
            JSONObject device = response.toJson(host);
            // Replies that toJson cannot turn into a device are skipped. Each remaining one
            // triggers its own TCP exchange in turn, so many replies lengthen the scan.
            if (device != null) {
                device.put("OS", queryOsName(host));
                device.put("lastUpdate", System.currentTimeMillis());
                device.put("service", "NetBios");
                device.put("discovery", "NetBT");
                // The key joins the host and a service tag, keeping this entry apart from other
                // services on the same host.
                this.registry.addDevice(host + ";NetBios", device);
            }
        }
    }
}
