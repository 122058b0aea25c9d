/*
 * Covers the SSDP path of runDiscovery, its whole-network case and its error case. A helper builds
 * a UPnP responder that points at a local HTTP server serving a small device description. The
 * tests check the converted description, that a repeat scan within a minute sends no new search,
 * that the fast timeout policy still finishes, which protocols allScan reports, and that a request
 * without ipList throws.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class DiscoveryServiceTest {
    private static final String description = "<root><device><friendlyName>Media Server</friendlyName></device></root>";

    @Before
    public void setUp() {
        TestNetwork.reset();
    }

    // A UPnP device: answers the M-SEARCH with the location of its description
    private static TestNetwork.Responder upnpDevice(HttpServer server) throws Exception {
        // getPort gives whatever port the server actually bound.
        String location = "http://127.0.0.1:" + server.getAddress().getPort() + "/description.xml";
        // Any datagram that does not start with M-SEARCH gets null.
        return new TestNetwork.Responder("239.255.255.250", 1900, request ->
                new String(request).startsWith("M-SEARCH") ? ("HTTP/1.1 200 OK\r\nLOCATION: " + location + "\r\nST: upnp:rootdevice\r\n\r\n").getBytes() : null);
    }

    @Test
    public void ssdpScanFindsDeviceOnceWithinAMinute() throws Exception {
        HttpServer server = TestNetwork.serveHttp(description);
        try (TestNetwork.Responder device = upnpDevice(server)) {
            JSONArray devices = TestNetwork.scan(TestNetwork.request("ssdpScan", "0.0.0.0"), "");
            assertEquals(1, devices.length());
            JSONObject found = devices.getJSONObject(0);
            assertEquals("127.0.0.1", found.getString("ipAddress"));
            assertEquals("UPnP", found.getString("discovery"));
            // The description XML comes back as nested JSON under root and device.
            assertEquals("Media Server", found.getJSONObject("root").getJSONObject("device").getString("friendlyName"));

            // An unchanged requests count after the second scan shows that the device was not
            // searched for again.
            int requests = device.requests;
            TestNetwork.scan(TestNetwork.request("ssdpScan", "0.0.0.0"), "");
            assertEquals(requests, device.requests);
        } finally {
            server.stop(0);
        }
    }

    /**
     * The 10-second limit fails the test if the scan hangs.
     */
    @Test(timeout = 10000)
    public void fastPolicyOnAQuickNetworkStillEndsTheScan() {
        // meanPing 1 with the fast policy and no responder, so the scan should end with no
        // devices.
        String request = "{\"command\": \"ssdpScan\", \"timeoutPolicy\": \"fast\", \"meanPing\": 1, \"ipList\": [{\"ipAddress\": \"0.0.0.0\"}]}";
        assertEquals(0, TestNetwork.scan(request, "").length());
    }

    @Test
    public void allScanReturnsDevicesOfEveryProtocolThatAnswers() throws Exception {
        HttpServer server = TestNetwork.serveHttp(description);
        try (TestNetwork.Responder device = upnpDevice(server);
             ServerSocket phone = new ServerSocket(62078, 1, InetAddress.getByName("127.0.0.1"))) {
            JSONArray devices = TestNetwork.scan(TestNetwork.request("allScan", "127.0.0.1"), "");
            Set<String> discoveries = new HashSet<String>();
            for (int i = 0; i < devices.length(); i++) {
                discoveries.add(devices.getJSONObject(i).getString("discovery"));
            }

            assertEquals(Set.of("UPnP", "mobile"), discoveries);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void requestWithoutIpListEndsInError() {
        // IllegalStateException is the exception type that eprUtils.abort throws after logging.
        IllegalStateException error = assertThrows(IllegalStateException.class,
                () -> DiscoveryService.runDiscovery("{\"command\": \"ssdpScan\"}", ""));
        // The message must name the missing field.
        assertTrue(error.getMessage().contains("ipList"));
    }
}
