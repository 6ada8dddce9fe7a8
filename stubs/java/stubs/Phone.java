package stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.HandlerThread;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's Wi-Fi system (not this project's code). It drives Robolectric's
 * ConnectivityManager, WifiManager and LocationManager shadows and the app's permission grants
 * from a scenario's "phone" object, and plays the system's side of a WifiNetworkSpecifier request:
 * an AP on the air that matches is joined as a Wi-Fi network without INTERNET (192.168.4.2/24,
 * gateway 192.168.4.1) in place of the home network; otherwise the request gets onUnavailable.
 * Unregistering that request, or disconnect(), leaves the SoftAP and rejoins the home network. A
 * SoftAP joined from the system's settings (scenario "softAp") is left alone by disconnect(), as
 * Android 10 and later do for apps.
 *
 * <p>Scenario keys (all optional): wifi (on, default true), location (default true), permission
 * ("granted", or "grant"/"deny" as the answer to the app's request), networks (the phone's Wi-Fi
 * connections: ssid, bssid, ip, prefix, gateway, internet, frequency, networkId, pass), scan (other
 * APs on the air: ssid, bssid, level, frequency, capabilities), softAp (SSID of a device SoftAP the
 * phone is on at start), concurrent (true: the phone keeps its home network while on a SoftAP, as
 * phones with Wi-Fi STA+STA concurrency do).
 */
public final class Phone {
    public static final String SOFTAP_PHONE_IP = "192.168.4.2";
    private static volatile Phone current;

    /** A Wi-Fi network that the phone holds. */
    static final class Net {
        Network network;
        String ssid;
        String bssid;
        String ip;
        String gateway;
        int prefix;
        int frequency;
        int networkId;
        boolean internet;
        Device softAp;
        NetworkCallback owner;
        NetworkCapabilities caps;
    }

    final List<Device> devices = new ArrayList<>();
    /** The app's SoftAP requests: "SSID [bssid=pinned] wpa2=\"passphrase\"" or "SSID open". */
    public final List<String> requestLog = new CopyOnWriteArrayList<>();
    private final JSONObject spec;
    private final Application app;
    private final ConnectivityManager cm;
    private final ConnectivityShadow scm;
    private final WifiShadow swm;
    private final List<Net> nets = new CopyOnWriteArrayList<>();
    private final Map<NetworkCallback, NetworkRequest> listens = new ConcurrentHashMap<>();
    private final Map<NetworkCallback, NetworkRequest> requests = new ConcurrentHashMap<>();
    private final HandlerThread thread = new HandlerThread("ConnectivityThread");
    private final Handler handler;
    private int nextNetId = 100;
    private ShadowActivity.PermissionsRequest answered;

    static Phone get() {
        return current;
    }

    private Phone(JSONObject scenario) throws Exception {
        spec = scenario.optJSONObject("phone") != null ? scenario.optJSONObject("phone") : new JSONObject();
        JSONArray devs = scenario.optJSONArray("devices");
        for (int i = 0; devs != null && i < devs.length(); i++) {
            devices.add(new Device(this, devs.getJSONObject(i)));
        }
        app = RuntimeEnvironment.getApplication();
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        scm = Shadow.extract(cm);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        swm = Shadow.extract(wm);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /** Sets the phone up from the scenario; the devices start serving. */
    public static Phone start(JSONObject scenario) throws Exception {
        Phone p = new Phone(scenario);
        current = p;
        p.swm.setWifiState(p.spec.optBoolean("wifi", true) ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
        // Android 10 and later do not let apps switch Wi-Fi on or off.
        p.swm.setWifiModifiable(false);
        LocationManager lm = (LocationManager) p.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(p.spec.optBoolean("location", true));
        String[] perms = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.NEARBY_WIFI_DEVICES,
        };
        if ("granted".equals(p.spec.optString("permission", "granted"))) {
            shadowOf(p.app).grantPermissions(perms);
        } else {
            shadowOf(p.app).denyPermissions(perms);
        }
        p.scm.clearAllNetworks();
        Device.serve(p);
        p.connectHome();
        Device d = p.device(p.spec.optString("softAp", ""));
        if (d != null && d.softAp) {
            p.join(d, null);
        }
        return p;
    }

    public void close() {
        Device.stopAll(this);
        thread.quitSafely();
        current = null;
    }

    public Device device(String ssid) {
        for (Device d : devices) {
            if (d.ssid.equals(ssid)) {
                return d;
            }
        }
        return null;
    }

    /** The scenario's home network of this SSID, or null. */
    JSONObject homeSpec(String ssid) {
        JSONArray list = spec.optJSONArray("networks");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject n = list.optJSONObject(i);
            if (n != null && n.optString("ssid").equals(ssid) && n.optBoolean("internet", true)) {
                return n;
            }
        }
        return null;
    }

