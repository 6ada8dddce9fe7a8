package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for an aquarium device (not this project's code): an ATO ("AJ-AQUA-" + 4 hex digits) or
 * the RO/DI ("AJ-AQUA-RODI"), from a scenario's "devices" entry. On 192.168.4.1:80 it answers the
 * phone that is on its SoftAP (GET /api/ping, /wifi/status, /api/status, /prov/info, /); a POST of
 * {"ssid","pass"} to /wifi/config makes it join that home network, after which it serves GET /ping,
 * /json and /api/status on its home address and answers "AJAQUA_DISCOVER" on UDP port 8266. A
 * request that comes over a network the device is not on gets no answer.
 *
 * <p>Scenario keys: product ("ato" or "rodi"), ssid, bssid, secured (default true), pass (default
 * 12345678), homeIp, home (SSID of the home network it has already joined), softAp (SoftAP on the
 * air, default true), keepSoftAp (SoftAP stays up after joining, default true), udp (answers
 * discovery, default true), rssi, frequency.
 */
public final class Device {
    static final String SOFTAP_IP = "192.168.4.1";
    private static HttpServer softApServer;
    private static DatagramSocket discovery;

    final String product;
    final String ssid;
    final String bssid;
    final String pass;
    final String homeIp;
    final boolean secured;
    final boolean keepSoftAp;
    final boolean udp;
    final int rssi;
    final int frequency;
    public volatile String home;
    volatile boolean softAp;
    /** "METHOD path via network" for each request answered, "UDP AJAQUA_DISCOVER" for discovery. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Phone phone;
    private HttpServer homeServer;

    Device(Phone phone, JSONObject o) {
        this.phone = phone;
        product = o.optString("product", "ato");
        ssid = o.optString("ssid", "rodi".equals(product) ? "AJ-AQUA-RODI" : "AJ-AQUA-3F2A");
        bssid = o.optString("bssid", "rodi".equals(product) ? "0a:00:00:00:00:02" : "0a:00:00:00:00:01");
        secured = o.optBoolean("secured", true);
        pass = o.optString("pass", "12345678");
        homeIp = o.optString("homeIp", "192.168.0.50");
        home = o.optString("home", null);
        softAp = o.optBoolean("softAp", true);
        keepSoftAp = o.optBoolean("keepSoftAp", true);
        udp = o.optBoolean("udp", true);
        rssi = o.optInt("rssi", -45);
        frequency = o.optInt("frequency", 2412);
    }

    static synchronized void serve(Phone phone) throws IOException {
        if (phone.devices.isEmpty()) {
            return;
        }
        softApServer = HttpServer.create(new InetSocketAddress(SOFTAP_IP, 80), 16);
        softApServer.createContext("/", ex -> {
            Device d = phone.softApDevice();
            String via = phone.via(ex.getRemoteAddress().getAddress());
            if (d == null || !d.ssid.equals(via)) {
                ex.close();
                return;
            }
            d.answer(ex, true, via);
        });
        softApServer.start();
        discovery = new DatagramSocket(new InetSocketAddress("0.0.0.0", 8266));
        DatagramSocket sock = discovery;
        Thread t = new Thread(() -> {
            byte[] buf = new byte[256];
            while (!sock.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    sock.receive(p);
                    String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                    for (Device d : phone.devices) {
                        if ("AJAQUA_DISCOVER".equals(msg.trim()) && d.udp && d.home != null && phone.onHome(d.home)) {
                            d.requests.add("UDP " + msg.trim());
                            byte[] out = d.ident().put("ip", d.homeIp).toString().getBytes(StandardCharsets.UTF_8);
                            sock.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                        }
                    }
                } catch (Exception ignored) {
                    // closed
                }
            }
        }, "device-discovery");
        t.setDaemon(true);
        t.start();
        for (Device d : phone.devices) {
            if (d.home != null) {
                d.startHome();
            }
        }
    }

    static synchronized void stopAll(Phone phone) {
        if (softApServer != null) {
            softApServer.stop(0);
            discovery.close();
            softApServer = null;
        }
        for (Device d : phone.devices) {
            if (d.homeServer != null) {
                d.homeServer.stop(0);
            }
        }
    }

    private synchronized void startHome() throws IOException {
        if (homeServer != null) {
            return;
        }
        homeServer = HttpServer.create(new InetSocketAddress(homeIp, 80), 16);
        homeServer.createContext("/", ex -> {
            String via = phone.via(ex.getRemoteAddress().getAddress());
            if (via == null || !via.equals(home)) {
                ex.close();
                return;
            }
            answer(ex, false, via);
        });
        homeServer.start();
    }

    private JSONObject ident() {
        try {
            return new JSONObject().put("product", product).put("name", ssid);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String status() throws Exception {
        JSONObject o = ident();
        if ("rodi".equals(product)) {
            JSONArray channels = new JSONArray();
            for (int i = 1; i <= 3; i++) {
                channels.put(new JSONObject().put("ch", i).put("on", false));
            }
            return o.put("tds", new JSONObject().put("in", 142).put("out", 4)).put("channels", channels).toString();
        }
        return o.put("fw", "V3.1").put("state", "대기중").put("low", false).put("lowIn", false).toString();
    }

    private String wifiStatus() throws Exception {
        JSONObject o = ident().put("ok", true).put("connected", home != null);
        if (home == null) {
            return o.put("mode", "ap").toString();
        }
        return o.put("mode", "sta").put("ssid", home).put("ip", homeIp).toString();
    }

    private void answer(HttpExchange ex, boolean onSoftAp, String via) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        requests.add(method + " " + path + " via " + via);
        String body = null;
        try {
            if ("POST".equals(method) && onSoftAp && "/wifi/config".equals(path)) {
                body = configure(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else if ("GET".equals(method) && onSoftAp) {
                switch (path) {
                    case "/api/ping": body = ident().put("ok", true).toString(); break;
                    case "/wifi/status": body = wifiStatus(); break;
                    case "/api/status": body = status(); break;
                    case "/prov/info": body = ident().put("ssid", ssid).put("mac", bssid).toString(); break;
                    case "/": body = "<html><body>" + ssid + " setup</body></html>"; break;
                    default: break;
                }
            } else if ("GET".equals(method)) {
                switch (path) {
                    case "/ping": body = ident().put("ok", true).toString(); break;
                    case "/json":
                    case "/api/status": body = status(); break;
                    default: break;
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] out = (body != null ? body : "{\"error\":\"not found\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body != null && body.startsWith("<") ? "text/html" : "application/json");
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(body != null ? 200 : 404, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** POST /wifi/config: joins the home network when the phone's scenario has it with that password. */
    private String configure(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        String want = o.optString("ssid");
        JSONObject net = phone.homeSpec(want);
        boolean ok = net != null && (!net.has("pass") || net.optString("pass").equals(o.optString("pass")));
        if (ok) {
            home = want;
            startHome();
            if (!keepSoftAp) {
                new Thread(() -> {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                        // go on
                    }
                    softAp = false;
                    if (phone.softApDevice() == this) {
                        phone.leaveSoftAp(true);
                    }
                }).start();
            }
        }
        return ident().put("ok", true).put("saved", want).toString();
    }
}
