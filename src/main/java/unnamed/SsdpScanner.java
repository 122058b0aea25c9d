/*
 * Runs as a thread that multicasts one SSDP search for all service types, then handles each reply
 * in order. It takes the reply's LOCATION header, downloads the description at that URL, and
 * converts the XML to JSON for the shared registry. Replies are first deduplicated by address and
 * location into a fixed array of at most 100 entries. Only entries whose download returned text
 * become devices, keyed "address;location".
 */
package unnamed;

import com.produvia.eprServer.eprUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public final class SsdpScanner extends Thread {
    /**
     * service holds the extracted location, or the whole reply when no location header is found.
     */
    final class SsdpDevice {
        String rawResponse;
        String address;
        String service;
        String description;

        public SsdpDevice(String rawResponse, String address, String service, String description) {
            this.rawResponse = rawResponse;
            this.address = address;
            this.service = service;
            this.description = description;
        }
    }

    private static String searchRequest = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: ssdp:all\r\n\r\n";
    private SsdpDevice[] devices;
    private int deviceCount;
    private int timeoutMillis;
    private DeviceRegistry registry;

    public SsdpScanner(DeviceRegistry registry, int timeoutMillis) {
        // Fixed capacity of 100; entries beyond that are dropped by recordDevice.
        this.devices = new SsdpDevice[100];
        this.deviceCount = 0;
        this.timeoutMillis = timeoutMillis;
        this.registry = registry;
    }

    /**
     * Lines are concatenated without line breaks, with 500 ms connect and read timeouts. A
     * malformed URL is also an IOException, yielding "" and a log entry. A failure partway through
     * returns the text read so far.
     */
    static String fetchDescription(String location) {
        String description = "";
        try {
            URL url = new URL(location);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(500);
            connection.setReadTimeout(500);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    description = description + line;
                }
            }
        } catch (IOException e) {
            eprUtils.log(e.toString());
        }

        return description;
    }

    private void recordDevice(String address, String response) {
        String location = response;
        if (!response.isEmpty()) {
            int index = response.toLowerCase().indexOf("location:");
            if (index >= 0) {
                int end = response.indexOf("\r\n", index);
                location = response.substring(index + 9, end < 0 ? response.length() : end);
            }
        }

        // A reply whose address and location are already recorded is ignored, so repeated answers
        // fetch their description only once.
        for (int i = 0; i < this.deviceCount; i++) {
            if (this.devices[i].address.equals(address) && this.devices[i].service.equals(location)) {
                return;
            }
        }

        if (this.deviceCount < 100) {
            eprUtils.log("Adding: " + address + " --- " + location);
            this.devices[this.deviceCount++] = new SsdpDevice(response, address, location, fetchDescription(location));
        }
    }

    @Override
    public final void run() {
        // Three retries with the caller's timeout. UdpDiscoveryClient returns the collected
        // replies, each with its sender's address.
        byte[] request = searchRequest.getBytes();
        JSONObject options = new JSONObject();
        options.put("timeout", this.timeoutMillis);
        options.put("retries", 3);
        UdpDiscoveryClient client = new UdpDiscoveryClient("239.255.255.250", 1900, options);
        List<UdpReply> replies = client.sendAndReceive(request, request.length);
        for (UdpReply reply : replies) {
            String response = new String(reply.data);
            recordDevice(reply.address, response);
        }

        for (int i = 0; i < this.deviceCount; i++) {
            // Entries whose description download produced nothing are never registered.
            if (!this.devices[i].description.equals("")) {
                try {
                    // XML that cannot be converted only logs the error and skips that entry, so
                    // the other devices are still registered.
                    JSONObject device = XML.toJSONObject(this.devices[i].description);
                    device.put("ipAddress", this.devices[i].address);
                    device.put("Service", this.devices[i].service);
                    device.put("lastUpdate", System.currentTimeMillis());
                    device.put("discovery", "UPnP");
                    device.put("discoveryStr", this.devices[i].rawResponse);
                    this.registry.addDevice(this.devices[i].address + ";" + this.devices[i].service, device);
                } catch (JSONException e) {
                    eprUtils.log(e.toString());
                }
            }
        }
    }
}
