/*
 * Tests the NetBIOS scan against loopback peers: a UDP responder on port 137 answers each name
 * query with a hand-built node status reply, and a TCP server on port 445 plays three SMB
 * exchanges, one of which carries the OS. setUp resets the shared discovery state before each
 * test, so a scan can't reuse results from an earlier test. The second test passes byte arrays to
 * NetBiosQuery that toJson must refuse.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class NetBiosScanTest {
    @Before
    public void setUp() {
        TestNetwork.reset();
    }

    // A node status response naming HOST (unique) and WORKGROUP (group), with the MAC 00:1a:2b:3c:4d:5e
    private static byte[] nodeStatus(byte[] request) {
        // Sized field by field: a 12-byte header, a 2-byte name pointer, 10 bytes of type, class,
        // TTL and data length, a 1-byte name count, two 18-byte name entries (15 padded characters
        // plus 3 bytes) and a 6-byte MAC.
        ByteBuffer reply = ByteBuffer.allocate(12 + 2 + 10 + 1 + 2 * 18 + 6);
        // The first two bytes are copied from the request, so the reply carries the query's own
        // transaction ID.
        reply.put(request, 0, 2).put(new byte[]{(byte) 0x84, 0, 0, 0, 0, 1, 0, 0, 0, 0});
        // Byte 3 of this run (offset 15 in the reply) is the 0x21 that
        // toJsonRejectsBytesThatAreNoNodeStatusResponse overwrites; the data length 43 covers the
        // count byte, both entries and the MAC.
        reply.put(new byte[]{(byte) 0xc0, 12, 0, 0x21, 0, 1, 0, 0, 0, 0, 0, 1 + 2 * 18 + 6, 2});
        reply.put(String.format("%-15s", "HOST").getBytes()).put(new byte[]{0, 0x04, 0});
        // This entry differs from HOST's only in the 0x80 bit of the byte after the suffix, which
        // is what marks WORKGROUP as a group name.
        reply.put(String.format("%-15s", "WORKGROUP").getBytes()).put(new byte[]{0, (byte) 0x84, 0});
        reply.put(new byte[]{0x00, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e});
        return reply.array();
    }

    // Answers negotiate, session setup and logoff; the session setup carries the OS and LAN manager
    private static Thread smbServer(ServerSocket server) {
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                byte[] request = new byte[1024];
                // Exactly three exchanges are answered; the thread then closes the connection.
                for (int i = 0; i < 3; i++) {
                    in.read(request);
                    // Only the request whose byte 8 is 115 gets the OS and LAN manager strings;
                    // for example these 23 bytes give a 62-byte reply.
                    byte[] bytes = request[8] == 115 ? "Windows 5.1\0Samba 4.19\0".getBytes() : new byte[0];
                    ByteBuffer reply = ByteBuffer.allocate(39 + bytes.length);
                    // The 4-byte prefix holds the length after itself (35 + n, so 58 for the
                    // strings above), and byte 8 echoes the request's command byte.
                    reply.put(new byte[]{0, 0, 0, (byte) (35 + bytes.length), (byte) 0xff, 'S', 'M', 'B', request[8]});
                    // Bytes 9 to 36 stay zero; the byte count sits at 37 with a zero high byte
                    // after it.
                    reply.position(37);
                    reply.put((byte) bytes.length).put((byte) 0).put(bytes);
                    socket.getOutputStream().write(reply.array());
                }
            } catch (Exception e) {
                // the scan ended the session
            }
        });
        thread.start();
        return thread;
    }

    @Test
    public void netbiosScanNamesHostWithItsOsAndDoesNotAskAgain() throws Exception {
        try (TestNetwork.Responder nameService = new TestNetwork.Responder(null, 137, NetBiosScanTest::nodeStatus);
             ServerSocket smb = new ServerSocket(445, 1, InetAddress.getByName("127.0.0.1"))) {
            smbServer(smb);
            JSONArray devices = TestNetwork.scan(TestNetwork.request("netbiosScan", "127.0.0.1"), "");
            assertEquals(1, devices.length());
            JSONObject device = devices.getJSONObject(0);
            assertEquals("HOST", device.getString("name"));
            assertEquals("WORKGROUP", device.getString("group"));
            assertEquals("00:1a:2b:3c:4d:5e", device.getString("mac"));
            // The scan is expected to report "Windows 5.1" as "Windows XP" and append the LAN
            // manager in parentheses.
            assertEquals("Windows XP(Samba 4.19)", device.getString("OS"));
            assertEquals("NetBT", device.getString("discovery"));

            // The name service still counts one request afterwards, so the repeated scan must not
            // send another query to port 137.
            TestNetwork.scan(TestNetwork.request("netbiosScan", "127.0.0.1"), "");
            assertEquals(1, nameService.requests);
        }
    }

    @Test
    public void toJsonRejectsBytesThatAreNoNodeStatusResponse() {
        byte[] query = new byte[64];
        int length = new NetBiosQuery("*").encode(query);
        assertNull(new NetBiosQuery(Arrays.copyOf(query, length)).toJson("127.0.0.1"));
        assertNull(new NetBiosQuery(new byte[]{0, 0, (byte) 0x84}).toJson("127.0.0.1"));
        // Offset 15 holds the record type's low byte; changing it from 0x21 to 0x20 leaves a
        // well-formed reply of another type.
        byte[] otherType = nodeStatus(query);
        otherType[15] = 0x20;
        assertNull(new NetBiosQuery(otherType).toJson("127.0.0.1"));
    }
}
