/*
 * Handles a JSON scan request by walking its ipList. For each entry it either answers at once
 * (wake-on-LAN, ARP table, ARP statistics) or starts one scanner thread per selected protocol,
 * waits for them, and then reads that address's devices back from the shared DeviceRegistry. The
 * scanners only write into the registry, and runDiscovery only reads it after joining them.
 * ProtocolType maps command strings to scanner kinds and keeps a last-scan time on each constant,
 * which persists across calls. Broadcast and throttled scans therefore start only when more than
 * 60 seconds have passed since the previous one. The normal result is a JSON string holding one
 * "discoveryScan" array.
 */
package unnamed;

import com.produvia.eprServer.eprUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiscoveryService {
    /**
     * Two result slots shared by the ARP-command threads: slot 0 receives the BLE scan JSON and
     * slot 1 the ARP table JSON. Each ARP command replaces the array before starting the threads.
     */
    static String[] arpResults;
    /**
     * Single registry passed to every scanner in every call, so devices found by earlier calls
     * remain visible to later hasDiscovery and getDevices checks.
     */
    static DeviceRegistry registry = new DeviceRegistry();

    /**
     * Reads command, dnsServer, defaultGateway, timeoutPolicy and meanPing with opt getters, so
     * missing keys become "" or 0, but ipList is read with getJSONArray and must be present. The
     * options string is handed only to IotScanner. "discoveryScan" is put only after the loop, so
     * if an exception is caught and control returns here, the result is an empty JSON object.
     */
    public static String runDiscovery(String request, String options) {
        JSONObject result = new JSONObject();
        JSONArray devices = new JSONArray();
        try {
            JSONObject server = new JSONObject(request);
            String command = server.optString("command");
            String dnsServer = server.optString("dnsServer");
            String defaultGateway = server.optString("defaultGateway");
            JSONArray ipList = server.getJSONArray("ipList");
            String timeoutPolicy = server.optString("timeoutPolicy");
            int meanPing = server.optInt("meanPing");
            int ipCount = ipList.length();
            // Default timeout is 1000 ms. With meanPing 200, "slow" gives 800, "med" 400 and
            // "fast" 100; with meanPing 1, "fast" gives max(1, 0) = 1. An unknown policy, or a
            // meanPing of zero or less, keeps 1000.
            int timeout = 1000;
            if (timeoutPolicy != null && meanPing > 0) {
                if (timeoutPolicy.equals("slow")) {
                    timeout = 4 * meanPing;
                }

                if (timeoutPolicy.equals("med")) {
                    timeout = 2 * meanPing;
                }

                if (timeoutPolicy.equals("fast")) {
                    timeout = Math.max(1, meanPing / 2);
                }
            }

            // Capped at 1000 ms, so "slow" with meanPing 400 yields timeout 1600 but ssdpTimeout
            // 1000. Only the SSDP scanner receives a timeout.
            int ssdpTimeout = timeout < 1000 ? timeout : 1000;
            eprUtils.log("Server: " + server.toString(2));
            eprUtils.log("ipList len: " + ipCount);
            for (int index = 0; index < ipCount; index++) {
                JSONObject entry = ipList.getJSONObject(index);
                String ipAddress = entry.getString("ipAddress");
                // An address with colons and no dots switches this entry to a BLE scan
                if (ipAddress.indexOf(".") < 0 && ipAddress.indexOf(":") > 0) {
                    command = ProtocolType.bleProtocols.scanCommand;
                } else {
                    // The command is reset from the request for each entry; otherwise a BLE
                    // override set by an earlier entry would stick to every later one.
                    command = server.optString("command");
                }

                // Only the first word of the vendor is kept and lowercased, e.g. "Foo Bar" becomes
                // "foo"; a missing vendor stays "". The value goes only to IotScanner.
                String vendor = entry.optString("vendor");
                int space = vendor.indexOf(' ');
                if (space > 0) {
                    vendor = vendor.substring(0, space);
                }

                String vendorName = vendor.toLowerCase();
                // One slot per scanner kind, left null unless that scanner was started for this
                // entry, so the join block below waits only on threads that exist.
                SsdpScanner ssdpScanner = null;
                MdnsScanner mdnsScanner = null;
                DnsLookupScanner dnsLookupScanner = null;
                IpCamScanner ipCamScanner = null;
                NetBiosScanner netBiosScanner = null;
                MobileScanner mobileScanner = null;
                IotScanner iotScanner = null;
                BleScanner bleScanner = null;
                // Returning here ends the whole call: later entries are skipped and devices
                // gathered from earlier entries are discarded.
                if (command.equals(ProtocolType.wolProtocol.scanCommand)) {
                    eprUtils.log("**** " + ProtocolType.wolProtocol.toString());
                    DeviceRegistry.wakeOnLan(ipAddress);
                    return "";
                }

                // The ARP command also returns on the first entry that reaches it, with the BLE
                // devices merged into the ARP table's device list.
                if (command.equals(ProtocolType.arpProtocol.scanCommand)) {
                    eprUtils.log("++++ " + ProtocolType.arpProtocol.toString());
                    arpResults = new String[2];
                    Thread bleThread = new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            BleScanner scanner = new BleScanner(registry);
                            arpResults[0] = scanner.scanDevices();
                        }
                    });
                    Thread arpThread = new Thread(new Runnable() {
                        @Override
                        public final void run() {
                            ArpScanner scanner = new ArpScanner();
                            arpResults[1] = scanner.readArpTable(defaultGateway, false);
                        }
                    });
                    // Both threads are started before either join, so the BLE scan and the ARP
                    // read run in parallel. Joining both before reading arpResults ensures both
                    // writes are visible here.
                    arpThread.start();
                    bleThread.start();
                    bleThread.join();
                    arpThread.join();
                    // Parsed outside the inner try, so an unparseable ARP result reaches the outer
                    // JSONException handler instead of being ignored.
                    JSONObject arpTable = new JSONObject(arpResults[1]);
                    try {
                        JSONObject bleTable = new JSONObject(arpResults[0]);
                        // This lookup sits inside the inner try, so an ARP result without
                        // "arptable"/"devs" is also caught there and returned unmerged.
                        JSONArray arpDevices = arpTable.getJSONObject("arptable").getJSONArray("devs");
                        JSONArray bleDevices = bleTable.getJSONArray("devs");
                        for (int i = 0; i < bleDevices.length(); i++) {
                            arpDevices.put(bleDevices.getJSONObject(i));
                        }
                    } catch (JSONException e) {
                        // a missing or malformed BLE result leaves the ARP table as it is
                    }
                    return arpTable.toString();
                }

                if (command.equals(ProtocolType.arpStatistics.scanCommand)) {
                    eprUtils.log("++++ " + ProtocolType.arpStatistics.toString());
                    ArpScanner arpScanner = new ArpScanner();
                    // The statistics variant passes true to readArpTable and returns its string
                    // directly, with no BLE scan.
                    return arpScanner.readArpTable(defaultGateway, true);
                }

                // "allScan" matches every constant, while a specific command matches only its own.
                // wol, arp, arpStats and allScan have an empty discoveryName, so they never start
                // a scanner here.
                for (ProtocolType protocol : ProtocolType.values()) {
                    if (command.equals(ProtocolType.allProtocols.scanCommand) || command.equals(protocol.scanCommand)) {
                        boolean broadcast = ipAddress.equals("0.0.0.0");
                        long now = System.currentTimeMillis();
                        // lastScanTime starts at 0, so the first check for each protocol is always
                        // expired; after that, more than 60000 ms must pass.
                        boolean expired = now - protocol.lastScanTime > 60000L;
                        boolean shouldScan = false;
                        // Broadcast entries scan only when expired. Targeted entries scan only if
                        // the registry has no record of this discovery for the address, and
                        // throttled protocols must also be expired. For example, a targeted
                        // ssdpScan with no record, last run 30 s ago, is skipped, while a targeted
                        // netbiosScan with no record always runs.
                        if (protocol.discoveryName.equals("")) {
                            shouldScan = false;
                        } else if (broadcast) {
                            shouldScan = expired;
                        } else if (!registry.hasDiscovery(ipAddress, protocol.discoveryName)) {
                            shouldScan = protocol.throttled ? expired : true;
                        }

                        // The timestamp is updated only for broadcast or throttled scans, so
                        // targeted non-throttled scans never delay later ones. It is set before
                        // the scanner starts.
                        if (shouldScan && (broadcast || protocol.throttled)) {
                            protocol.lastScanTime = now;
                        }

                        if (shouldScan) {
                            eprUtils.log("**** " + protocol.toString());
                            // The SSDP, mDNS, ipCam and BLE scanners receive no address, so they
                            // search the whole network whatever this entry's address is.
                            switch (protocol) {
                                case ssdpProtocol:
                                    ssdpScanner = new SsdpScanner(registry, ssdpTimeout);
                                    ssdpScanner.start();
                                    break;
                                case mdnsProtocol:
                                    mdnsScanner = new MdnsScanner(registry);
                                    mdnsScanner.start();
                                    break;
                                case qDNSProtocol:
                                    dnsLookupScanner = new DnsLookupScanner(ipAddress, dnsServer, registry);
                                    dnsLookupScanner.start();
                                    break;
                                case ipcamProtocol:
                                    ipCamScanner = new IpCamScanner(registry);
                                    ipCamScanner.start();
                                    break;
                                case netbiosProtocol:
                                    netBiosScanner = new NetBiosScanner(ipAddress, registry);
                                    netBiosScanner.start();
                                    break;
                                case mobileProtocol:
                                    mobileScanner = new MobileScanner(ipAddress, registry);
                                    mobileScanner.start();
                                    break;
                                case iotProtocols:
                                    iotScanner = new IotScanner(ipAddress, vendorName, registry, options);
                                    iotScanner.start();
                                    break;
                                case bleProtocols:
                                    bleScanner = new BleScanner(registry);
                                    bleScanner.start();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                // If an interruption occurs, the remaining joins are skipped, but the registry is
                // still read below.
                try {
                    if (ssdpScanner != null) {
                        ssdpScanner.join();
                    }

                    if (mdnsScanner != null) {
                        mdnsScanner.join();
                    }

                    if (dnsLookupScanner != null) {
                        dnsLookupScanner.join();
                    }

                    if (ipCamScanner != null) {
                        ipCamScanner.join();
                    }

                    if (netBiosScanner != null) {
                        netBiosScanner.join();
                    }

                    if (mobileScanner != null) {
                        mobileScanner.join();
                    }

                    if (iotScanner != null) {
                        iotScanner.join();
                    }

                    if (bleScanner != null) {
                        bleScanner.join();
                    }
                } catch (InterruptedException e) {
                    eprUtils.log("Thread interrupted!");
                }

                // Devices for each entry are appended in entry order; the result holds whatever
                // the registry has for the address at this moment, including finds from earlier
                // calls.
                JSONArray found = registry.getDevices(ipAddress);
                eprUtils.log("Adding to array: " + ipAddress + " " + found.length() + " items.");
                for (int i = 0; i < found.length(); i++) {
                    devices.put(found.getJSONObject(i));
                }
            }

            result.put("discoveryScan", devices);
        } catch (JSONException e) {
            eprUtils.abort(e.toString());
        } catch (Exception e) {
            eprUtils.log(e.toString());
        }

        return result.toString();
    }

    /**
     * Each constant pairs a request command string with the discovery name that hasDiscovery
     * checks and a throttle flag. Enum constants are singletons, so lastScanTime is state shared
     * by every call in the process.
     */
    public enum ProtocolType {
        ssdpProtocol(1, "ssdpScan", "UPnP", true),
        mdnsProtocol(2, "mdnsScan", "Bonjour", true),
        ipcamProtocol(3, "ipcamScan", "ipCam", true),
        netbiosProtocol(4, "netbiosScan", "netBT", false),
        mobileProtocol(5, "mobileScan", "mobile", false),
        qDNSProtocol(6, "qDNSScan", "dnsLookup", false),
        iotProtocols(7, "iotScan", "iot", false),
        bleProtocols(8, "bleScan", "ble", true),
        wolProtocol(9, "wolMessage", "", false),
        arpProtocol(10, "arpMessage", "", false),
        arpStatistics(11, "arpStats", "", false),
        allProtocols(12, "allScan", "", true);

        long lastScanTime = 0L;
        String scanCommand;
        String discoveryName;
        boolean throttled;

        /**
         * The numeric id is accepted but not stored.
         */
        ProtocolType(int id, String scanCommand, String discoveryName, boolean throttled) {
            this.scanCommand = scanCommand;
            this.discoveryName = discoveryName;
            this.throttled = throttled;
        }
    }
}
