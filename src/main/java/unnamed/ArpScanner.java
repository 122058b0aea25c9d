/*
 * Turns the kernel ARP table at arpTablePath into a JSON string of the form {"arptable": {"devs":
 * [...]}}. It holds one object per completed entry, with the entry's address, MAC and interface
 * and whether the address equals the gateway argument. When statistics is true, the table also
 * gets total and incomplete counts. DeviceRegistry.wakeOnLan reuses this method to find MACs.
 */
package unnamed;

import com.produvia.eprServer.eprUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ArpScanner {
    /**
     * Not final, so the tests can point it at a temporary file.
     */
    static String arpTablePath = "/proc/net/arp";

    // Lines: IP address, HW type, Flags, HW address, Mask, Device
    public String readArpTable(String gateway, boolean statistics) {
        JSONArray devices = new JSONArray();
        int total = 0;
        int incomplete = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(arpTablePath))) {
            // the first line is the header
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                // Blank or short lines are skipped before counting, so they add to neither total
                // nor incomplete.
                if (fields.length < 6) {
                    continue;
                }

                total++;
                if ((Integer.decode(fields[2]) & 2) == 0) {
                    incomplete++;
                    continue;
                }

                JSONObject device = new JSONObject();
                device.put("ipAddress", fields[0]);
                device.put("mac", fields[3]);
                device.put("interface", fields[5]);
                device.put("gateway", fields[0].equals(gateway));
                devices.put(device);
            }
        } catch (IOException e) {
            // A missing or unreadable file is only logged, and the result still carries the rows
            // read so far, which is an empty list if none were read.
            eprUtils.log(e.toString());
        }

        JSONObject table = new JSONObject();
        table.put("devs", devices);
        if (statistics) {
            table.put("total", total);
            table.put("incomplete", incomplete);
        }

        return new JSONObject().put("arptable", table).toString();
    }
}
