/*
 * Collects the JSON objects that the scanner threads find, keyed "<address>;<service>", and
 * answers lookups by address. Every public instance method is synchronized on the registry, so
 * threads can add while others read. The LinkedHashMap returns devices in the order they were
 * first inserted. The static wakeOnLan looks up a MAC through ArpScanner and broadcasts a magic
 * packet through UdpDiscoveryClient.
 */
package unnamed;

import com.produvia.eprServer.eprUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceRegistry {
    // keys are <address>;<service>
    private Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();

    public synchronized void addDevice(String key, JSONObject device) {
        // A repeated key replaces the stored object but keeps the key's original position in the
        // order.
        this.devices.put(key, device);
    }

    public synchronized boolean hasDiscovery(String address, String discoveryName) {
        for (JSONObject device : getDevicesAt(address)) {
            // optString gives "" for a device without a discovery field, so such a device never
            // matches, and the comparison ignores case.
            if (device.optString("discovery").equalsIgnoreCase(discoveryName)) {
                return true;
            }
        }

        return false;
    }

    // 0.0.0.0, a broadcast scan, gets every device
    public synchronized JSONArray getDevices(String address) {
        return new JSONArray(getDevicesAt(address));
    }

    /**
     * Not synchronized itself; it relies on being called from the synchronized methods.
     */
    private List<JSONObject> getDevicesAt(String address) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (Map.Entry<String, JSONObject> entry : this.devices.entrySet()) {
            if (address.equals("0.0.0.0") || entry.getKey().startsWith(address + ";")) {
                found.add(entry.getValue());
            }
        }

        return found;
    }

    // Sends the magic packet, six 0xFF bytes and the MAC 16 times, for an address in the ARP table
    public static void wakeOnLan(String address) {
        // Reads the ARP table afresh on each call. The empty gateway and the disabled statistics
        // leave only the device list.
        JSONArray arpDevices = new JSONObject(new ArpScanner().readArpTable("", false)).getJSONObject("arptable").getJSONArray("devs");
        for (int i = 0; i < arpDevices.length(); i++) {
            JSONObject device = arpDevices.getJSONObject(i);
            if (device.getString("ipAddress").equals(address)) {
                String[] mac = device.getString("mac").split(":");
                // 102 bytes is the 6-byte 0xFF prefix plus 16 copies of the 6-byte MAC.
                byte[] packet = new byte[102];
                for (int pos = 0; pos < 102; pos++) {
                    // Because the prefix is six bytes long, pos % 6 starts again at the first MAC
                    // byte for each copy: pos 6 reads mac[0], pos 11 reads mac[5] and pos 12 reads
                    // mac[0] again.
                    packet[pos] = pos < 6 ? (byte) 0xff : (byte) Integer.parseInt(mac[pos % 6], 16);
                }

                eprUtils.log("Sending Wake-on-LAN to " + address);
                // Broadcasts to UDP port 9. sendAndReceive then waits its default one second for
                // replies, which are ignored.
                new UdpDiscoveryClient("255.255.255.255", 9, new JSONObject()).sendAndReceive(packet, packet.length);
                return;
            }
        }

        eprUtils.log("Wake-on-LAN: " + address + " is not in the ARP table");
    }
}
