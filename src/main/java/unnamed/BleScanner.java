/*
 * Runs the scanCommand process, by default a five-second bluetoothctl scan, and reads its merged
 * output. Each "[NEW] Device" line becomes a device entry that is stored in the shared registry
 * under "<MAC>;ble" and also returned in a {"devs": [...]} JSON string. As a thread, run performs
 * the same scan and drops the string.
 */
package unnamed;

import com.produvia.eprServer.eprUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BleScanner extends Thread {
    /**
     * Not final, so the tests can swap in a printf command that prints one such line.
     */
    static String[] scanCommand = {"bluetoothctl", "--timeout", "5", "scan", "on"};
    private DeviceRegistry registry;

    public BleScanner(DeviceRegistry registry) {
        this.registry = registry;
    }

    // Adds a device for each "[NEW] Device <MAC> <name>" line that the scan prints
    public String scanDevices() {
        JSONArray devices = new JSONArray();
        // Merging stderr leaves one stream to read, and the loop ends when the process closes its
        // output.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new ProcessBuilder(scanCommand).redirectErrorStream(true).start().getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int index = line.indexOf("[NEW] Device ");
                if (index >= 0) {
                    // 13 is the length of "[NEW] Device ". The limit of 2 keeps a name with spaces
                    // whole, so "11:22:33:44:55:66 Tag" splits into the MAC and "Tag".
                    String[] fields = line.substring(index + 13).split(" ", 2);
                    JSONObject device = new JSONObject();
                    // The MAC doubles as the address so that DeviceRegistry lookups by "<MAC>;"
                    // find this entry.
                    device.put("ipAddress", fields[0]);
                    device.put("mac", fields[0]);
                    device.put("name", fields.length > 1 ? fields[1] : "");
                    device.put("lastUpdate", System.currentTimeMillis());
                    device.put("discovery", "ble");
                    this.registry.addDevice(fields[0] + ";ble", device);
                    devices.put(device);
                }
            }
        } catch (IOException e) {
            eprUtils.log("BLE scan failed: " + e.toString());
        }

        return new JSONObject().put("devs", devices).toString();
    }

    @Override
    public final void run() {
        scanDevices();
    }
}
