/*
 * Sends one UDP request for the scanners and collects every reply from any sender, in arrival
 * order, as UdpReply objects. Each call opens a new socket with broadcast enabled. The timeout and
 * retries come from the options and default to 1000 ms and 1. On an I/O error it logs and returns
 * the replies gathered so far.
 */
package unnamed;

import com.produvia.eprServer.eprUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class UdpDiscoveryClient {
    private String address;
    private int port;
    private int timeout;
    private int retries;

    public UdpDiscoveryClient(String address, int port, JSONObject options) {
        this.address = address;
        this.port = port;
        this.timeout = options.optInt("timeout", 1000);
        this.retries = options.optInt("retries", 1);
    }

    // Sends the datagram retries times, each time gathering replies until timeout ms pass without one
    public List<UdpReply> sendAndReceive(byte[] data, int length) {
        List<UdpReply> replies = new ArrayList<UdpReply>();
        // A fresh socket on an ephemeral port for each call, so replies to different calls never
        // mix.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            // The timeout applies to each receive, so steadily arriving replies keep a round open.
            // A round ends only after a full timeout passes with no reply.
            socket.setSoTimeout(this.timeout);
            DatagramPacket request = new DatagramPacket(data, length, InetAddress.getByName(this.address), this.port);
            // 65535 bytes covers any UDP payload. The buffer is reused, which is why each reply is
            // copied out before the next receive overwrites it.
            byte[] buffer = new byte[65535];
            // retries counts every send, not extra ones, so 0 sends nothing and returns an empty
            // list. Replies to repeated sends are all kept, duplicates included.
            for (int i = 0; i < this.retries; i++) {
                socket.send(request);
                try {
                    while (true) {
                        DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                        socket.receive(reply);
                        replies.add(new UdpReply(reply.getAddress().getHostAddress(), Arrays.copyOf(reply.getData(), reply.getLength())));
                    }
                } catch (SocketTimeoutException e) {
                    // no more replies to this request
                }
            }
        } catch (IOException e) {
            eprUtils.log(e.toString());
        }

        return replies;
    }
}
