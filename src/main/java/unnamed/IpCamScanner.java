package unnamed;

import com.produvia.eprServer.eprUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

// ONVIF cameras, found by a WS-Discovery Probe
public final class IpCamScanner extends Thread {
    private static final String probe = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
            + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">"
            + "<e:Header><w:MessageID>uuid:%s</w:MessageID><w:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>"
            + "<w:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action></e:Header>"
            + "<e:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></e:Body></e:Envelope>";
    private DeviceRegistry registry;

    public IpCamScanner(DeviceRegistry registry) {
        this.registry = registry;
    }

    @Override
    public final void run() {
        // %s takes a fresh random UUID on each run, giving every probe its own MessageID.
        byte[] request = String.format(probe, UUID.randomUUID()).getBytes();
        UdpDiscoveryClient client = new UdpDiscoveryClient("239.255.255.250", 3702, new JSONObject());
        for (UdpReply reply : client.sendAndReceive(request, request.length)) {
            try {
                // A reply that cannot be converted is logged and skipped, while the other replies
                // are still stored.
                JSONObject device = XML.toJSONObject(new String(reply.data));
                // This is the source of the datagram, not any address carried inside the XML.
                device.put("ipAddress", reply.address);
                device.put("lastUpdate", System.currentTimeMillis());
                device.put("discovery", "ipCam");
                this.registry.addDevice(reply.address + ";ipCam", device);
            } catch (JSONException e) {
                eprUtils.log(e.toString());
            }
        }
    }
}