    private synchronized void connectHome() throws Exception {
        JSONArray list = spec.optJSONArray("networks");
        if (!isWifiOn() || list == null) {
            setConnection(null);
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Net n = new Net();
            n.ssid = o.getString("ssid");
            n.bssid = o.optString("bssid", "02:00:00:00:00:" + String.format("%02x", i + 1));
            n.ip = o.getString("ip");
            n.prefix = o.optInt("prefix", 24);
            n.gateway = o.optString("gateway", n.ip.substring(0, n.ip.lastIndexOf('.')) + ".1");
            n.internet = o.optBoolean("internet", true);
            n.frequency = o.optInt("frequency", 2437);
            n.networkId = o.optInt("networkId", i + 1);
            add(n);
        }
        setConnection(nets.isEmpty() ? null : nets.get(0));
    }

    private boolean isWifiOn() {
        return ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    private void add(Net n) throws Exception {
        n.network = ShadowNetwork.newInstance(nextNetId++);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            NetworkInfo.State.CONNECTED);
        scm.addNetwork(n.network, info);
        NetworkCapabilities caps = new NetworkCapabilities();
        caps.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (int c : new int[] {
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
            ShadowNetworkCapabilities.NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED,
        }) {
            caps.addCapability(c);
        }
        if (n.internet) {
            caps.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            caps.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        caps.setTransportInfo(wifiInfo(n));
        n.caps = caps;
        scm.setNetworkCapabilities(n.network, caps);
        LinkProperties lp = new LinkProperties();
        lp.setInterfaceName("wlan0");
        lp.addLinkAddress(new LinkAddress(n.ip + "/" + n.prefix));
        lp.addRoute(new RouteInfo(InetAddress.getByName(n.gateway)));
        scm.setLinkProperties(n.network, lp);
        nets.add(n);
        for (Map.Entry<NetworkCallback, NetworkRequest> e : listens.entrySet()) {
            if (e.getValue().canBeSatisfiedBy(caps)) {
                handler.post(() -> e.getKey().onAvailable(n.network));
            }
        }
    }

    private void remove(Net n) {
        nets.remove(n);
        scm.removeNetwork(n.network);
        for (Map.Entry<NetworkCallback, NetworkRequest> e : listens.entrySet()) {
            if (e.getValue().canBeSatisfiedBy(n.caps)) {
                handler.post(() -> e.getKey().onLost(n.network));
            }
        }
    }

    private static WifiInfo wifiInfo(Net n) throws Exception {
        WifiInfo wi = ShadowWifiInfo.newInstance();
        ShadowWifiInfo s = shadowOf(wi);
        s.setSSID(n.ssid);
        s.setBSSID(n.bssid);
        s.setInetAddress(InetAddress.getByName(n.ip));
        s.setFrequency(n.frequency);
        s.setNetworkId(n.networkId);
        s.setRssi(-50);
        return wi;
    }

    /** The connection and DHCP info that WifiManager reports. */
    private void setConnection(Net n) throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        if (n == null) {
            WifiInfo wi = ShadowWifiInfo.newInstance();
            shadowOf(wi).setNetworkId(-1);
            swm.setConnectionInfo(wi);
        } else {
            swm.setConnectionInfo(wifiInfo(n));
            dhcp.ipAddress = ipInt(n.ip);
            dhcp.gateway = ipInt(n.gateway);
            dhcp.netmask = n.prefix == 0 ? 0 : Integer.reverseBytes(-1 << (32 - n.prefix));
        }
        swm.setDhcpInfo(dhcp);
    }

