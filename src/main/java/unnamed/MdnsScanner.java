package unnamed;

import com.produvia.eprServer.eprUtils;

import java.io.IOException;

import org.json.JSONObject;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public final class MdnsScanner extends Thread {
    private DeviceRegistry registry;

    public MdnsScanner(DeviceRegistry registry) {
        this.registry = registry;
    }

    @Override
    public final void run() {
        Record question = Record.newRecord(Name.fromConstantString("_services._dns-sd._udp.local."), Type.PTR, DClass.IN);
        byte[] request = Message.newQuery(question).toWire();
        // sent from the client's own port, so that responders answer by unicast (RFC 6762, 6.7)
        UdpDiscoveryClient client = new UdpDiscoveryClient("224.0.0.251", 5353, new JSONObject());
        for (UdpReply reply : client.sendAndReceive(request, request.length)) {
            // The try covers one reply at a time, so a malformed reply is logged and the rest are
            // still read.
            try {
                for (Record record : new Message(reply.data).getSection(Section.ANSWER)) {
                    if (record instanceof PTRRecord) {
                        // The target is an absolute name, so the stored service keeps its trailing
                        // dot.
                        String service = ((PTRRecord) record).getTarget().toString();
                        JSONObject device = new JSONObject();
                        device.put("ipAddress", reply.address);
                        device.put("service", service);
                        device.put("lastUpdate", System.currentTimeMillis());
                        device.put("discovery", "Bonjour");
                        this.registry.addDevice(reply.address + ";" + service, device);
                    }
                }
            } catch (IOException e) {
                eprUtils.log(e.toString());
            }
        }
    }
}
