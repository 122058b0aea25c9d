/*
 * Exercises the ARP, BLE and Wake-on-LAN commands of DiscoveryService.runDiscovery without real
 * hardware. setUp writes an ARP table to a temporary file and points ArpScanner at it, and
 * replaces BleScanner's command with printf so the BLE scan prints one fixed device line. The
 * tests then check the merged device list, the counts and the exact magic packet.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class ArpBleScanTest {
    @Before
    public void setUp() throws Exception {
        TestNetwork.reset();
        File table = File.createTempFile("arp", ".txt");
        table.deleteOnExit();
        Files.writeString(table.toPath(), "IP address       HW type     Flags       HW address            Mask     Device\n"
                + "10.9.8.1         0x1         0x2         aa:bb:cc:dd:ee:01     *        eth0\n"
                + "10.9.8.20        0x1         0x2         aa:bb:cc:dd:ee:02     *        eth0\n"
                + "10.9.8.30        0x1         0x0         00:00:00:00:00:00     *        eth0\n");
        ArpScanner.arpTablePath = table.getPath();
        // printf turns the \n escapes into line breaks, so the scanner reads one other line and
        // then "[NEW] Device 11:22:33:44:55:66 Tag".
        BleScanner.scanCommand = new String[]{"printf", "Discovery started\\n[NEW] Device 11:22:33:44:55:66 Tag\\n"};
    }

    private static String arpRequest(String command) {
        return "{\"command\": \"" + command + "\", \"defaultGateway\": \"10.9.8.1\", \"ipList\": [{\"ipAddress\": \"0.0.0.0\"}]}";
    }

    @Test
    public void arpMessageJoinsTheArpTableAndBleDevices() {
        JSONArray devices = new JSONObject(DiscoveryService.runDiscovery(arpRequest("arpMessage"), ""))
                .getJSONObject("arptable").getJSONArray("devs");
        // Three devices: the two complete ARP rows come first, then the BLE device.
        assertEquals(3, devices.length());
        assertEquals("aa:bb:cc:dd:ee:01", devices.getJSONObject(0).getString("mac"));
        assertEquals(true, devices.getJSONObject(0).getBoolean("gateway"));
        assertEquals(false, devices.getJSONObject(1).getBoolean("gateway"));
        assertEquals("eth0", devices.getJSONObject(1).getString("interface"));
        assertEquals("11:22:33:44:55:66", devices.getJSONObject(2).getString("mac"));
        assertEquals("Tag", devices.getJSONObject(2).getString("name"));

        JSONObject stats = new JSONObject(DiscoveryService.runDiscovery(arpRequest("arpStats"), "")).getJSONObject("arptable");
        // total counts all three rows, while incomplete counts only the 0x0 row.
        assertEquals(3, stats.getInt("total"));
        assertEquals(1, stats.getInt("incomplete"));
    }

    @Test
    public void bleAddressIsScannedOverBleWhateverTheCommand() throws Exception {
        try (ServerSocket phone = new ServerSocket(62078, 1, InetAddress.getByName("127.0.0.1"))) {
            // The MAC in ipList is scanned over BLE even though the command is mobileScan.
            JSONArray devices = TestNetwork.scan("{\"command\": \"mobileScan\", \"ipList\": [{\"ipAddress\": \"11:22:33:44:55:66\"}, {\"ipAddress\": \"127.0.0.1\"}]}", "");
            assertEquals(2, devices.length());
            assertEquals("ble", devices.getJSONObject(0).getString("discovery"));
            assertEquals("Tag", devices.getJSONObject(0).getString("name"));
            assertEquals("mobile", devices.getJSONObject(1).getString("discovery"));
        }
    }

    @Test
    public void wolMessageWakesOnlyAddressesInTheArpTable() throws Exception {
        try (TestNetwork.Responder listener = new TestNetwork.Responder(null, 9, null)) {
            DiscoveryService.runDiscovery(TestNetwork.request("wolMessage", "10.9.8.99"), "");
            assertNull(listener.received);

            // The wolMessage command answers with an empty string.
            assertEquals("", DiscoveryService.runDiscovery(TestNetwork.request("wolMessage", "10.9.8.20"), ""));
            byte[] packet = listener.received;
            assertEquals(102, packet.length);
            byte[] mac = {(byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, 0x02};
            assertArrayEquals(new byte[]{-1, -1, -1, -1, -1, -1}, Arrays.copyOf(packet, 6));
            // Offsets 6, 12 and so on up to 96 each hold the full MAC of 10.9.8.20.
            for (int pos = 6; pos < 102; pos += 6) {
                assertArrayEquals(mac, Arrays.copyOfRange(packet, pos, pos + 6));
            }
        }
    }
}
