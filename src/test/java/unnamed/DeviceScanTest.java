/*
 * Runs the ipcamScan, mobileScan and iotScan commands end to end against local listeners: a UDP
 * responder on the WS-Discovery group, a TCP listener on the sync port and an HTTP server. The
 * tests check which devices each scan returns, and which inputs return none.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class DeviceScanTest {
    /**
     * The ProbeMatches reply that the camera sends. Its XAddrs value is checked after the
     * XML-to-JSON conversion.
     */
    private static final String probeMatches = "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\">"
            + "<e:Body><d:ProbeMatches><d:ProbeMatch><d:Types>dn:NetworkVideoTransmitter</d:Types>"
            + "<d:XAddrs>http://127.0.0.1/onvif/device_service</d:XAddrs></d:ProbeMatch></d:ProbeMatches></e:Body></e:Envelope>";

    @Before
    public void setUp() {
        TestNetwork.reset();
    }

    @Test
    public void ipcamScanReturnsTheCameraThatAnswersTheProbe() throws Exception {
        // The camera answers only probes that name the ONVIF type, and returns null for anything
        // else.
        try (TestNetwork.Responder camera = new TestNetwork.Responder("239.255.255.250", 3702, request ->
                new String(request).contains("dn:NetworkVideoTransmitter") ? probeMatches.getBytes() : null)) {
            JSONArray devices = TestNetwork.scan(TestNetwork.request("ipcamScan", "0.0.0.0"), "");
            assertEquals(1, devices.length());
            JSONObject device = devices.getJSONObject(0);
            // The address is the reply's UDP source on loopback.
            assertEquals("127.0.0.1", device.getString("ipAddress"));
            assertEquals("ipCam", device.getString("discovery"));
            // Element names keep their namespace prefixes after conversion.
            assertEquals("http://127.0.0.1/onvif/device_service", device.getJSONObject("e:Envelope").getJSONObject("e:Body")
                    .getJSONObject("d:ProbeMatches").getJSONObject("d:ProbeMatch").getString("d:XAddrs"));
        }
    }

    @Test
    public void mobileScanFindsOnlyAnOpenSyncPort() throws Exception {
        try (ServerSocket phone = new ServerSocket(62078, 1, InetAddress.getByName("127.0.0.1"))) {
            JSONArray devices = TestNetwork.scan(TestNetwork.request("mobileScan", "127.0.0.1"), "");
            assertEquals(1, devices.length());
            assertEquals("iOS", devices.getJSONObject(0).getString("OS"));
            assertEquals("mobile", devices.getJSONObject(0).getString("discovery"));

            // No device is returned when the port does not answer.
            assertEquals(0, TestNetwork.scan(TestNetwork.request("mobileScan", "127.0.0.2"), "").length());
        }
    }

    @Test
    public void iotScanFetchesOnlyTheVendorsTheOptionsName() throws Exception {
        HttpServer bridge = TestNetwork.serveHttp("{\"name\": \"Hue Bridge\"}");
        // Maps the key "philips" to a URL on the local server, with %s standing for the device
        // address.
        String options = "{\"philips\": \"http://%s:" + bridge.getAddress().getPort() + "/api/config\"}";
        String request = "{\"command\": \"iotScan\", \"ipList\": [{\"ipAddress\": \"127.0.0.1\", \"vendor\": \"%s\"}]}";
        try {
            // A vendor with no template in the options yields no device.
            assertEquals(0, TestNetwork.scan(String.format(request, "Sonos Inc"), options).length());

            JSONArray devices = TestNetwork.scan(String.format(request, "Philips Lighting"), options);
            assertEquals(1, devices.length());
            JSONObject device = devices.getJSONObject(0);
            assertEquals("Hue Bridge", device.getString("name"));
            // The stored vendor is the options key, not the vendor string from the request.
            assertEquals("philips", device.getString("vendor"));
            assertEquals("iot", device.getString("discovery"));
        } finally {
            // Stops the server even when an assertion fails.
            bridge.stop(0);
        }
    }
}