    /** Android's layout: the first octet in the lowest byte. */
    private static int ipInt(String ip) {
        String[] p = ip.split("\\.");
        return Integer.parseInt(p[0]) | Integer.parseInt(p[1]) << 8 | Integer.parseInt(p[2]) << 16
            | Integer.parseInt(p[3]) << 24;
    }

    /** The APs on the air: the scenario's and every device SoftAP that is up. */
    List<ScanResult> scanResults() {
        List<ScanResult> out = new ArrayList<>();
        if (!isWifiOn()) {
            return out;
        }
        JSONArray list = spec.optJSONArray("scan");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            out.add(ShadowScanResult.newInstance(o.optString("ssid"),
                o.optString("bssid", "06:00:00:00:00:" + String.format("%02x", i + 1)),
                o.optString("capabilities", "[WPA2-PSK-CCMP][ESS]"), o.optInt("level", -60),
                o.optInt("frequency", 2437)));
        }
        for (Device d : devices) {
            if (d.softAp) {
                out.add(ShadowScanResult.newInstance(d.ssid, d.bssid,
                    d.secured ? "[WPA2-PSK-CCMP][ESS]" : "[ESS]", d.rssi, d.frequency));
            }
        }
        return out;
    }

    void listen(NetworkRequest request, NetworkCallback cb) {
        listens.put(cb, request);
    }

    /** The system's answer to a network request: joins a matching SoftAP or reports it unavailable. */
    void request(NetworkRequest request, NetworkCallback cb) {
        requests.put(cb, request);
        WifiNetworkSpecifier s = (WifiNetworkSpecifier) request.getNetworkSpecifier();
        boolean pinned = s.bssidPatternMatcher.second.equals(MacAddress.BROADCAST_ADDRESS);
        requestLog.add(s.ssidPatternMatcher.getPath() + (pinned ? " bssid=" + s.bssidPatternMatcher.first : "")
            + (s.wifiConfiguration.preSharedKey != null ? " wpa2=" + s.wifiConfiguration.preSharedKey : " open"));
        handler.postDelayed(() -> {
            if (!requests.containsKey(cb)) {
                return;
            }
            Device d = match((WifiNetworkSpecifier) request.getNetworkSpecifier());
            if (d == null) {
                requests.remove(cb);
                cb.onUnavailable();
                return;
            }
            try {
                join(d, cb);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 300);
    }

    private Device match(WifiNetworkSpecifier s) {
        if (s == null || !isWifiOn()) {
            return null;
        }
        String psk = s.wifiConfiguration.preSharedKey;
        for (Device d : devices) {
            if (!d.softAp || !s.ssidPatternMatcher.match(d.ssid)) {
                continue;
            }
            if (!MacAddress.fromString(d.bssid).matches(s.bssidPatternMatcher.first, s.bssidPatternMatcher.second)) {
                continue;
            }
            boolean pskOk = d.secured ? ("\"" + d.pass + "\"").equals(psk) : psk == null;
            if (pskOk) {
                return d;
            }
        }
        return null;
    }

    /**
     * Joins the device's SoftAP, leaving the home network unless the phone keeps both (scenario
     * "concurrent"); owner is the request, or null.
     */
    private synchronized void join(Device d, NetworkCallback owner) throws Exception {
        for (Net n : nets) {
            if (!spec.optBoolean("concurrent")) {
                remove(n);
            }
        }
        Net n = new Net();
        n.ssid = d.ssid;
        n.bssid = d.bssid;
        n.ip = SOFTAP_PHONE_IP;
        n.prefix = 24;
        n.gateway = Device.SOFTAP_IP;
        n.frequency = d.frequency;
        n.networkId = owner == null ? 50 : -1;
        n.softAp = d;
        n.owner = owner;
        add(n);
        setConnection(n);
        if (owner != null) {
            handler.post(() -> {
                owner.onAvailable(n.network);
                owner.onCapabilitiesChanged(n.network, n.caps);
            });
        }
    }

    /** Leaves the SoftAP, if the phone is on one, and rejoins the home network. */
    synchronized void leaveSoftAp(boolean evenSystemJoined) {
        Net ap = softApNet();
        if (ap == null || (ap.owner == null && !evenSystemJoined)) {
            return;
        }
        remove(ap);
        requests.remove(ap.owner);
        if (ap.owner != null) {
            handler.post(() -> ap.owner.onLost(ap.network));
        }
        try {
            setConnection(nets.isEmpty() ? null : nets.get(0));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (nets.isEmpty()) {
            // The phone takes a moment to rejoin its home network.
            handler.postDelayed(() -> {
                try {
                    connectHome();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, 300);
        }
    }

    /** The phone loses its Wi-Fi network of this SSID, as when it goes out of range. */
    public synchronized void lose(String ssid) throws Exception {
        for (Net n : nets) {
            if (n.ssid.equals(ssid)) {
                remove(n);
            }
        }
        setConnection(nets.isEmpty() ? null : nets.get(0));
    }

    void unregister(NetworkCallback cb) {
        listens.remove(cb);
        requests.remove(cb);
        Net ap = softApNet();
        if (ap != null && ap.owner == cb) {
            leaveSoftAp(false);
        }
    }

    /** WifiManager.disconnect(): only a SoftAP that the app's request joined is left. */
    boolean disconnect() {
        Net ap = softApNet();
        if (ap == null || ap.owner == null) {
            return false;
        }
        leaveSoftAp(false);
        return true;
    }

    private Net softApNet() {
        for (Net n : nets) {
            if (n.softAp != null) {
                return n;
            }
        }
        return null;
    }

    /** The device whose SoftAP the phone is on, or null. */
    Device softApDevice() {
        Net n = softApNet();
        return n != null ? n.softAp : null;
    }

    private Net net(Network network) {
        for (Net n : nets) {
            if (n.network.equals(network)) {
                return n;
            }
        }
        return null;
    }

    /** The phone's address on the network, for a socket bound to it; fails once the network is gone. */
    InetAddress localAddress(Network network) throws IOException {
        Net n = net(network);
        if (n == null) {
            throw new SocketException("Machine is not on the network");
        }
        return InetAddress.getByName(n.ip);
    }

    /**
     * The network that a connection from this source address went through: the network the socket
     * was bound to, else the process binding, else the default network (Wi-Fi with INTERNET).
     */
    String via(InetAddress source) {
        String s = source.getHostAddress();
        for (Net n : nets) {
            if (n.ip.equals(s)) {
                return n.ssid;
            }
        }
        Network bound = cm.getBoundNetworkForProcess();
        if (bound != null) {
            Net n = net(bound);
            return n != null ? n.ssid : null;
        }
        for (Net n : nets) {
            if (n.internet) {
                return n.ssid;
            }
        }
        return null;
    }

    /** True when the phone holds the home network of this SSID. */
    boolean onHome(String ssid) {
        for (Net n : nets) {
            if (n.softAp == null && n.ssid.equals(ssid)) {
                return true;
            }
        }
        return false;
    }

    /** The network the process is bound to, as "ssid ip", or "none". */
    public String bound() {
        Network b = cm.getBoundNetworkForProcess();
        Net n = b != null ? net(b) : null;
        return b == null ? "none" : n == null ? "gone" : n.ssid + " " + n.ip;
    }

    /** How many network callbacks the app has registered to listen. */
    public int listenerCount() {
        return listens.size();
    }

    /** Answers the app's newest permission request as the scenario says. */
    void answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        if (r == null || r == answered) {
            return;
        }
        answered = r;
        boolean grant = "grant".equals(spec.optString("permission"));
        int[] results = new int[r.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(app).grantPermissions(r.requestedPermissions);
        }
        activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    }
}
