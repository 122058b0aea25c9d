/*
 * Holds what the tests share: a UDP responder thread that records datagrams and may reply, a
 * one-route HTTP server on a free loopback port, and helpers that build a discovery request, run
 * it through DiscoveryService and return its discoveryScan array. reset replaces the static
 * registry and zeroes every protocol's last scan time, so no test sees devices or scan timing left
 * by another.
 */
package unnamed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

// What the tests share: stand-in peers on loopback, and a clean DiscoveryService between tests
final class TestNetwork {
    /**
     * Returns the reply datagram, or null to stay silent.
     */
    interface Answer {
        byte[] apply(byte[] request) throws IOException;
    }

    // A UDP socket on the port, joined to the multicast group on loopback where one is given,
    // that records each datagram and sends back what the answer makes of it, if anything
    static final class Responder extends Thread implements AutoCloseable {
        private final MulticastSocket socket;
        private final Answer answer;
        /**
         * Written only by the responder thread and read by the test thread, hence volatile.
         */
        volatile int requests;
        volatile byte[] received;

        Responder(String group, int port, Answer answer) throws IOException {
            this.socket = new MulticastSocket(port);
            if (group != null) {
                // Membership is taken on the interface named "lo"; without a group the socket only
                // listens on the port.
                this.socket.joinGroup(new InetSocketAddress(group, port), NetworkInterface.getByName("lo"));
            }

            this.answer = answer;
            // A daemon thread can't keep the JVM alive if a test never closes the responder.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            byte[] buffer = new byte[65535];
            try {
                while (true) {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    this.socket.receive(request);
                    // The receive buffer is reused by every loop, so each datagram is copied out
                    // before the answer sees it.
                    this.received = Arrays.copyOf(buffer, request.getLength());
                    this.requests++;
                    byte[] reply = this.answer == null ? null : this.answer.apply(this.received);
                    if (reply != null) {
                        this.socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                // closed
            }
        }

        @Override
        public void close() {
            this.socket.close();
        }
    }

    static HttpServer serveHttp(String body) throws IOException {
        // Port 0 lets the system pick a free port; callers read it from the returned server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        return server;
    }

    static void reset() {
        DiscoveryService.registry = new DeviceRegistry();
        for (DiscoveryService.ProtocolType protocol : DiscoveryService.ProtocolType.values()) {
            protocol.lastScanTime = 0L;
        }
    }

    static String request(String command, String address) {
        // Builds {"command": command, "ipList": [{"ipAddress": address}]}.
        return new JSONObject().put("command", command).put("ipList", new JSONArray().put(new JSONObject().put("ipAddress", address))).toString();
    }

    static JSONArray scan(String request, String options) {
        // Parses the returned string as JSON and keeps only its discoveryScan array.
        return new JSONObject(DiscoveryService.runDiscovery(request, options)).getJSONArray("discoveryScan");
    }
}
