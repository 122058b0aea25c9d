package unnamed;

import com.produvia.eprServer.eprUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

// Fetches the URL that the options name for the device's vendor, %s standing for its address
public final class IotScanner extends Thread {
    private String address;
    private String vendor;
    private DeviceRegistry registry;
    private String options;

    public IotScanner(String address, String vendor, DeviceRegistry registry, String options) {
        this.address = address;
        this.vendor = vendor;
        this.registry = registry;
        this.options = options;
    }

    @Override
    public final void run() {
        try {
            // An empty options string is checked first because it is not valid JSON. optString
            // yields "" for a vendor without a template.
            String url = this.options.isEmpty() ? "" : new JSONObject(this.options).optString(this.vendor);
            String body = url.isEmpty() ? "" : SsdpScanner.fetchDescription(String.format(url, this.address));
            if (body.isEmpty()) {
                return;
            }

            JSONObject device;
            try {
                device = new JSONObject(body);
            } catch (JSONException e) {
                device = XML.toJSONObject(body);
            }

            device.put("ipAddress", this.address);
            device.put("vendor", this.vendor);
            device.put("lastUpdate", System.currentTimeMillis());
            device.put("discovery", "iot");
            this.registry.addDevice(this.address + ";" + this.vendor, device);
        } catch (JSONException e) {
            // Options that are not valid JSON end the run here with only a log line.
            eprUtils.log(e.toString());
        }
    }
}
