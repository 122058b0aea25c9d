/*
 * Does a reverse DNS lookup of one address. It builds a PTR question for the address's
 * in-addr.arpa name with dnsjava and sends it once to dnsServer on port 53 through
 * UdpDiscoveryClient. Each PTR answer is stored as a device with a hostName under
 * "<address>;dnsLookup", so a later answer overwrites an earlier one.
 */
package unnamed;

import com.produvia.eprServer.eprUtils;

import java.io.IOException;

import org.json.JSONObject;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public final class DnsLookupScanner extends Thread {
    private String address;
    private String dnsServer;
    private DeviceRegistry registry;

    public DnsLookupScanner(String address, String dnsServer, DeviceRegistry registry) {
        this.address = address;
        this.dnsServer = dnsServer;
        this.registry = registry;
    }

    @Override
    public final void run() {
        try {
            Record question = Record.newRecord(ReverseMap.fromAddress(this.address), Type.PTR, DClass.IN);
            byte[] request = Message.newQuery(question).toWire();
            UdpDiscoveryClient client = new UdpDiscoveryClient(this.dnsServer, 53, new JSONObject());
            // sendAndReceive returns only after a second passes with no reply, so each run takes
            // at least that long.
            for (UdpReply reply : client.sendAndReceive(request, request.length)) {
                // Parsing sits inside the same try, so a reply that fails to parse ends the run
                // and any later replies are not read.
                for (Record record : new Message(reply.data).getSection(Section.ANSWER)) {
                    if (record instanceof PTRRecord) {
                        JSONObject device = new JSONObject();
                        device.put("ipAddress", this.address);
                        device.put("hostName", ((PTRRecord) record).getTarget().toString());
                        device.put("lastUpdate", System.currentTimeMillis());
                        device.put("discovery", "dnsLookup");
                        this.registry.addDevice(this.address + ";dnsLookup", device);
                    }
                }
            }
        } catch (IOException e) {
            // An unparsable address or a malformed reply ends up here and is only logged.
            eprUtils.log(e.toString());
        }
    }
}
