/*
 * Checks the mdnsScan and qDNSScan commands against local UDP responders that build real DNS
 * replies with dnsjava. One is an mDNS responder announcing two service types, and the other is a
 * DNS server that answers a PTR only for 127.0.0.1. The tests check the services and host names
 * stored, the discovery labels and the number of lookups sent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.Section;

public class DnsScanTest {
    @Before
    public void setUp() {
        TestNetwork.reset();
    }

    // A reply to the query with a PTR answer to each target
    private static byte[] answer(byte[] request, String... targets) throws IOException {
        // Copies the query's ID and question, sets QR to mark a response, and adds one PTR answer
        // with a 60-second TTL per target. With no targets, the answer section is empty.
        Message query = new Message(request);
        Record question = query.getQuestion();
        Message reply = new Message(query.getHeader().getID());
        reply.getHeader().setFlag(Flags.QR);
        reply.addRecord(question, Section.QUESTION);
        for (String target : targets) {
            reply.addRecord(new PTRRecord(question.getName(), DClass.IN, 60, Name.fromString(target)), Section.ANSWER);
        }

        return reply.toWire();
    }

    @Test
    public void mdnsScanReturnsEveryServiceAnswered() throws Exception {
        // Two service types from one host, both of which must be reported.
        try (TestNetwork.Responder responder = new TestNetwork.Responder("224.0.0.251", 5353,
                request -> answer(request, "_http._tcp.local.", "_ipp._tcp.local."))) {
            JSONArray devices = TestNetwork.scan(TestNetwork.request("mdnsScan", "0.0.0.0"), "");
            Set<String> services = new HashSet<String>();
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                assertEquals("127.0.0.1", device.getString("ipAddress"));
                assertEquals("Bonjour", device.getString("discovery"));
                services.add(device.getString("service"));
            }

            // Compared as a set because the order of replies is not fixed. One host still gives
            // two devices, because each key includes the service.
            assertEquals(Set.of("_http._tcp.local.", "_ipp._tcp.local."), services);
        }
    }

    @Test
    public void qDNSScanReturnsTheHostNameOnlyWhereThereIsOne() throws Exception {
        // dnsServer sends the reverse lookup to the local responder on port 53.
        String request = "{\"command\": \"qDNSScan\", \"dnsServer\": \"127.0.0.1\", \"ipList\": [{\"ipAddress\": \"%s\"}]}";
        Name known = ReverseMap.fromAddress("127.0.0.1");
        // Other addresses get a reply with no answers, so no device is stored for them.
        try (TestNetwork.Responder server = new TestNetwork.Responder(null, 53, query ->
                new Message(query).getQuestion().getName().equals(known) ? answer(query, "printer.home.") : answer(query))) {
            JSONArray devices = TestNetwork.scan(String.format(request, "127.0.0.1"), "");
            assertEquals(1, devices.length());
            assertEquals("printer.home.", devices.getJSONObject(0).getString("hostName"));
            assertEquals("dnsLookup", devices.getJSONObject(0).getString("discovery"));

            assertEquals(0, TestNetwork.scan(String.format(request, "127.0.0.2"), "").length());
            // One request per scan: each lookup is sent once under the default retry count.
            assertEquals(2, server.requests);
        }
    }
}
