/*
 * Probes one address for an open TCP port 62078. If the connection succeeds within 500 ms, it
 * stores an "iOS" device under "<address>;mobile". A refusal, a timeout or an unknown host is only
 * logged. Nothing is sent, and try-with-resources closes the socket at once.
 */
package unnamed;

import com.produvia.eprServer.eprUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

// An iPhone or iPad keeps TCP port 62078 open for sync
public final class MobileScanner extends Thread {
    private String address;
    private DeviceRegistry registry;

    public MobileScanner(String address, DeviceRegistry registry) {
        this.address = address;
        this.registry = registry;
    }

    @Override
    public final void run() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(this.address, 62078), 500);
            JSONObject device = new JSONObject();
            device.put("ipAddress", this.address);
            device.put("OS", "iOS");
            device.put("lastUpdate", System.currentTimeMillis());
            device.put("discovery", "mobile");
            this.registry.addDevice(this.address + ";mobile", device);
        } catch (IOException e) {
            eprUtils.log("Mobile scan of " + this.address + ": " + e.toString());
        }
    }
}
