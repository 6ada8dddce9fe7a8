package com.company.AJAQUA;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** 휴대폰 WiFi SoftAP 자동 연결 (ATO + 정수기 RODI) */
@CapacitorPlugin(
    name = "AjaquaSetup",
    permissions = {
        @Permission(
            alias = "wifiScanLegacy",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            }
        ),
        @Permission(
            alias = "wifiScanNearby",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES,
            }
        ),
    }
)
public class AjaquaSetupPlugin extends Plugin {

    private static final int API_NEARBY_WIFI = 33;

    // The connect call still waiting for an answer. beginConnectAto and beginConnectRodi set it,
    // and finishOk, finishErr or resetSoftApAttempt clear it after answering, so the same call is
    // not resolved or rejected twice.
    private PluginCall pending;
    // Callback of the live SoftAP network request. dropSpecifier unregisters it, which also
    // releases the request, before any new request is filed, so only one specifier request exists
    // at a time.
    private ConnectivityManager.NetworkCallback specifierCb;
    // Handler on the main looper. Background threads post finish, retry and request steps here, so
    // those steps run one after another on the main thread.
    private final Handler main = new Handler(Looper.getMainLooper());
    // The pending CONNECT_MS timeout of the current request. It is removed when a link comes up,
    // when a retry starts and when the attempt is reset, so an old timeout cannot fail a newer
    // request.
    private Runnable connectTimeoutRunnable;
    // True once the current attempt has been answered. Loops, callbacks and posted steps check it
    // first and stop. finishOk and finishErr return at once when it is already set.
    private boolean settled;
    // Set just before a network request is issued. prepareHomeLan and findAtoOnLan leave the
    // SoftAP bind flags alone while this or softApRequestInFlight is true.
    private boolean connecting;
    // Which device kind the attempt targets. waitPingThenOk reads it to reject a reply from the
    // wrong SoftAP, and the failure messages depend on it. finishOk and finishErr reset it to
    // false.
    private boolean expectRodi;
    // A fixed SSID prefix followed by exactly four hex digits. For example, a suffix 1a2B matches,
    // while a three-digit suffix or one containing G does not.
    private static final Pattern ATO_AP = Pattern.compile("^AJ-AQUA-[0-9A-Fa-f]{4}$");
    private static final long SCAN_MS = 8000;
    // 60 seconds. It is used both as the requestNetwork timeout and as the delay of
    // connectTimeoutRunnable, so the user has up to a minute to accept the system connect dialog.
    private static final long CONNECT_MS = 60000;

    // Saved by requestSoftAp so that retries can rebuild the same request. When softApSpecPrefix
    // is true it is matched as an SSID prefix, otherwise as an exact SSID.
    private String softApSpecSsid;
    // WPA2 passphrase for the request. When it is null or shorter than 8 characters no passphrase
    // is set, and the specifier then describes an open network.
    private String softApSpecPass;
    private boolean softApSpecPrefix;
    // Set once a SoftAP link is confirmed, or assumed because the phone is already attached. Late
    // onAvailable and capability callbacks are ignored while it is true.
    private volatile boolean softApGotAvailable = false;
    // True from beginConnectAto or beginConnectRodi until finishOk or finishErr. It blocks a
    // second concurrent connect and keeps prepareHomeLan and findAtoOnLan from clearing both
    // SoftAP bind flags.
    private volatile boolean softApRequestInFlight = false;
    // The network chosen as the SoftAP link. onSoftApNetworkReady sets it, and so does a
    // successful SoftAP POST. softApNetworkPreferred returns it before searching, and resets,
    // retries and finishErr clear it.
    private volatile Network softApSpecifierNetwork;
    // True while a ping loop is checking a candidate link. During that window
    // onCapabilitiesChanged, onUnavailable and the timeout runnable ignore their events.
    private volatile boolean softApLinkPending = false;
    /** retry/new request 마다 증가 — 예전 Specifier onAvailable 가 새 링크를 덮어쓰지 않게 */
    private volatile long softApLinkSeq = 0;

    /** SoftAP 링크 확정 후 — 기기가 응답할 때까지 ping 합니다. */
    private void proceedAfterSoftApAvailable(Network network, String ssidOrPrefix) {
        // Taking a new sequence number makes any older ping loop see seq != softApLinkSeq and
        // quit, so a stale thread cannot finish or retry on behalf of a newer link.
        final long seq = ++softApLinkSeq;
        softApLinkPending = true;
        // Falls back to the stored specifier network when the caller passed null. With both null,
        // no bind happens and pingSoftApOnNetwork returns null on every round.
        final Network net = network != null ? network : softApSpecifierNetwork;
        new Thread(() -> {
            try {
                // Binding the whole process keeps ordinary sockets on the SoftAP as well. The bind
                // is renewed each round because dropSpecifier, rebindHomeWifi and
                // forceCleanSoftApSlot can change the process binding in the meantime.
                if (net != null) {
                    keepSoftApBound(net);
                    MainActivity.holdSoftApBind = true;
                }
                // Up to 55 rounds with a 350 ms pause each, about 19 s of pauses alone. Each probe
                // adds a 2 s TCP try and up to four 2.5 s GETs, so the loop can run much longer.
                // It stops early when the attempt settles or a newer sequence starts.
                for (int i = 0; i < 55 && !settled && seq == softApLinkSeq; i++) {
                    if (net != null) {
                        keepSoftApBound(net);
                    }
                    if (pingSoftApOnNetwork(net) != null) {
                        Log.i(
                            "AjaquaSetup",
                            "SoftAP ping ok via network seq=" +
                                seq +
                                " retry=" +
                                softApRetryCount +
                                " ssid=" +
                                currentSsid() +
                                " gw=" +
                                dhcpGatewayString()
                        );
                        softApGotAvailable = true;
                        softApLinkPending = false;
                        // Reports the requested SSID or prefix. A null or empty value falls back
                        // to the fixed RODI SSID name.
                        String okName =
                            ssidOrPrefix != null && ssidOrPrefix.length() > 0
                                ? ssidOrPrefix
                                : "AJ-AQUA-RODI";
                        // finishOk is posted to the main handler, so it runs in order with the
                        // specifier callbacks and the timeout handling.
                        main.post(() -> finishOk(okName));
                        return;
                    }
                    try {
                        Thread.sleep(350);
                    } catch (InterruptedException ignored) {
                        /* retry */
                    }
                }
                // Returns quietly when a newer attempt took over or the call was already answered,
                // so only the current attempt can schedule a retry.
                if (seq != softApLinkSeq || settled) {
                    return;
                }
                softApLinkPending = false;
                Log.w(
                    "AjaquaSetup",
                    "SoftAP ping timeout seq=" +
                        seq +
                        " ssid=" +
                        currentSsid() +
                        " gw=" +
                        dhcpGatewayString() +
                        " phone=" +
                        wifiIpString()
                );
                // A link that came up but never answered counts as one failed try and uses the
                // normal retry budget in retrySoftApConnection.
                main.post(() -> retrySoftApConnection("ping-timeout"));
            } catch (Exception ex) {
                softApLinkPending = false;
                Log.w("AjaquaSetup", "proceedAfterSoftApAvailable " + ex.getMessage());
                if (seq == softApLinkSeq && !settled) {
                    main.post(() -> retrySoftApConnection("ping-exc"));
                }
            }
        })
            .start();
    }

    /** Specifier 네트워크에서 직접 HTTP/TCP 확인 (전역 bind 없이도 동작) */
    private String pingSoftApOnNetwork(Network network) {
        // Returns a non-null value on the first success. A bare TCP connect to port 80 gives a
        // fixed JSON ok string; otherwise the first non-empty GET body among the probe URLs is
        // returned. Null means the device did not answer on this network.
        Network net = network != null ? network : softApSpecifierNetwork;
        if (net == null) {
            return null;
        }
        if (softApTcpOk(net)) {
            return "{\"ok\":true}";
        }
        // Tried in order with 2.5 s each. Errors and empty bodies move on to the next path.
        String[] urls = {
            "http://192.168.4.1/api/ping",
            "http://192.168.4.1/wifi/status",
            "http://192.168.4.1/api/status",
            "http://192.168.4.1/prov/info",
        };
        for (String url : urls) {
            try {
                String body = httpGetOn(net, url, 2500);
                if (body != null && body.length() > 0) {
                    return body;
                }
            } catch (Exception ignored) {
                /* next */
            }
        }
        return null;
    }

    private String linkSummary(Network network) {
        if (network == null) {
            return "net=null";
        }
        try {
            ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return "cm=null";
            }
            LinkProperties lp = cm.getLinkProperties(network);
            if (lp == null) {
                return "lp=null";
            }
            StringBuilder sb = new StringBuilder();
            for (LinkAddress la : lp.getLinkAddresses()) {
                if (la.getAddress() instanceof Inet4Address) {
                    sb.append(la.getAddress().getHostAddress()).append(" ");
                }
            }
            for (RouteInfo r : lp.getRoutes()) {
                if (r.getGateway() != null) {
                    sb.append("gw=")
                        .append(r.getGateway().getHostAddress())
                        .append(" ");
                }
            }
            return sb.toString().trim();
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * RODI/ATO는 보통 «인터넷 없는 SoftAP» (INTERNET 캐퍼빌리티 없음).
     * 집 WiFi 등 «인터넷 있는 Wi‑Fi» 가 들어와도 세션으로 받아들이면 안 됨.
     */
    private boolean networkLooksLikeSoftAp(Network network, NetworkCapabilities caps) {
        // Accepts only Wi-Fi networks. A null network or null capabilities gives false.
        if (network == null || caps == null) {
            return false;
        }
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return false;
        }
        // The cheap tests come first. A network without the INTERNET capability, or with a
        // 192.168.4.x address, is accepted at once. The ping loop later decides whether the device
        // really answers.
        boolean localOnly = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        String ipPeek = softApIpOn(network);
        boolean softIp = ipPeek != null && ipPeek.startsWith("192.168.4.");
        if (softIp || localOnly) {
            return true;
        }
        String link = linkSummary(network);
        if (link.contains("192.168.4.")) {
            return true;
        }
        if (link.contains("192.168.45.") || link.contains("10.0.") || link.contains("172.")) {
            return false;
        }
        /* 인터넷 없는 WiFi = SoftAP로 간주 (ping 으로 최종 검증) */
        return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    // Shared entry point for onAvailable and for onCapabilitiesChanged. It screens out home
    // networks, stores and binds the SoftAP network, cancels the connect timeout, and hands off to
    // the ping loop.
    private void onSoftApNetworkReady(Network network, String ssidOrPrefix) {
        if (settled) {
            return;
        }
        /* link-ready 이후 늦게 들어오는 onAvailable 은 무시 */
        if (softApGotAvailable) {
            return;
        }
        ConnectivityManager cmAvail =
            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capsAvail = cmAvail != null ? cmAvail.getNetworkCapabilities(network) : null;
        // Rejecting here leaves the request and its timeout running, so a later callback for the
        // real SoftAP can still arrive and pass.
        if (!networkLooksLikeSoftAp(network, capsAvail)) {
            Log.w(
                "AjaquaSetup",
                "SoftAP onAvailable ignored — home/internet net link=" +
                    linkSummary(network)
            );
            return;
        }
        // Stored before the ping starts so that HTTP helpers routed through softApNetworkPreferred
        // use this link.
        softApSpecifierNetwork = network;
        keepSoftApBound(network);
        MainActivity.holdSoftApBind = true;
        boolean localOnly =
            capsAvail != null
                && capsAvail.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && !capsAvail.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        String ipPeek = softApIpOn(network);
        // The timeout is cancelled once a candidate link exists. From here on, the ping loop
        // decides between success and retry.
        if (connectTimeoutRunnable != null) {
            main.removeCallbacks(connectTimeoutRunnable);
        }
        Log.i(
            "AjaquaSetup",
            "SoftAP onAvailable ssid=" +
                ssidOrPrefix +
                " localOnly=" +
                localOnly +
                " ip=" +
                ipPeek +
                " link=" +
                linkSummary(network) +
                " retry=" +
                softApRetryCount +
                " phoneSsid=" +
                currentSsid() +
                " phoneGw=" +
                dhcpGatewayString()
        );
        proceedAfterSoftApAvailable(network, ssidOrPrefix);
    }

    // Opens the socket through the network's own socket factory, so the connect uses that network
    // even when the process is bound elsewhere. Success only means port 80 accepted a connection
    // within 2 s; nothing is sent.
    private boolean softApTcpOk(Network network) {
        if (network == null) {
            return false;
        }
        try {
            Socket s = network.getSocketFactory().createSocket();
            s.connect(
                new InetSocketAddress("192.168.4.1", 80),
                2000
            );
            s.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** WebView fetch 대신 — 지정 Wi‑Fi 네트워크에서 Java HttpURLConnection 으로 LAN 호출 */
    @PluginMethod
    public void httpGet(PluginCall call) {
        // Reads url and timeoutMs, which defaults to 1500. URLs shorter than 8 characters are
        // rejected before any thread starts.
        String url = call.getString("url");
        int timeoutMs = call.getInt("timeoutMs", 1500);
        if (url == null || url.length() < 8) {
            call.reject("url required");
            return;
        }
        if (timeoutMs < 300) {
            timeoutMs = 300;
        }
        final int maxMs = url != null && url.contains("192.168.4.") ? 20000 : 8000;
        if (timeoutMs > maxMs) {
            timeoutMs = maxMs;
        }
        final int ms = timeoutMs;
        // The blocking request runs on a new thread, and the call is resolved or rejected from
        // that thread.
        new Thread(() -> {
            try {
                String body = httpGetWithFallbacks(url, ms);
                JSObject out = new JSObject();
                // Status is always 200 here because httpGetOn throws on any non-2xx reply, and
                // that ends as a rejection with the message HTTP and the code.
                out.put("status", 200);
                out.put("data", body);
                call.resolve(out);
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "http fail");
            }
        })
            .start();
    }

    /** SoftAP/LAN GET: 우선 네트워크 → 다른 Wi‑Fi 네트워크 → (LAN만) 기본 네트워크 */
    private String httpGetWithFallbacks(String url, int ms) throws Exception {
        boolean softAp = url != null && url.contains("192.168.4.");
        int softMs = Math.max(ms, softAp ? 4000 : 2500);
        // Keeps the most recent failure so that the final exception reflects the last attempt.
        Exception last = null;

        /* ① 우선 네트워크 */
        Network spec = isLanUrl(url) ? networkForUrl(url) : null;
        // Only LAN URLs get a preferred network: 192.168.4.x maps to the SoftAP network and other
        // private addresses map to wifiHome. A success also binds the process to that network
        // through keepSoftApBound.
        if (spec != null) {
            try {
                String body = httpGetOn(spec, url, softMs);
                keepSoftApBound(spec);
                return body;
            } catch (Exception e) {
                last = e;
            }
        }

        // URLs that are neither SoftAP nor private range stop here. Because spec is null for them,
        // a public URL is rejected with "http fail" and no request is made.
        if (!softAp && !isLanUrl(url)) {
            throw last != null ? last : new Exception("http fail");
        }

        /* ② 나머지 Wi‑Fi 네트워크 시도 */
        ConnectivityManager cm =
            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Every other Wi-Fi network is tried in getAllNetworks order with the same timeout,
            // and the network already tried as spec is skipped.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    continue;
                }
                if (spec != null && n.equals(spec)) {
                    continue;
                }
                try {
                    String body = httpGetOn(n, url, softMs);
                    keepSoftApBound(n);
                    return body;
                } catch (Exception e) {
                    last = e;
                }
            }
        }

        // SoftAP addresses are never sent over the default route. Only other LAN URLs get that
        // last attempt, with at least 3.5 s.
        if (softAp) {
            throw last != null ? last : new Exception("SoftAP WiFi에서 192.168.4.1 응답 없음");
        }
        /* LAN은 기본 네트워크로 마지막 시도 */
        try {
            return httpGetOn(null, url, Math.max(ms, 3500));
        } catch (Exception e) {
            // When both exist, the earlier Wi-Fi error is rethrown in preference to the
            // default-route error.
            throw last != null ? last : e;
        }
    }

    /** SoftAP/LAN POST — 우선 네트워크 → Wi‑Fi 네트워크 순서로 시도 */
    private String httpPostWithFallbacks(String url, String body, int ms) throws Exception {
        // SoftAP POSTs get at least 8 s. Other URLs keep the caller's timeout as it is.
        boolean softAp = url != null && url.contains("192.168.4.");
        int softMs = softAp ? Math.max(ms, 8000) : ms;
        Exception last = null;
        // For SoftAP targets both MainActivity bind flags are raised before any request goes out.
        if (softAp) {
            MainActivity.pauseWifiBind = true;
            MainActivity.holdSoftApBind = true;
        }
        // The preferred network is chosen as in httpGetWithFallbacks. On success with a SoftAP URL
        // it becomes softApSpecifierNetwork, so later SoftAP calls start from it.
        Network preferred = softAp || isLanUrl(url) ? networkForUrl(url) : null;
        if (preferred != null) {
            try {
                String out = httpPostOn(preferred, url, body, softMs);
                keepSoftApBound(preferred);
                if (softAp) {
                    softApSpecifierNetwork = preferred;
                }
                return out;
            } catch (Exception e) {
                last = e;
                Log.w(
                    "AjaquaSetup",
                    "httpPost preferred fail url=" + url + " err=" + e.getMessage()
                );
            }
        }
        if (!softAp && !isLanUrl(url)) {
            throw last != null ? last : new Exception("http fail");
        }
        ConnectivityManager cm =
            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // An insertion-ordered set gives the try order: preferred, then wifiSoftAp, then each
            // Wi-Fi network. Duplicate entries for the same Network are dropped.
            java.util.LinkedHashSet<Network> tried = new java.util.LinkedHashSet<>();
            if (preferred != null) {
                tried.add(preferred);
            }
            Network ap = softAp ? wifiSoftAp() : null;
            if (ap != null) {
                tried.add(ap);
            }
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    continue;
                }
                tried.add(n);
            }
            // Null entries, such as no SoftAP found, are skipped. The first network that returns a
            // 2xx body wins and is bound.
            for (Network n : tried) {
                if (n == null) {
                    continue;
                }
                try {
                    String out = httpPostOn(n, url, body, softMs);
                    keepSoftApBound(n);
                    if (softAp) {
                        softApSpecifierNetwork = n;
                    }
                    return out;
                } catch (Exception e) {
                    last = e;
                }
            }
        }
        // SoftAP POSTs end with the last error. LAN POSTs get one final attempt on the default
        // route with the same timeout.
        if (softAp) {
            throw last != null ? last : new Exception("SoftAP POST 실패");
        }
        return httpPostOn(null, url, body, softMs);
    }

    // Sends body, or {} when null, as UTF-8 JSON over net, or over the default route when net is
    // null. ms is used for both the connect timeout and the read timeout.
    private static String httpPostOn(Network net, String url, String body, int ms) throws Exception {
        URL u = new URL(url);
        HttpURLConnection conn;
        if (net != null) {
            conn = (HttpURLConnection) net.openConnection(u);
        } else {
            conn = (HttpURLConnection) u.openConnection();
        }
        try {
            conn.setConnectTimeout(ms);
            conn.setReadTimeout(ms);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            byte[] bytes = (body != null ? body : "{}")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8);
            conn.getOutputStream().write(bytes);
            int code = conn.getResponseCode();
            // For codes of 400 and above the error stream is read, because getInputStream would
            // throw. The method then throws "HTTP <code>" instead of returning that body.
            java.io.InputStream in =
                code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            if (in != null) {
                java.io.BufferedReader br =
                    new java.io.BufferedReader(
                        new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)
                    );
                String line;
                // Lines are joined with no separator, so a multi-line reply comes back as one
                // line.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
            }
            if (code < 200 || code >= 300) {
                throw new Exception("HTTP " + code);
            }
            return sb.toString();
        } finally {
            // disconnect runs on every path, including the throw for non-2xx codes.
            conn.disconnect();
        }
    }

    // Binds the whole process to n and sets MainActivity.pauseWifiBind. Callers pass any network
    // that just answered, not only SoftAP ones. Null networks and errors are ignored.
    private void keepSoftApBound(Network n) {
        if (n == null) {
            return;
        }
        try {
            ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
            MainActivity.pauseWifiBind = true;
            cm.bindProcessToNetwork(n);
        } catch (Exception ignored) {
            // ignore
        }
    }

    // SoftAP URLs go to the stored specifier network or to a searched SoftAP. Any other URL goes
    // to wifiHome, which may return null.
    private Network networkForUrl(String url) {
        if (url != null && url.contains("192.168.4.")) {
            return softApNetworkPreferred();
        }
        return wifiHome();
    }

    private Network softApNetworkPreferred() {
        if (softApSpecifierNetwork != null) {
            return softApSpecifierNetwork;
        }
        return wifiSoftAp();
    }

    private void bindSoftApForHttp(Network n) {
        if (n == null) {
            return;
        }
        keepSoftApBound(n);
        MainActivity.holdSoftApBind = true;
        MainActivity.pauseWifiBind = true;
    }

    /** 현재 SSID 가 AJ-AQUA-RODI SoftAP 인지 */
    private boolean isRodiSoftApSsid() {
        // Compares the current SSID, trimmed, with the fixed RODI name, ignoring case.
        String s = currentSsid();
        return s != null && "AJ-AQUA-RODI".equalsIgnoreCase(s.trim());
    }

    // WifiManager packs the address with the first octet in the lowest byte, so 0x0104A8C0 gives
    // 192.168.4.1. The 0xff masks keep each octet in 0–255 even when the int is negative.
    private static String ipv4FromInt(int ipInt) {
        return (ipInt & 0xff)
            + "."
            + ((ipInt >> 8) & 0xff)
            + "."
            + ((ipInt >> 16) & 0xff)
            + "."
            + ((ipInt >> 24) & 0xff);
    }

    private boolean dhcpLooksSoftAp() {
        try {
            WifiManager wm =
                (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null || wm.getDhcpInfo() == null) {
                return false;
            }
            String gw = ipv4FromInt(wm.getDhcpInfo().gateway);
            return gw != null && gw.startsWith("192.168.4.");
        } catch (Exception e) {
            return false;
        }
    }

    // Gateway as dotted text for logs, or empty when WifiManager or DHCP info is unavailable.
    private String dhcpGatewayString() {
        try {
            WifiManager wm =
                (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null || wm.getDhcpInfo() == null) {
                return "";
            }
            return ipv4FromInt(wm.getDhcpInfo().gateway);
        } catch (Exception e) {
            return "";
        }
    }

    /** 폰이 SoftAP Wi‑Fi에 붙으면 보통 192.168.4.x (Specifier 링크 없이도 판별) */
    private String wifiIpString() {
        try {
            WifiManager wm =
                (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null || wm.getConnectionInfo() == null) {
                return "";
            }
            return ipv4FromInt(wm.getConnectionInfo().getIpAddress());
        } catch (Exception e) {
            return "";
        }
    }

    private boolean wifiIpLooksSoftAp() {
        String ip = wifiIpString();
        return ip != null && ip.startsWith("192.168.4.");
    }

    // Reads the SSID from the WifiInfo in the capabilities, which needs Android 10 or later.
    // Quotes are stripped and the SSID is compared with the RODI name ignoring case. Older
    // releases or missing info give false.
    private boolean networkSsidIsRodi(NetworkCapabilities caps) {
        if (caps == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        try {
            if (!(caps.getTransportInfo() instanceof WifiInfo)) {
                return false;
            }
            WifiInfo wi = (WifiInfo) caps.getTransportInfo();
            String raw = wi.getSSID();
            if (raw == null) {
                return false;
            }
            String s = raw.replace("\"", "").trim();
            return "AJ-AQUA-RODI".equalsIgnoreCase(s);
        } catch (Exception ignored) {
            return false;
        }
    }

    /** SoftAP Wi‑Fi 네트워크 찾기 (192.168.4.x 주소 → 게이트웨이 → SSID → 인터넷 없는 Wi‑Fi) */
    private Network wifiSoftAp() {
        // Search order: a Wi-Fi network with a 192.168.4.x address returns at once. Otherwise the
        // result is a network whose route gateway is 192.168.4.x, then one whose SSID is the RODI
        // name.
        try {
            ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return null;
            }
            // wantRodi is computed once from the phone's current Wi-Fi state. Only when it is true
            // may a network without internet, or failing that the last Wi-Fi seen, be returned.
            // Without it the search gives null.
            boolean wantRodi =
                isRodiSoftApSsid() || dhcpLooksSoftAp() || wifiIpLooksSoftAp();
            Network byGw = null;
            Network bySsid = null;
            Network noInet = null;
            Network onlyWifi = null;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    continue;
                }
                // Later matches overwrite earlier ones, so byGw, bySsid, noInet and onlyWifi each
                // keep the last matching network in getAllNetworks order.
                onlyWifi = n;
                if ("192.168.4".equals(ipv4Prefix(cm, n))) {
                    return n;
                }
                try {
                    LinkProperties lp = cm.getLinkProperties(n);
                    if (lp != null) {
                        for (RouteInfo r : lp.getRoutes()) {
                            if (r.getGateway() != null) {
                                String g = r.getGateway().getHostAddress();
                                if (g != null && g.startsWith("192.168.4.")) {
                                    byGw = n;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // ignore
                }
                if (networkSsidIsRodi(caps)) {
                    bySsid = n;
                }
                if (
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                ) {
                    noInet = n;
                }
            }
            if (byGw != null) {
                return byGw;
            }
            if (bySsid != null) {
                return bySsid;
            }
            /* RODI는 인터넷 없는 SoftAP */
            if (wantRodi) {
                if (noInet != null) {
                    return noInet;
                }
                return onlyWifi;
            }
        } catch (Exception ignored) {
            // ignore
        }
        return null;
    }

    /** 집 AP Wi‑Fi 네트워크 (192.168.4 가 아닌 wifi 중 하나, 인터넷 있는 것 우선) */
    private Network wifiHome() {
        // Skips Wi-Fi networks whose prefix is 192.168.4. A network with no usable IPv4 prefix
        // still counts as home here.
        try {
            ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return null;
            }
            Network anyHome = null;
            Network internetWifi = null;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    continue;
                }
                String prefix = ipv4Prefix(cm, n);
                if ("192.168.4".equals(prefix)) {
                    continue;
                }
                anyHome = n;
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    internetWifi = n;
                }
            }
            // Internet-capable Wi-Fi wins, then any non-SoftAP Wi-Fi. The result is null when no
            // Wi-Fi network qualifies or on error.
            return internetWifi != null ? internetWifi : anyHome;
        } catch (Exception e) {
            return null;
        }
    }

    private static String ipv4Prefix(ConnectivityManager cm, Network n) {
        try {
            LinkProperties lp = cm.getLinkProperties(n);
            if (lp == null) {
                return null;
            }
            for (LinkAddress la : lp.getLinkAddresses()) {
                InetAddress addr = la.getAddress();
                if (addr instanceof Inet4Address) {
                    String host = addr.getHostAddress();
                    if (host == null || host.startsWith("127.") || host.startsWith("169.254.")) {
                        continue;
                    }
                    int last = host.lastIndexOf('.');
                    if (last > 0) {
                        return host.substring(0, last);
                    }
                }
            }
        } catch (Exception ignored) {
            // ignore
        }
        return null;
    }

    // A substring test on the text after // for private address ranges. Hostnames such as .local
    // names do not count as LAN here.
    private static boolean isLanUrl(String url) {
        if (url == null) {
            return false;
        }
        return (
            url.contains("//192.168.") ||
            url.contains("//10.") ||
            url.contains("//172.16.") ||
            url.contains("//172.17.") ||
            url.contains("//172.18.") ||
            url.contains("//172.19.") ||
            url.contains("//172.2") ||
            url.contains("//172.30.") ||
            url.contains("//172.31.")
        );
    }

    // Issues a GET over net, or over the default route when net is null, and follows redirects.
    // Non-2xx codes throw before the body is read, and lines are joined without separators.
    private static String httpGetOn(Network net, String url, int ms) throws Exception {
        URL u = new URL(url);
        HttpURLConnection conn;
        if (net != null) {
            conn = (HttpURLConnection) net.openConnection(u);
        } else {
            conn = (HttpURLConnection) u.openConnection();
        }
        try {
            conn.setConnectTimeout(ms);
            conn.setReadTimeout(ms);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Cache-Control", "no-cache");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new Exception("HTTP " + code);
            }
            java.io.InputStream in = conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            if (in != null) {
                java.io.BufferedReader br =
                    new java.io.BufferedReader(
                        new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)
                    );
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
            }
            return sb.toString();
        } finally {
            conn.disconnect();
        }
    }

    private static String httpGetRaw(String url, int ms) throws Exception {
        return httpGetOn(null, url, ms);
    }

    /** 같은 망에서 80 포트 열려 있는지(빠른 연결 시도) */
    private static boolean port80(Network net, String host, int ms) {
        Socket s = null;
        try {
            if (net != null) {
                s = net.getSocketFactory().createSocket();
            } else {
                s = new Socket();
            }
            // Connect only. The socket is closed in finally and nothing is written to it.
            s.connect(new InetSocketAddress(host, 80), ms);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (Exception ignored) {
                    // ignore
                }
            }
        }
    }

    // A loose marker test: any one of a few product strings, the JSON keys low or lowIn, or one of
    // three status words in Korean counts. A body that only says ok does not pass, but any text
    // containing V3 does.
    private static boolean looksLikeAto(String body) {
        if (body == null) {
            return false;
        }
        return (
            body.contains("V3") ||
            body.contains("AJ-AQUA") ||
            body.contains("ajaqua") ||
            body.contains("\"low\"") ||
            body.contains("\"lowIn\"") ||
            body.contains("물안") ||
            body.contains("물밖") ||
            body.contains("대기중")
        );
    }

    /** WebView fetch 대신 — 지정 Wi‑Fi 네트워크에서 POST (정수기/ATO API) */
    @PluginMethod
    public void httpPost(PluginCall call) {
        // body defaults to {} and timeoutMs to 8 s. The timeout is clamped to 0.5–20 s for SoftAP
        // URLs or 0.5–15 s otherwise, so 100 becomes 500 and 30000 becomes 15000 on a home
        // address.
        String url = call.getString("url");
        String body = call.getString("body", "{}");
        int timeoutMs = call.getInt("timeoutMs", 8000);
        if (url == null || url.length() < 8) {
            call.reject("url required");
            return;
        }
        if (timeoutMs < 500) {
            timeoutMs = 500;
        }
        final int maxMs = url != null && url.contains("192.168.4.") ? 20000 : 15000;
        if (timeoutMs > maxMs) {
            timeoutMs = maxMs;
        }
        // Covers an explicit null body from the call, so httpPostWithFallbacks always receives
        // text.
        final String reqBody = body == null ? "{}" : body;
        final int ms = timeoutMs;
        // The POST runs off the calling thread. Status is always 200 because non-2xx replies throw
        // inside httpPostOn and end as a rejection.
        new Thread(() -> {
            try {
                String out = httpPostWithFallbacks(url, reqBody, ms);
                JSObject resp = new JSObject();
                resp.put("status", 200);
                resp.put("data", out);
                call.resolve(resp);
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "post fail");
            }
        })
            .start();
    }

    // Collects distinct /24 prefixes of the phone's Wi-Fi addresses, first from link properties
    // and then from DhcpInfo, and leaves out the SoftAP range.
    private static List<String> homePrefixes(Context ctx) {
        ArrayList<String> out = new ArrayList<>();
        boolean sawSoftAp = false;
        try {
            ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                for (Network n : cm.getAllNetworks()) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                    if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        continue;
                    }
                    String prefix = ipv4Prefix(cm, n);
                    if (prefix == null) {
                        continue;
                    }
                    if (prefix.equals("192.168.4")) {
                        sawSoftAp = true;
                        continue;
                    }
                    if (!out.contains(prefix)) {
                        out.add(prefix);
                    }
                }
            }
        } catch (Exception ignored) {
            // ignore
        }
        try {
            WifiManager wm =
                (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // An ipAddress of 0 means no DHCP address and is skipped. The octets are read lowest
            // byte first, as in ipv4FromInt, so 0x1700A8C0 gives the prefix 192.168.0.
            if (wm != null && wm.getDhcpInfo() != null && wm.getDhcpInfo().ipAddress != 0) {
                int ip = wm.getDhcpInfo().ipAddress;
                String prefix = (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff);
                if (prefix.equals("192.168.4")) {
                    sawSoftAp = true;
                } else if (!out.contains(prefix)) {
                    out.add(prefix);
                }
            }
        } catch (Exception ignored) {
            // ignore
        }
        // The SOFTAP marker is returned alone when the only Wi-Fi seen was the SoftAP range.
        // findAtoOnLan then asks the user to switch networks instead of scanning.
        if (out.isEmpty() && sawSoftAp) {
            out.add("SOFTAP");
        }
        return out;
    }

    // Takes ip, or staIp when ip is empty, from a JSON body. The address is returned only if it is
    // a dotted quad outside the SoftAP, loopback and 0. ranges. Bodies under 8 characters or that
    // fail to parse give null.
    private static String staIpFromBody(String data) {
        if (data == null || data.length() < 8) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(data);
            String ip = o.optString("ip", "");
            if (ip.length() == 0) {
                ip = o.optString("staIp", "");
            }
            if (ip.startsWith("192.168.4.") || ip.startsWith("127.") || ip.startsWith("0.")) {
                return null;
            }
            if (!ip.matches("\\d{1,3}(?:\\.\\d{1,3}){3}")) {
                return null;
            }
            if (!o.optBoolean("connected", false) && !"sta".equalsIgnoreCase(o.optString("mode", ""))) {
                if (!o.has("ip")) {
                    return null;
                }
            }
            return ip;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** SoftAP 기기가 「어느 집 IP」에 붙었는지 SoftAP 에 직접 물어봄 */
    private String staIpFromSoftAp() {
        Network ap = wifiSoftAp();
        String[] paths = { "/wifi/status", "/ping", "/json" };
        for (String path : paths) {
            try {
                String data = httpGetOn(ap, "http://192.168.4.1" + path, 1200);
                String ip = staIpFromBody(data);
                if (ip != null) {
                    return ip;
                }
            } catch (Exception ignored) {
                // next
            }
        }
        return null;
    }

    // Strips one trailing slash, then tries base/json for 2.5 s and base/api/status for 3.5 s. It
    // returns the first body that looksLikeAto accepts, otherwise null.
    private static String atoStatusBody(Network net, String base) {
        if (base == null || base.length() < 8) {
            return null;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        try {
            String data = httpGetOn(net, base + "/json", 2500);
            if (looksLikeAto(data)) {
                return data;
            }
        } catch (Exception ignored) {
            // next
        }
        try {
            String data = httpGetOn(net, base + "/api/status", 3500);
            if (looksLikeAto(data)) {
                return data;
            }
        } catch (Exception ignored) {
            // next
        }
        return null;
    }

    private static String probeAtoBase(Network net, String base) {
        if (base == null || base.length() < 10) {
            return null;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        try {
            String ping = httpGetOn(net, base + "/ping", 900);
            if (looksLikeAto(ping) || (ping != null && ping.contains("ok"))) {
                return base;
            }
        } catch (Exception ignored) {
            // ignore
        }
        try {
            String data = httpGetOn(net, base + "/json", 1200);
            if (looksLikeAto(data)) {
                return base;
            }
        } catch (Exception ignored) {
            // next
        }
        try {
            String data = httpGetOn(net, base + "/api/status", 2000);
            if (looksLikeAto(data)) {
                return base;
            }
        } catch (Exception ignored) {
            // ignore
        }
        return null;
    }

    private static String udpDiscoverIp(Network net, int timeoutMs) {
        java.net.DatagramSocket sock = null;
        try {
            sock = new java.net.DatagramSocket();
            if (net != null) {
                try {
                    // Binding to net sends the broadcast out on that network. If binding fails,
                    // the socket keeps the default route.
                    net.bindSocket(sock);
                } catch (Exception ignored) {
                    // ignore
                }
            }
            sock.setBroadcast(true);
            byte[] msg = "AJAQUA_DISCOVER".getBytes(java.nio.charset.StandardCharsets.UTF_8);
            sock.send(
                new java.net.DatagramPacket(
                    msg,
                    msg.length,
                    InetAddress.getByName("255.255.255.255"),
                    8266
                )
            );
            byte[] buf = new byte[512];
            long end = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < end) {
                // Each receive waits for the time left, but at least 120 ms, so the loop can run
                // past the deadline by that much. A receive timeout ends the loop.
                int left = (int) Math.max(120, end - System.currentTimeMillis());
                sock.setSoTimeout(left);
                java.net.DatagramPacket resp = new java.net.DatagramPacket(buf, buf.length);
                try {
                    sock.receive(resp);
                } catch (java.net.SocketTimeoutException e) {
                    break;
                }
                String body =
                    new String(resp.getData(), 0, resp.getLength(), java.nio.charset.StandardCharsets.UTF_8)
                        .trim();
                // Replies without a device marker and without the text ip are skipped, and the
                // wait continues.
                if (!looksLikeAto(body) && !body.contains("ip")) {
                    continue;
                }
                String ip =
                    resp.getAddress() != null ? resp.getAddress().getHostAddress() : "";
                // An "ip" field in the reply overrides the sender address, so the device can
                // report its own home address. SoftAP addresses and malformed values are skipped,
                // and the wait goes on.
                Matcher m = Pattern.compile("\"ip\"\\s*:\\s*\"([^\"]+)\"").matcher(body);
                if (m.find()) {
                    ip = m.group(1);
                }
                if (ip != null && ip.matches("\\d{1,3}(?:\\.\\d{1,3}){3}") && !ip.startsWith("192.168.4.")) {
                    return ip;
                }
            }
        } catch (Exception ignored) {
            // ignore
        } finally {
            if (sock != null) {
                try {
                    sock.close();
                } catch (Exception ignored) {
                    // ignore
                }
            }
        }
        return null;
    }

    /** SoftAP 시도 중이 아니면 SoftAP bind 플래그를 풀고 집 Wi-Fi bind */
    @PluginMethod
    public void prepareHomeLan(PluginCall call) {
        // Both bind flags are cleared only when no SoftAP connect is in progress. The process is
        // then bound to an internet-capable home Wi-Fi if one exists, and ok is resolved even when
        // nothing was bound.
        new Thread(() -> {
            try {
                if (!softApRequestInFlight && !connecting) {
                    MainActivity.pauseWifiBind = false;
                    MainActivity.holdSoftApBind = false;
                }
                rebindHomeWifi();
                JSObject out = new JSObject();
                out.put("ok", true);
                // The call is resolved through the main handler.
                main.post(() -> call.resolve(out));
            } catch (Exception e) {
                main.post(() -> call.reject(e.getMessage() != null ? e.getMessage() : "prepareHomeLan fail"));
            }
        }).start();
    }

    /**
     * SoftAP 로 등록 완료된 기기를 집 LAN 에서 찾음.
     * SoftAP 가 알려준 IP → 힌트 → UDP → 서브넷 스캔 순. 성공 시 베이스 URL + 상태 JSON 반환.
     */
    @PluginMethod
    public void findAtoOnLan(PluginCall call) {
        // The hints array is read before the thread starts. Each hint is tried as a base URL after
        // the address reported by the SoftAP.
        JSArray hintArr = call.getArray("hints");
        new Thread(() -> {
            try {
                /* SoftAP 에서 기기가 받은 집 IP 먼저 확인 */
                String staFromAp = staIpFromSoftAp();
                // This runs after the SoftAP query. With no connect in progress, both flags are
                // cleared and home Wi-Fi is rebound. During a connect, only pauseWifiBind is
                // cleared and home is rebound, and only when holdSoftApBind is already false.
                if (!softApRequestInFlight && !connecting) {
                    MainActivity.pauseWifiBind = false;
                    MainActivity.holdSoftApBind = false;
                    rebindHomeWifi();
                } else if (!MainActivity.holdSoftApBind) {
                    MainActivity.pauseWifiBind = false;
                    rebindHomeWifi();
                }
                // The later probes go over this home network first; null makes them use the
                // default route.
                Network net = wifiHome();
                // Step one: the address the device reported on the SoftAP. A hit needs both a
                // passing probe and a status body; otherwise the search moves on.
                if (staFromAp != null && net != null) {
                    String hit = probeAtoBase(net, "http://" + staFromAp);
                    if (hit != null) {
                        try {
                            String data = atoStatusBody(net, hit);
                            if (data != null) {
                                JSObject resp = new JSObject();
                                resp.put("base", hit);
                                resp.put("data", data);
                                call.resolve(resp);
                                return;
                            }
                        } catch (Exception ignored) {
                            // fall through to scan
                        }
                    }
                }
                if (hintArr != null) {
                    for (int i = 0; i < hintArr.length(); i++) {
                        String hint;
                        try {
                            hint = hintArr.getString(i);
                        } catch (Exception ignored) {
                            continue;
                        }
                        if (hint == null || hint.equals("null") || hint.equals("undefined")) {
                            continue;
                        }
                        if (!hint.startsWith("http")) {
                            hint = "http://" + hint;
                        }
                        hint = hint.replaceAll("/+$", "");
                        if (hint.contains("192.168.4.")) {
                            continue;
                        }
                        String hit = probeAtoBase(net, hint);
                        // .local names are retried on the default route when the home-network
                        // probe fails.
                        if (hit == null && hint.contains(".local")) {
                            hit = probeAtoBase(null, hint);
                        }
                        if (hit != null) {
                            String data = atoStatusBody(net, hit);
                            if (data == null) {
                                data = atoStatusBody(null, hit);
                            }
                            if (data != null) {
                                JSObject resp = new JSObject();
                                resp.put("base", hit);
                                resp.put("data", data);
                                call.resolve(resp);
                                return;
                            }
                        }
                    }
                }
                // Step three: UDP broadcast, 1.5 s on the home network and then 0.8 s on the
                // default route.
                String udpIp = udpDiscoverIp(net, 1500);
                if (udpIp == null) {
                    udpIp = udpDiscoverIp(null, 800);
                }
                if (udpIp != null) {
                    String hit = probeAtoBase(net, "http://" + udpIp);
                    if (hit == null) {
                        hit = probeAtoBase(null, "http://" + udpIp);
                    }
                    if (hit != null) {
                        String data = atoStatusBody(net, hit);
                        if (data == null) {
                            data = atoStatusBody(null, hit);
                        }
                        if (data != null) {
                            JSObject resp = new JSObject();
                            resp.put("base", hit);
                            resp.put("data", data);
                            call.resolve(resp);
                            return;
                        }
                    }
                }
                // Step four needs home prefixes. With none, or only the SoftAP marker, the call is
                // rejected, and the message includes the reported address when known.
                List<String> prefixes = homePrefixes(getContext());
                if (prefixes.isEmpty() || (prefixes.size() == 1 && "SOFTAP".equals(prefixes.get(0)))) {
                    if (staFromAp != null) {
                        call.reject(
                            "기기는 붙는 중 · IP " +
                                staFromAp +
                                " · 폰을 집 와이파이로 바꾸세요"
                        );
                    } else {
                        call.reject("폰 WiFi에서 집 와이파이(2.4G)를 선택하세요");
                    }
                    return;
                }
                // The first host that passes probeAtoBase is kept by compareAndSet, and later hits
                // are dropped.
                java.util.concurrent.atomic.AtomicReference<String> found =
                    new java.util.concurrent.atomic.AtomicReference<>();
                for (String prefix : prefixes) {
                    if ("SOFTAP".equals(prefix) || found.get() != null) {
                        continue;
                    }
                    // Twelve threads scan hosts 1 to 254 of each prefix, with a new pool for each
                    // prefix. Remaining prefixes are skipped once a device is found.
                    java.util.concurrent.ExecutorService pool =
                        java.util.concurrent.Executors.newFixedThreadPool(12);
                    for (int i = 1; i <= 254; i++) {
                        final int host = i;
                        pool.execute(() -> {
                            if (found.get() != null) {
                                return;
                            }
                            // A host that does not take a connection on port 80 within 500 ms is
                            // skipped, so silent hosts do not use up the scan time.
                            if (!port80(net, prefix + "." + host, 500)) {
                                return;
                            }
                            String hit = probeAtoBase(net, "http://" + prefix + "." + host);
                            // A probe that misses on the home network is retried on the default
                            // route.
                            if (hit == null && net != null) {
                                hit = probeAtoBase(null, "http://" + prefix + "." + host);
                            }
                            if (hit != null) {
                                found.compareAndSet(null, hit);
                            }
                        });
                    }
                    // Each prefix gets at most 14 s, polled every 120 ms, and shutdownNow then
                    // interrupts unfinished probes. Two prefixes can therefore take about 28 s.
                    long until = System.currentTimeMillis() + 14000;
                    while (
                        found.get() == null &&
                        System.currentTimeMillis() < until
                    ) {
                        try {
                            Thread.sleep(120);
                        } catch (InterruptedException ex) {
                            break;
                        }
                    }
                    pool.shutdownNow();
                }
                String base = found.get();
                // With no device found, a SoftAP answer containing ok means the device is back in
                // setup mode, which gets its own rejection. Otherwise the message lists the
                // prefixes that were scanned.
                if (base == null) {
                    /* 진단: 기기가 아직 SoftAP 설정망에 있는지 */
                    try {
                        String apJson =
                            httpGetOn(wifiSoftAp(), "http://192.168.4.1/wifi/status", 1200);
                        if (apJson != null && apJson.contains("ok")) {
                            call.reject(
                                "기기가 설정망으로 돌아옴 · 집 와이파이 이름·비밀번호·2.4G 확인"
                            );
                            return;
                        }
                    } catch (Exception ignored) {
                        // ignore
                    }
                    String joined = TextUtils.join(",", prefixes);
                    call.reject(
                        "같은 망에서 기기 없음 · 폰=" + joined + " · 공유기 무선격리 OFF"
                    );
                    return;
                }
                // The status body is fetched again for the found base, first on the home network
                // and then on the default route.
                String data = atoStatusBody(net, base);
                if (data == null) {
                    data = atoStatusBody(null, base);
                }
                if (data == null) {
                    call.reject("기기 응답 없음");
                    return;
                }
                JSObject resp = new JSObject();
                resp.put("base", base);
                resp.put("data", data);
                call.resolve(resp);
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "scan fail");
            }
        })
            .start();
    }

    // Android 13 and later use the alias that adds NEARBY_WIFI_DEVICES. Older releases use the
    // location-only alias.
    private String wifiScanPermAlias() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? "wifiScanNearby"
            : "wifiScanLegacy";
    }

    private boolean hasWifiScanPermission() {
        return getPermissionState(wifiScanPermAlias()) == PermissionState.GRANTED;
    }

    private void requestWifiScanPermission(PluginCall call, String callbackMethod) {
        requestPermissionForAlias(wifiScanPermAlias(), call, callbackMethod);
    }

    /** SoftAP 스캔·연결에 필요한 alias 권한을 명시 요청 */
    @PluginMethod
    public void ensureWifiPerms(PluginCall call) {
        // Resolves at once when the alias is granted. Otherwise Capacitor shows the request and
        // then calls onEnsureWifiPerms with the same call.
        if (hasWifiScanPermission()) {
            JSObject resp = new JSObject();
            resp.put("ok", true);
            resp.put("granted", true);
            call.resolve(resp);
            return;
        }
        requestWifiScanPermission(call, "onEnsureWifiPerms");
    }

    // Rechecks the alias after the permission dialog and resolves with ok and granted true, or
    // rejects.
    @PermissionCallback
    private void onEnsureWifiPerms(PluginCall call) {
        JSObject resp = new JSObject();
        boolean ok = hasWifiScanPermission();
        resp.put("ok", ok);
        resp.put("granted", ok);
        if (ok) {
            call.resolve(resp);
        } else {
            call.reject("위치·근처 기기 권한을 허용해야 기기 와이파이에 연결할 수 있습니다.");
        }
    }

    /** OS WiFi 설정 화면 열기 */
    @PluginMethod
    public void openWifiSettings(PluginCall call) {
        // With an activity the settings screen opens in its task. Without one,
        // FLAG_ACTIVITY_NEW_TASK is needed to start it from a plain context.
        try {
            Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
            if (getActivity() != null) {
                getActivity().startActivity(i);
            } else {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            }
            JSObject resp = new JSObject();
            resp.put("ok", true);
            call.resolve(resp);
        } catch (Exception e) {
            call.reject("WiFi 설정을 열 수 없습니다.");
        }
    }

    // Uses LocationManager on Android 9 and later, otherwise the LOCATION_MODE secure setting. Any
    // error counts as enabled, so this check fails only when the system reports location off.
    private boolean isLocationEnabled() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                LocationManager lm =
                    (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                if (lm != null) {
                    return lm.isLocationEnabled();
                }
            }
            int mode =
                Settings.Secure.getInt(
                    getContext().getContentResolver(),
                    Settings.Secure.LOCATION_MODE
                );
            return mode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Exception e) {
            return true;
        }
    }

    /** ATO 급수기 SoftAP(AJ-AQUA-XXXX) 연결 */
    @PluginMethod
    public void connectAtoSoftAp(PluginCall call) {
        // Preconditions in order: Android 10 or later, location on for Android 13 or later, phone
        // Wi-Fi on, and scan permission. A missing permission defers to onWifiScanPerm, which
        // repeats the same setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("Android 10 이상에서만 자동 연결됩니다.");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isLocationEnabled()) {
            call.reject(
                "위치(GPS)를 켠 뒤 다시 시도해 주세요. SoftAP 연결에 위치가 필요합니다."
            );
            return;
        }
        if (!ensurePhoneWifiOn()) {
            call.reject("휴대폰 WiFi를 켠 뒤 「다시 시도」를 눌러 주세요.");
            return;
        }
        if (!hasWifiScanPermission()) {
            requestWifiScanPermission(call, "onWifiScanPerm");
            return;
        }
        // expectRodi and the reset come before cleanup, so an older pending call is rejected
        // before the new one starts.
        expectRodi = false;
        resetSoftApAttempt();
        // forceCleanSoftApSlot sleeps for seconds, so it runs on a new thread, and beginConnectAto
        // is posted to the main thread afterwards.
        new Thread(() -> {
            forceCleanSoftApSlot("before-ato");
            main.post(() -> beginConnectAto(call));
        })
            .start();
    }

    /** 정수기 RODI — AJ-AQUA-RODI SoftAP 연결 */
    @PluginMethod
    public void connectRodiSoftAp(PluginCall call) {
        // Same checks in the same order as connectAtoSoftAp, but the attempt is marked RODI and
        // continues through onRodiWifiScanPerm and beginConnectRodi.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("이 기기는 Android 10 이상이 필요합니다.");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isLocationEnabled()) {
            call.reject(
                "위치(GPS)를 켠 뒤 다시 시도해 주세요. SoftAP 연결에 위치가 필요합니다."
            );
            return;
        }
        if (!ensurePhoneWifiOn()) {
            call.reject("휴대폰 WiFi를 켠 뒤 「다시 시도」를 눌러 주세요.");
            return;
        }
        if (!hasWifiScanPermission()) {
            requestWifiScanPermission(call, "onRodiWifiScanPerm");
            return;
        }
        expectRodi = true;
        resetSoftApAttempt();
        new Thread(() -> {
            forceCleanSoftApSlot("before-rodi");
            main.post(() -> beginConnectRodi(call, true));
        })
            .start();
    }

    /** 이전 AJ-AQUA 세션·저장 프로파일 정리 (ATO↔RODI 동시 연결 방지) */
    private void forceCleanSoftApSlot(String reason) {
        // Tears down any earlier SoftAP session. It resets the attempt, clears the bind flags,
        // drops the specifier and the process bind, forgets saved configs, and disconnects while
        // the phone still looks attached to a device SoftAP. It blocks for seconds and must not
        // run on the main thread.
        Log.i("AjaquaSetup", "forceCleanSoftApSlot " + reason);
        resetSoftApAttempt();
        MainActivity.pauseWifiBind = false;
        MainActivity.holdSoftApBind = false;
        // suppressSoftApBindUntil is set 15 s ahead; finishOk sets it back to 0.
        MainActivity.suppressSoftApBindUntil = System.currentTimeMillis() + 15000;
        softApGotAvailable = false;
        connecting = false;
        dropSpecifier();
        try {
            ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.bindProcessToNetwork(null);
            }
        } catch (Exception ignored) {
            // ignore
        }
        forgetAjaquaSavedNetworks();
        disconnectAjaquaWifiIfNeeded();
        // Polls up to 40 × 200 ms = 8 s, disconnecting again each round, until neither the phone
        // IP nor the DHCP gateway is 192.168.4.x and the SSID is not a device name. A fixed 600 ms
        // pause follows.
        for (int i = 0; i < 40; i++) {
            if (!wifiIpLooksSoftAp() && !dhcpLooksSoftAp()) {
                String ssid = currentSsid();
                if (!isAjaquaSsid(ssid)) {
                    break;
                }
            }
            disconnectAjaquaWifiIfNeeded();
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
                // ignore
            }
        }
        try {
            Thread.sleep(600);
        } catch (InterruptedException ignored) {
            // ignore
        }
        Log.i(
            "AjaquaSetup",
            "forceClean done ssid=" +
                currentSsid() +
                " softIp=" +
                wifiIpLooksSoftAp() +
                " gw=" +
                dhcpGatewayString()
        );
    }

    // Quotes are stripped, and any SSID whose upper-case form starts with the device prefix
    // counts, which also covers the RODI and ATO forms. Null or empty gives false.
    private static boolean isAjaquaSsid(String ssid) {
        if (ssid == null || ssid.length() == 0) {
            return false;
        }
        String s = ssid.replace("\"", "").trim();
        return "AJ-AQUA-RODI".equalsIgnoreCase(s) || isAtoAp(s) || s.toUpperCase().startsWith("AJ-AQUA");
    }

    // Disconnects only when the phone's address, gateway or SSID points at a device SoftAP, and
    // then clears the process binding.
    private void disconnectAjaquaWifiIfNeeded() {
        String cur = currentSsid();
        boolean softIp = wifiIpLooksSoftAp() || dhcpLooksSoftAp();
        boolean ajaquaAp = isAjaquaSsid(cur);
        if (!softIp && !ajaquaAp) {
            return;
        }
        try {
            WifiManager wm =
                (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                Log.i("AjaquaSetup", "forceClean disconnect ssid=" + cur + " softIp=" + softIp);
                wm.disconnect();
            }
        } catch (Exception ignored) {
            // ignore
        }
        try {
            ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.bindProcessToNetwork(null);
            }
        } catch (Exception ignored) {
            // ignore
        }
    }

    // Returns at once on Android 10 and later. On older releases it removes saved configurations
    // with a device SSID and saves the list if any were removed.
    private void forgetAjaquaSavedNetworks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return;
        }
        try {
            WifiManager wm =
                (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return;
            }
            List<WifiConfiguration> list = wm.getConfiguredNetworks();
            if (list == null) {
                return;
            }
            boolean changed = false;
            for (WifiConfiguration cfg : list) {
                if (cfg == null || cfg.SSID == null) {
                    continue;
                }
                String s = cfg.SSID.replace("\"", "").trim();
                if (isAjaquaSsid(s)) {
                    wm.removeNetwork(cfg.networkId);
                    changed = true;
                    Log.i("AjaquaSetup", "forget saved ssid=" + s);
                }
            }
            if (changed) {
                wm.saveConfiguration();
            }
        } catch (Exception e) {
            Log.w("AjaquaSetup", "forgetAjaquaSavedNetworks " + e.getMessage());
        }
    }

    /** JS: 이전 SoftAP 세션 정리 */
    @PluginMethod
    public void resetSoftApSlot(PluginCall call) {
        // The blocking cleanup runs off the calling thread, and the call is resolved on the main
        // handler.
        new Thread(() -> {
            forceCleanSoftApSlot("js-resetSoftApSlot");
            JSObject out = new JSObject();
            out.put("ok", true);
            main.post(() -> call.resolve(out));
        })
            .start();
    }

    private void clearStaleSoftApIfNotTarget(boolean wantRodi) {
        forceCleanSoftApSlot(wantRodi ? "stale-want-rodi" : "stale-want-ato");
    }

    // Synchronized with finishOk and finishErr. An open pending call is rejected first, with
    // settled set true so it counts as answered. Then all attempt state is cleared and the
    // sequence is bumped so running ping loops stop.
    private synchronized void resetSoftApAttempt() {
        if (connectTimeoutRunnable != null) {
            main.removeCallbacks(connectTimeoutRunnable);
            connectTimeoutRunnable = null;
        }
        if (pending != null && !settled) {
            PluginCall old = pending;
            pending = null;
            settled = true;
            try {
                old.reject("재시도로 이전 연결을 취소했습니다.");
            } catch (Exception ignored) {
                // ignore
            }
        }
        settled = false;
        connecting = false;
        softApGotAvailable = false;
        softApRequestInFlight = false;
        softApRetryCount = 0;
        softApLinkPending = false;
        softApLinkSeq += 1;
        softApSpecifierNetwork = null;
        dropSpecifier();
    }

    /** 스캔에서 AJ-AQUA-xxxx(ATO) / AJ-AQUA-RODI(정수기) 존재 여부 */
    @PluginMethod
    public void listAjaquaSoftAp(PluginCall call) {
        // startScan only requests a scan, and getScanResults then returns the results already
        // cached, so a device that just started may show only on a later call. Matches are listed
        // with kind rodi or ato and the RSSI in dBm, and errors still resolve with what was
        // collected.
        JSObject out = new JSObject();
        JSArray arr = new JSArray();
        boolean hasAto = false;
        boolean hasRodi = false;
        try {
            WifiManager wm =
                (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                try {
                    wm.startScan();
                } catch (Exception ignored) {
                    // ignore
                }
                List<ScanResult> results = wm.getScanResults();
                if (results != null) {
                    for (ScanResult r : results) {
                        String name = r.SSID == null ? "" : r.SSID.trim();
                        if (name.length() == 0) {
                            continue;
                        }
                        if ("AJ-AQUA-RODI".equalsIgnoreCase(name)) {
                            hasRodi = true;
                            JSObject item = new JSObject();
                            item.put("ssid", name);
                            item.put("kind", "rodi");
                            item.put("rssi", r.level);
                            arr.put(item);
                        } else if (isAtoAp(name)) {
                            hasAto = true;
                            JSObject item = new JSObject();
                            item.put("ssid", name);
                            item.put("kind", "ato");
                            item.put("rssi", r.level);
                            arr.put(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w("AjaquaSetup", "listAjaquaSoftAp " + e.getMessage());
        }
        out.put("aps", arr);
        out.put("hasAto", hasAto);
        out.put("hasRodi", hasRodi);
        call.resolve(out);
    }

    /** 폰 주변 2.4GHz AP 스캔 (5G·AJ-AQUA 제외, RSSI 순) */
    @PluginMethod
    public void listHomeWifiAps(PluginCall call) {
        // Polls the cached results every 300 ms for up to 3.5 s until the list is non-empty, then
        // filters, deduplicates and sorts them.
        new Thread(() -> {
            JSObject out = new JSObject();
            JSArray arr = new JSArray();
            try {
                WifiManager wm =
                    (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    try {
                        wm.startScan();
                    } catch (Exception ignored) {
                        // ignore
                    }
                    long deadline = System.currentTimeMillis() + 3500;
                    List<ScanResult> results = null;
                    while (System.currentTimeMillis() < deadline) {
                        results = wm.getScanResults();
                        if (results != null && !results.isEmpty()) {
                            break;
                        }
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException ignored) {
                            // ignore
                        }
                    }
                    if (results == null) {
                        results = wm.getScanResults();
                    }
                    java.util.HashMap<String, JSObject> best = new java.util.HashMap<>();
                    if (results != null) {
                        for (ScanResult r : results) {
                            String name = r.SSID == null ? "" : r.SSID.trim();
                            if (name.length() == 0) {
                                continue;
                            }
                            if ("AJ-AQUA-RODI".equalsIgnoreCase(name) || isAtoAp(name)) {
                                continue;
                            }
                            int freq = r.frequency;
                            // Keeps 2.4 GHz entries: 4900 MHz and above is dropped, and so is
                            // anything from 1 to 2399 MHz. A frequency of 0 is kept.
                            if (freq >= 4900 || (freq > 0 && freq < 2400)) {
                                continue;
                            }
                            String caps = r.capabilities != null ? r.capabilities : "";
                            // A network counts as open when its capability string has none of WPA,
                            // PSK, EAP or WEP.
                            boolean secure =
                                caps.contains("WPA") || caps.contains("PSK") || caps.contains("EAP") ||
                                    caps.contains("WEP");
                            JSObject item = new JSObject();
                            item.put("ssid", name);
                            item.put("rssi", r.level);
                            item.put("band", "2.4G");
                            int ch = 0;
                            if (freq >= 2412 && freq <= 2484) {
                                // The channel comes from the centre frequency: 2412 gives 1,
                                // 2437 gives 6 and 2484 gives 14. Frequencies out of this range
                                // give 0.
                                ch = freq == 2484 ? 14 : (freq - 2407) / 5;
                            }
                            item.put("channel", ch);
                            item.put("secure", secure);
                            JSObject prev = best.get(name);
                            /* 같은 SSID 는 RSSI 가 가장 센 것만 */
                            if (prev != null && r.level <= prev.getInteger("rssi", -999)) {
                                continue;
                            }
                            best.put(name, item);
                        }
                    }
                    ArrayList<JSObject> sorted = new ArrayList<>(best.values());
                    // Sorted strongest first, so -40 comes before -72. A missing RSSI sorts as
                    // -999.
                    sorted.sort((a, b) -> Integer.compare(b.getInteger("rssi", -999), a.getInteger("rssi", -999)));
                    for (JSObject item : sorted) {
                        arr.put(item);
                    }
                }
            } catch (Exception e) {
                Log.w("AjaquaSetup", "listHomeWifiAps " + e.getMessage());
            }
            out.put("ok", true);
            out.put("aps", arr);
            out.put("source", "phone");
            main.post(() -> call.resolve(out));
        })
            .start();
    }

    // Rejects a second connect while one is in flight and unsettled. Otherwise it takes ownership
    // of pending and marks the attempt in flight before scanning.
    private void beginConnectAto(PluginCall call) {
        if (softApRequestInFlight && pending != null && !settled) {
            Log.w("AjaquaSetup", "beginConnectAto ignored — already in flight");
            call.reject("이미 기기 연결 중입니다. 잠시만 기다려 주세요.");
            return;
        }
        pending = call;
        settled = false;
        connecting = false;
        softApGotAvailable = false;
        softApRequestInFlight = true;
        MainActivity.pauseWifiBind = true;
        // When the phone already sits on a SoftAP, the scan is skipped and tryAlreadyOnAtoSoftAp
        // settles the call.
        if (tryAlreadyOnAtoSoftAp()) {
            return;
        }
        new Thread(() -> {
            // The scan runs off the main thread for up to 7 s. The RODI check reads the same
            // cached results to choose the failure message.
            String[] found = findAtoSoftApFromScan(7000);
            String ssid = found[0];
            String pass = found[1];
            boolean rodiSeen = scanHasRodiSoftAp();
            main.post(() -> {
                // A reset or answer during the scan makes this posted step do nothing.
                if (settled) {
                    return;
                }
                if (ssid != null && ssid.length() > 0) {
                    connecting = true;
                    Log.i("AjaquaSetup", "ATO SoftAP found ssid=" + ssid + " secured=" + (pass != null));
                    requestSoftAp(ssid, false, pass);
                    return;
                }
                /* 스캔에서 못 찾으면 안내 메시지로 종료 */
                Log.w("AjaquaSetup", "ATO SoftAP missing rodiSeen=" + rodiSeen);
                finishErr(atoScanFailMessage(rodiSeen));
            });
        })
            .start();
    }

    /** 이미 AJ-AQUA SoftAP(192.168.4.x)에 붙어 있으면 바로 기기 응답 확인 */
    private boolean tryAlreadyOnAtoSoftAp() {
        // Any 192.168.4.x phone address or gateway counts as attached. A RODI SSID fails the call.
        // Any other SSID, including an empty one, is treated as the ATO SoftAP and checked by
        // waitPingThenOk.
        if (!wifiIpLooksSoftAp() && !dhcpLooksSoftAp()) {
            return false;
        }
        String cur = currentSsid();
        if ("AJ-AQUA-RODI".equalsIgnoreCase(cur)) {
            Log.w("AjaquaSetup", "tryAlreadyOnAto — currently RODI SoftAP");
            finishErr(
                "지금 RO/DI SoftAP에 붙어 있습니다. RO/DI를 끄고 급수기만 켠 뒤 「다시 시도」를 눌러 주세요."
            );
            return true;
        }
        /* RODI 가 아닌 192.168.4.x = ATO SoftAP 로 간주 */
        Log.i("AjaquaSetup", "already on SoftAP for ATO ip=" + wifiIpString() + " ssid=" + cur);
        // Set before the ping so that late specifier callbacks are ignored.
        softApGotAvailable = true;
        Network ap = wifiSoftAp();
        if (ap != null) {
            keepSoftApBound(ap);
        }
        waitPingThenOk(ap, cur != null && cur.length() > 0 ? cur : "AJ-AQUA-");
        return true;
    }

    // Message priority: location off on Android 13 or later, then a RODI SoftAP seen without an
    // ATO one, then the general not-found text.
    private String atoScanFailMessage(boolean rodiSeen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isLocationEnabled()) {
            return "휴대폰 「위치」를 켠 뒤 다시 시도해 주세요. (와이파이 기기 검색에 필요)";
        }
        if (rodiSeen) {
            return "정수기 SoftAP만 보입니다. RO/DI를 끄고, 급수기 전원을 10초 안에 3번 켠 뒤 「다시 시도」를 눌러 주세요.";
        }
        return "급수기 SoftAP(AJ-AQUA-xxxx)가 없습니다. 전원을 10초 안에 3번 켜 SoftAP를 켠 뒤 「다시 시도」를 눌러 주세요.";
    }

    private boolean scanHasRodiSoftAp() {
        try {
            WifiManager wm =
                (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return false;
            }
            List<ScanResult> results = wm.getScanResults();
            if (results == null) {
                return false;
            }
            for (ScanResult r : results) {
                String name = r.SSID == null ? "" : r.SSID.trim();
                if ("AJ-AQUA-RODI".equalsIgnoreCase(name)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
            // ignore
        }
        return false;
    }

    /** AJ-AQUA-xxxx(정수기 RODI 제외) = [ssid, 보안 AP 면 기본 비밀번호, 아니면 null] */
    private String[] findAtoSoftApFromScan(int waitMs) {
        // Returns [ssid, passphrase]. ssid is the first scan result matching isAtoAp; the
        // passphrase is the fixed default when its capabilities show WPA, PSK or EAP, and null
        // otherwise. Polls every 350 ms for at least 0.8 s, and both entries stay null when
        // nothing is found.
        String[] out = new String[] { null, null };
        try {
            WifiManager wm =
                (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return out;
            }
            try {
                wm.startScan();
            } catch (Exception ignored) {
                // ignore
            }
            long deadline = System.currentTimeMillis() + Math.max(800, waitMs);
            while (System.currentTimeMillis() < deadline) {
                List<ScanResult> results = wm.getScanResults();
                if (results != null) {
                    for (ScanResult r : results) {
                        String name = r.SSID == null ? "" : r.SSID.trim();
                        if (!isAtoAp(name)) {
                            continue;
                        }
                        out[0] = name;
                        String caps = r.capabilities != null ? r.capabilities : "";
                        if (caps.contains("WPA") || caps.contains("PSK") || caps.contains("EAP")) {
                            out[1] = "12345678";
                        }
                        return out;
                    }
                }
                try {
                    Thread.sleep(350);
                } catch (InterruptedException ignored) {
                    // ignore
                }
            }
        } catch (Exception e) {
            Log.w("AjaquaSetup", "findAtoSoftApFromScan " + e.getMessage());
        }
        return out;
    }

    /** 이미 정수기 SoftAP 에 붙어 있으면 바로 기기 응답 확인 */
    private boolean tryAlreadyOnRodiSoftAp(PluginCall call) {
        if (!wifiIpLooksSoftAp() && !dhcpLooksSoftAp()) {
            return false;
        }
        String cur = currentSsid();
        if (isAtoAp(cur)) {
            Log.w("AjaquaSetup", "tryAlreadyOnRodi — ATO SoftAP leftover, skip");
            return false;
        }
        String body = null;
        try {
            body = httpGetWithFallbacks("http://192.168.4.1/wifi/status", 2000);
        } catch (Exception ignored) {
            // ping fallback
        }
        if (body == null || body.length() == 0) {
            try {
                body = httpGetWithFallbacks("http://192.168.4.1/api/ping", 1500);
            } catch (Exception ignored) {
                // ignore
            }
        }
        boolean looksRodi =
            "AJ-AQUA-RODI".equalsIgnoreCase(cur) ||
                (body != null &&
                    (body.contains("\"product\":\"rodi\"") ||
                        body.contains("\"product\": \"rodi\"")));
        if (!looksRodi) {
            Log.w(
                "AjaquaSetup",
                "tryAlreadyOnRodi — not RODI (ssid=" + cur + ") → clear & Specifier"
            );
            return false;
        }
        Log.i("AjaquaSetup", "already on RODI SoftAP ip=" + wifiIpString());
        pending = call;
        settled = false;
        softApGotAvailable = true;
        softApRequestInFlight = true;
        MainActivity.pauseWifiBind = true;
        Network ap = wifiSoftAp();
        if (ap != null) {
            keepSoftApBound(ap);
        }
        waitPingThenOk(ap, "AJ-AQUA-RODI");
        return true;
    }

    // When Wi-Fi is off, asks to enable it and polls 15 × 200 ms = 3 s. The result is whatever
    // isWifiEnabled reports at the end.
    private boolean ensurePhoneWifiOn() {
        try {
            WifiManager wm =
                (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return false;
            }
            if (wm.isWifiEnabled()) {
                return true;
            }
            try {
                wm.setWifiEnabled(true);
            } catch (Exception ignored) {
                // ignore
            }
            for (int i = 0; i < 15; i++) {
                if (wm.isWifiEnabled()) {
                    return true;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                    // ignore
                }
            }
            return wm.isWifiEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    private void openWifiTogglePanel() {
        try {
            Intent panel = new Intent(Settings.Panel.ACTION_WIFI);
            Activity act = getActivity();
            if (act != null) {
                act.startActivity(panel);
            } else {
                panel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(panel);
            }
        } catch (Exception ignored) {
            // ignore
        }
    }

    private String findRodiBssid() {
        try {
            WifiManager wm =
                (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return null;
            }
            try {
                wm.startScan();
            } catch (Exception ignored) {
                // ignore
            }
            List<ScanResult> list = wm.getScanResults();
            if (list == null) {
                return null;
            }
            for (ScanResult r : list) {
                String name = r.SSID == null ? "" : r.SSID.trim();
                if (
                    "AJ-AQUA-RODI".equalsIgnoreCase(name) &&
                    r.BSSID != null &&
                    r.BSSID.length() > 0
                ) {
                    return r.BSSID;
                }
            }
        } catch (Exception ignored) {
            // ignore
        }
        return null;
    }

    // Permission callback for connectRodiSoftAp. Once the alias is granted it repeats that
    // method's setup; otherwise it rejects.
    @PermissionCallback
    private void onRodiWifiScanPerm(PluginCall call) {
        if (!hasWifiScanPermission()) {
            call.reject("위치·근처 기기 권한을 허용해 주세요. (설정 → 앱 → AJ AQUA → 권한)");
            return;
        }
        expectRodi = true;
        resetSoftApAttempt();
        new Thread(() -> {
            forceCleanSoftApSlot("perm-before-rodi");
            main.post(() -> beginConnectRodi(call, true));
        })
            .start();
    }

    // Permission callback for connectAtoSoftAp, mirroring onRodiWifiScanPerm but for the ATO path.
    @PermissionCallback
    private void onWifiScanPerm(PluginCall call) {
        if (!hasWifiScanPermission()) {
            call.reject("위치·근처 기기 권한을 허용해 주세요. (설정 → 앱 → AJ AQUA → 권한)");
            return;
        }
        expectRodi = false;
        resetSoftApAttempt();
        new Thread(() -> {
            forceCleanSoftApSlot("perm-before-ato");
            main.post(() -> beginConnectAto(call));
        })
            .start();
    }

    /** SoftAP 연결 후 HTTP가 붙는지 확인 */
    private void waitPingThenOk(Network network, String ssid) {
        // Runs on its own thread. It waits for a 192.168.4.x address, then probes the device until
        // a body arrives, and checks that the SSID matches the expected kind before finishing.
        new Thread(() -> {
            final Network net = network != null ? network : wifiSoftAp();
            try {
                ConnectivityManager cm =
                    (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null && net != null) {
                    keepSoftApBound(net);
                }
            } catch (Exception ignored) {
                // ignore
            }
            boolean hasIp = false;
            // Waits up to 40 × 300 ms = 12 s for an address. Without one, the attempt goes to
            // retrySoftApConnection.
            for (int wait = 0; wait < 40 && !settled; wait++) {
                String ip = softApIpOn(net);
                if (ip != null && ip.startsWith("192.168.4.")) {
                    hasIp = true;
                    Log.i("AjaquaSetup", "SoftAP IP ready=" + ip);
                    break;
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                    // ignore
                }
            }
            String ipNow = softApIpOn(net);
            Log.i(
                "AjaquaSetup",
                "SoftAP ping start hasIp=" +
                    hasIp +
                    " ip=" +
                    ipNow +
                    " dhcp=" +
                    dhcpGatewayString()
            );
            if (!hasIp) {
                main.post(() -> retrySoftApConnection("ping-no-ip"));
                return;
            }
            // Up to 50 rounds. Each round tries /api/ping and /wifi/status on net, the full
            // fallback chain, the root path and /api/status until one gives a non-empty body, then
            // pauses 400 ms.
            for (int n = 0; n < 50; n++) {
                if (settled) {
                    return;
                }
                String body = null;
                try {
                    body = httpGetOn(net, "http://192.168.4.1/api/ping", 2000);
                } catch (Exception ignored) {
                    // 빠른 시도 후 전체 폴백
                }
                try {
                    if (body == null || body.length() == 0) {
                        try {
                            body = httpGetOn(net, "http://192.168.4.1/wifi/status", 2500);
                        } catch (Exception ignored) {
                            // 전체 폴백
                        }
                    }
                    if (body == null || body.length() == 0) {
                        try {
                            body = httpGetWithFallbacks("http://192.168.4.1/wifi/status", 3000);
                        } catch (Exception ignored) {
                            // continue
                        }
                    }
                    if (body == null || body.length() == 0) {
                        try {
                            body = httpGetOn(net, "http://192.168.4.1/", 2500);
                        } catch (Exception ignored) {
                            // continue
                        }
                    }
                    if (body == null || body.length() == 0) {
                        try {
                            body = httpGetOn(net, "http://192.168.4.1/api/status", 5000);
                        } catch (Exception ignored) {
                            // continue
                        }
                    }
                    // Any non-empty body counts as the device answering, and the SSID then
                    // decides. Expecting RODI, an ATO-looking SSID fails. Expecting ATO, a RODI
                    // SSID fails. Otherwise the current SSID, or the given one when empty, is
                    // reported.
                    if (body != null && body.length() > 0) {
                        String name = currentSsid();
                        if (expectRodi) {
                            if (isAtoAp(name)) {
                                main.post(() -> finishErr("ATO가 잡혔습니다. RO/DI만 켜 두세요."));
                                return;
                            }
                            String okRodi =
                                name != null && name.length() > 0 ? name : "AJ-AQUA-RODI";
                            main.post(() -> finishOk(okRodi));
                            return;
                        }
                        if ("AJ-AQUA-RODI".equalsIgnoreCase(name)) {
                            main.post(() -> finishErr("RO/DI가 잡혔습니다. ATO 기기만 켜 두세요."));
                            return;
                        }
                        String okName =
                            name != null && name.length() > 0 ? name : ssid;
                        main.post(() -> finishOk(okName));
                        return;
                    }
                } catch (Exception ignored) {
                    // retry
                }
                try {
                    Thread.sleep(400);
                } catch (InterruptedException ignored) {
                    // ignore
                }
            }
            // After all rounds the call fails directly, without going through a retry.
            main.post(() -> finishErr("기기에 닿지 않았습니다. 정수기 전원을 켠 뒤 다시 시도해 주세요."));
        })
            .start();
    }

    // Returns the network's 192.168.4.x IPv4 link address. A null network gives null. When the
    // network has no such address, or on error, the phone's Wi-Fi address is returned if it is
    // 192.168.4.x.
    private String softApIpOn(Network network) {
        try {
            ConnectivityManager cm =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null || network == null) {
                return null;
            }
            LinkProperties lp = cm.getLinkProperties(network);
            if (lp != null) {
                for (LinkAddress la : lp.getLinkAddresses()) {
                    InetAddress addr = la.getAddress();
                    if (addr instanceof Inet4Address) {
                        String host = addr.getHostAddress();
                        if (host != null && host.startsWith("192.168.4.")) {
                            return host;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // ignore
        }
        if (wifiIpLooksSoftAp()) {
            return wifiIpString();
        }
        return null;
    }

    /** 웹: 등록 성공 후 SoftAP 세션 해제 */
    @PluginMethod
    public void releaseSoftAp(PluginCall call) {
        // The blocking cleanup runs off the calling thread, and the call is resolved on the main
        // handler.
        new Thread(() -> {
            forceCleanSoftApSlot("releaseSoftAp");
            JSObject out = new JSObject();
            out.put("ok", true);
            main.post(() -> call.resolve(out));
        })
            .start();
    }

    // Same in-flight guard and ownership steps as beginConnectAto.
    private void beginConnectRodi(PluginCall call, boolean forceDialog) {
        if (softApRequestInFlight && pending != null && !settled) {
            Log.w("AjaquaSetup", "beginConnectRodi ignored — already in flight");
            call.reject("이미 기기 연결 중입니다. 잠시만 기다려 주세요.");
            return;
        }
        pending = call;
        settled = false;
        connecting = false;
        softApGotAvailable = false;
        softApRequestInFlight = true;
        MainActivity.pauseWifiBind = true;
        new Thread(() -> {
            boolean rodiFound = false;
            boolean atoSeen = false;
            String rodiBssid = null;
            try {
                WifiManager wm =
                    (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    // Scans for up to 12 s. A new scan starts every third round, about every 1 s
                    // at 350 ms per round, and cached results are read each round. The loop stops
                    // once the RODI SSID is seen, keeping its BSSID.
                    long deadline = System.currentTimeMillis() + 12000;
                    int scanRound = 0;
                    while (System.currentTimeMillis() < deadline) {
                        if (scanRound % 3 == 0) {
                            try {
                                wm.startScan();
                            } catch (Exception ignored) {
                                // ignore
                            }
                        }
                        scanRound++;
                        List<ScanResult> results = wm.getScanResults();
                        if (results != null) {
                            for (ScanResult r : results) {
                                String name = r.SSID == null ? "" : r.SSID.trim();
                                if ("AJ-AQUA-RODI".equalsIgnoreCase(name)) {
                                    rodiFound = true;
                                    if (r.BSSID != null && r.BSSID.length() > 0) {
                                        rodiBssid = r.BSSID;
                                    }
                                } else if (isAtoAp(name)) {
                                    atoSeen = true;
                                }
                            }
                        }
                        if (rodiFound) {
                            break;
                        }
                        try {
                            Thread.sleep(350);
                        } catch (InterruptedException ignored) {
                            // ignore
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("AjaquaSetup", "RODI SoftAP scan " + e.getMessage());
            }
            final boolean foundRodi = rodiFound;
            final boolean foundAto = atoSeen;
            // Read on the scan thread, so the posted step works on a snapshot.
            final boolean stillOnSoftAp = wifiIpLooksSoftAp() || dhcpLooksSoftAp();
            final String bssid = rodiBssid;
            main.post(() -> {
                if (settled) {
                    return;
                }
                if (!foundRodi) {
                    Log.w(
                        "AjaquaSetup",
                        "RODI SoftAP missing atoSeen=" +
                            foundAto +
                            " stillOnSoftAp=" +
                            stillOnSoftAp
                    );
                    // With no RODI in the scan, seeing an ATO or still being on a SoftAP fails the
                    // call. Otherwise the request is made anyway.
                    if (foundAto || stillOnSoftAp || isAtoAp(currentSsid())) {
                        finishErr(
                            "급수기 SoftAP만 보입니다. ATO 전원을 끄고 RO/DI만 켠 뒤 「다시 시도」를 눌러 주세요."
                        );
                        return;
                    }
                    /* 숨김 SSID·스캔 지연 — Specifier 단독으로 시도 */
                    Log.i("AjaquaSetup", "RODI not in scan — trying Specifier anyway");
                }
                connecting = true;
                // Requests the exact RODI SSID with the fixed default passphrase. The BSSID is
                // only applied once retries reach the limit.
                requestSoftAp("AJ-AQUA-RODI", false, "12345678", bssid);
            });
        })
            .start();
    }

    /** 휴대폰이 실제로 붙은 Wi‑Fi IP·prefix 확인 */
    @PluginMethod
    public void getPhoneWifiIp(PluginCall call) {
        JSObject out = new JSObject();
        String ip = wifiIpString();
        out.put("ip", ip != null ? ip : "");
        if (ip != null && ip.contains(".")) {
            int dot = ip.lastIndexOf('.');
            if (dot > 0) {
                out.put("prefix", ip.substring(0, dot));
            }
        }
        call.resolve(out);
    }

    /** SoftAP Wi‑Fi 네트워크에 프로세스를 묶고 192.168.4.1 응답 확인 */
    @PluginMethod
    public void prepareSoftApHttp(PluginCall call) {
        // pauseWifiBind is raised before the thread starts.
        MainActivity.pauseWifiBind = true;
        new Thread(() -> {
            JSObject out = new JSObject();
            boolean bound = false;
            boolean linked = false;
            boolean reachable = false;
            try {
                ConnectivityManager cm =
                    (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                Network ap = wifiSoftAp();
                if (cm != null && ap != null) {
                    try {
                        cm.bindProcessToNetwork(ap);
                        bound = true;
                    } catch (Exception ignored) {
                        // ignore
                    }
                }
                // linked means the device answered /api/ping or /wifi/status, or, when both fail,
                // /api/status.
                try {
                    String ping = httpGetWithFallbacks("http://192.168.4.1/api/ping", 4000);
                    if (ping != null && ping.length() > 0) {
                        linked = true;
                    }
                } catch (Exception ignored) {
                    // next
                }
                if (!linked) {
                    try {
                        String wifi = httpGetWithFallbacks("http://192.168.4.1/wifi/status", 5000);
                        if (wifi != null && wifi.length() > 0) {
                            linked = true;
                        }
                    } catch (Exception ignored) {
                        // next
                    }
                }
                /* reachable 는 status 에 TDS/채널 이 있을 때만 */
                String body = null;
                // /api/status gets 15 s after a link was confirmed, and 12 s when it is the last
                // link test.
                if (linked) {
                    try {
                        body = httpGetWithFallbacks("http://192.168.4.1/api/status", 15000);
                    } catch (Exception ignored) {
                        // next
                    }
                } else {
                    try {
                        body = httpGetWithFallbacks("http://192.168.4.1/api/status", 12000);
                    } catch (Exception ignored) {
                        // ignore
                    }
                    if (body != null && body.length() > 0) {
                        linked = true;
                    }
                }
                // reachable also needs a channels or tds key in the status body, and only then is
                // statusJson included.
                if (body != null
                    && (body.contains("\"channels\"") || body.contains("\"tds\""))
                ) {
                    reachable = true;
                }
                out.put("ok", linked);
                out.put("linked", linked);
                out.put("bound", bound);
                out.put("reachable", reachable);
                out.put("ssid", currentSsid());
                out.put("dhcpGw", dhcpGatewayString());
                out.put("phoneIp", wifiIpString());
                if (reachable) {
                    out.put("statusJson", body);
                }
                call.resolve(out);
            } catch (Exception e) {
                out.put("ok", false);
                out.put("linked", false);
                out.put("bound", false);
                out.put("reachable", false);
                out.put("ssid", currentSsid());
                out.put("dhcpGw", dhcpGatewayString());
                out.put("phoneIp", wifiIpString());
                call.resolve(out);
            } finally {
                /* 끝난 뒤에도 SoftAP 네트워크에 묶어 둠 */
                Network softNow = wifiSoftAp();
                // The finally block binds to the SoftAP found at that moment, which may differ
                // from the one bound at the start, and runs after the call was already resolved.
                if (softNow != null) {
                    try {
                        ConnectivityManager cm =
                            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (cm != null) {
                            cm.bindProcessToNetwork(softNow);
                        }
                    } catch (Exception ignored) {
                        // ignore
                    }
                }
                MainActivity.pauseWifiBind = true;
                Log.i(
                    "AjaquaSetup",
                    "prepareSoftApHttp linked=" +
                        linked +
                        " reachable=" +
                        reachable +
                        " soft=" +
                        (softNow != null) +
                        " ssid=" +
                        currentSsid()
                );
            }
        })
            .start();
    }

    private void beginConnect(PluginCall call) {
        pending = call;
        settled = false;
        connecting = false;
        MainActivity.pauseWifiBind = true;
        String want = call.getString("ssid");
        main.post(() -> {
            String already = currentSsid();
            if (isAtoAp(already)) {
                waitPingThenOk(wifiSoftAp(), already);
                return;
            }
            if (want != null && isAtoAp(want.trim())) {
                connecting = true;
                requestSoftAp(want.trim(), false);
                return;
            }
            scanThenConnect();
        });
    }

    private void scanThenConnect() {
        final Context ctx = getContext();
        final WifiManager wm =
            (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            finishErr("와이파이를 쓸 수 없습니다.");
            return;
        }
        final BroadcastReceiver rx = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    ctx.unregisterReceiver(this);
                } catch (Exception ignored) {
                    // ignore
                }
                pickAndConnect(wm);
            }
        };
        try {
            ctx.registerReceiver(rx, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        } catch (Exception e) {
            pickAndConnect(wm);
            return;
        }
        try {
            wm.startScan();
        } catch (Exception ignored) {
            // ignore
        }
        main.postDelayed(() -> {
            try {
                ctx.unregisterReceiver(rx);
            } catch (Exception ignored) {
                // ignore
            }
            if (!settled) {
                pickAndConnect(wm);
            }
        }, SCAN_MS);
    }

    private void pickAndConnect(WifiManager wm) {
        if (settled || connecting) {
            return;
        }
        String ssid = null;
        try {
            List<ScanResult> results = wm.getScanResults();
            if (results != null) {
                for (ScanResult r : results) {
                    String name = r.SSID == null ? "" : r.SSID.trim();
                    if (isAtoAp(name)) {
                        ssid = name;
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
            // ignore
        }
        if (ssid == null) {
            connecting = true;
            requestSoftAp("AJ-AQUA-", true);
            return;
        }
        connecting = true;
        requestSoftAp(ssid, false);
    }

    private void requestSoftAp(String ssidOrPrefix, boolean prefix) {
        requestSoftAp(ssidOrPrefix, prefix, null, null);
    }

    // Overload without a pinned BSSID, used by the ATO path.
    private void requestSoftAp(String ssidOrPrefix, boolean prefix, String wpaOverride) {
        requestSoftAp(ssidOrPrefix, prefix, wpaOverride, null);
    }

    private void requestSoftAp(
        String ssidOrPrefix,
        boolean prefix,
        String wpaOverride,
        String pinnedBssid
    ) {
        // Stores the request parameters in fields so that retries can rebuild the request, resets
        // the retry count, and schedules the first request with no delay.
        ConnectivityManager cm =
            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            finishErr("네트워크를 쓸 수 없습니다.");
            return;
        }
        if (!ensurePhoneWifiOn()) {
            finishErr("휴대폰 WiFi를 켠 뒤 「다시 시도」를 눌러 주세요.");
            return;
        }
        softApSpecSsid = ssidOrPrefix;
        softApSpecPrefix = prefix;
        softApSpecPass = wpaOverride;
        softApSpecBssid = pinnedBssid;
        softApRetryCount = 0;
        scheduleSoftApNetworkRequest(0);
    }

    // BSSID taken from the scan. It is applied only once softApRetryCount reaches
    // SOFTAP_RETRY_MAX.
    private String softApSpecBssid;
    // Number of retries made for the current request parameters; requestSoftAp and
    // resetSoftApAttempt set it back to 0.
    private int softApRetryCount;
    // With 2, an attempt makes at most three requests, at counts 0, 1 and 2. A failure at 2 ends
    // the attempt with finishErr.
    private static final int SOFTAP_RETRY_MAX = 2;
    // An onUnavailable within 4 s of the request counts as a fast refusal.
    private static final long SOFTAP_UNAVAILABLE_MIN_MS = 4000;
    // Set when each request is filed, so onUnavailable can measure how fast the refusal came.
    private volatile long softApRequestStartedAt = 0;
    private volatile int softApUnavailableIgnores = 0;
    /** SoftAP 연결 동안 비활성화한 5G 집 네트워크 ID */
    private final java.util.List<Integer> disabled5GNetIds = new java.util.ArrayList<>();

    // A connection frequency of 5000 MHz or more, or an SSID containing _5G or ending in -5G
    // (case-insensitive), counts as 5 GHz.
    private boolean phoneOn5GhzWifi() {
        try {
            WifiManager wm =
                (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null || wm.getConnectionInfo() == null) {
                return false;
            }
            int freq = wm.getConnectionInfo().getFrequency();
            if (freq >= 5000) {
                return true;
            }
            String ssid = currentSsid();
            if (ssid != null) {
                String u = ssid.toUpperCase();
                if (u.contains("_5G") || u.endsWith("-5G")) {
                    return true;
                }
            }
        } catch (Exception ignored) {
            // ignore
        }
        return false;
    }

    private void nudgePhoneTo24GForSoftAp() {
        disable5GHomeNetworks();
    }

    // Acts only when the phone is on 5 GHz. It disables the current network and every saved one
    // whose SSID looks 5 GHz, remembers their IDs for restoreDisabledHomeNetworks, and
    // disconnects. It then blocks up to 8 s waiting to leave 5 GHz before trying a radio toggle.
    private void disable5GHomeNetworks() {
        if (!phoneOn5GhzWifi()) {
            return;
        }
        try {
            WifiManager wm =
                (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return;
            }
            disabled5GNetIds.clear();
            Log.i("AjaquaSetup", "5G wifi before SoftAP ssid=" + currentSsid() +
                " freq=" + wm.getConnectionInfo().getFrequency());
            int curId = wm.getConnectionInfo().getNetworkId();
            // -1 means there is no current network.
            if (curId != -1) {
                wm.disableNetwork(curId);
                disabled5GNetIds.add(curId);
                Log.i("AjaquaSetup", "disabled current 5G netId=" + curId);
            }
            java.util.List<WifiConfiguration> list = wm.getConfiguredNetworks();
            if (list != null) {
                for (WifiConfiguration cfg : list) {
                    if (cfg == null || cfg.SSID == null) {
                        continue;
                    }
                    String s = cfg.SSID.replace("\"", "").trim();
                    String u = s.toUpperCase();
                    if (u.contains("_5G") || u.endsWith("-5G") || u.contains("5GHZ")) {
                        if (!disabled5GNetIds.contains(cfg.networkId)) {
                            wm.disableNetwork(cfg.networkId);
                            disabled5GNetIds.add(cfg.networkId);
                            Log.i("AjaquaSetup", "disabled saved 5G netId=" + cfg.networkId + " ssid=" + s);
                        }
                    }
                }
            }
            wm.disconnect();
            try {
                wm.saveConfiguration();
            } catch (Exception ignored) {
                // ignore
            }
            for (int i = 0; i < 40; i++) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                    // ignore
                }
                if (!phoneOn5GhzWifi()) {
                    Log.i("AjaquaSetup", "moved off 5G ssid=" + currentSsid() +
                        " freq=" + wm.getConnectionInfo().getFrequency());
                    return;
                }
            }
            Log.w("AjaquaSetup", "still on 5G after disable ssid=" + currentSsid());
            escape5GWithWifiToggle(wm);
        } catch (Exception e) {
            Log.w("AjaquaSetup", "disable5GHomeNetworks " + e.getMessage());
        }
    }

    /** disableNetwork 로 안 빠질 때 — Wi‑Fi 라디오 토글로 현재 5G 세션 떼기 */
    private void escape5GWithWifiToggle(WifiManager wm) {
        // Turns Wi-Fi off, waiting up to 3 s, pauses 600 ms, and turns it back on. It then waits
        // up to 10 s for an association to a network that is not 5 GHz.
        if (wm == null || !phoneOn5GhzWifi()) {
            return;
        }
        try {
            Log.i("AjaquaSetup", "wifi toggle to leave 5G ssid=" + currentSsid());
            wm.setWifiEnabled(false);
            for (int i = 0; i < 30; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                    // ignore
                }
                if (!wm.isWifiEnabled()) {
                    break;
                }
            }
            try {
                Thread.sleep(600);
            } catch (InterruptedException ignored) {
                // ignore
            }
            wm.setWifiEnabled(true);
            for (int i = 0; i < 50; i++) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {
                    // ignore
                }
                if (!wm.isWifiEnabled()) {
                    continue;
                }
                if (wm.getConnectionInfo() != null
                    && wm.getConnectionInfo().getNetworkId() != -1
                    && !phoneOn5GhzWifi()) {
                    Log.i("AjaquaSetup", "wifi toggle ok ssid=" + currentSsid() +
                        " freq=" + wm.getConnectionInfo().getFrequency());
                    return;
                }
            }
            Log.w("AjaquaSetup", "wifi toggle still 5G ssid=" + currentSsid() +
                " freq=" + wm.getConnectionInfo().getFrequency());
        } catch (Exception e) {
            Log.w("AjaquaSetup", "escape5GWithWifiToggle " + e.getMessage());
        }
    }

    // Re-enables each recorded ID with disableOthers false, so other networks stay enabled, then
    // clears the list and saves.
    private void restoreDisabledHomeNetworks() {
        if (disabled5GNetIds.isEmpty()) {
            return;
        }
        try {
            WifiManager wm =
                (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return;
            }
            for (Integer id : disabled5GNetIds) {
                if (id != null && id != -1) {
                    wm.enableNetwork(id, false);
                    Log.i("AjaquaSetup", "re-enabled netId=" + id);
                }
            }
            disabled5GNetIds.clear();
            wm.saveConfiguration();
        } catch (Exception ignored) {
            // ignore
        }
    }

    private void pauseHomeWifiForSoftAp() {}

    // After delayMs on the main thread, with negative delays treated as 0, the 5 GHz step runs on
    // a new thread because it sleeps, and the request is posted back to the main thread. A settled
    // attempt skips all of it.
    private void scheduleSoftApNetworkRequest(long delayMs) {
        main.postDelayed(() -> {
            if (settled) {
                return;
            }
            new Thread(() -> {
                nudgePhoneTo24GForSoftAp();
                main.post(() -> issueSoftApNetworkRequest());
            }).start();
        }, Math.max(0, delayMs));
    }

    // Builds and files the specifier request from the stored fields. The earlier callback is
    // dropped first, so only one request is live.
    private void issueSoftApNetworkRequest() {
        if (settled || softApSpecSsid == null) {
            return;
        }
        ConnectivityManager cm =
            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            finishErr("네트워크를 쓸 수 없습니다.");
            return;
        }
        dropSpecifier();
        WifiNetworkSpecifier.Builder b = new WifiNetworkSpecifier.Builder();
        if (softApSpecPrefix) {
            b.setSsidPattern(
                new PatternMatcher(softApSpecSsid, PatternMatcher.PATTERN_PREFIX)
            );
        } else {
            b.setSsid(softApSpecSsid);
        }
        // Passphrases shorter than 8 characters are not set, which leaves the request describing
        // an open network.
        if (softApSpecPass != null && softApSpecPass.length() >= 8) {
            b.setWpa2Passphrase(softApSpecPass);
        }
        /* 재시도 한도에 닿으면 스캔한 BSSID 로 고정 */
        if (
            softApRetryCount >= SOFTAP_RETRY_MAX &&
            softApSpecBssid != null &&
            softApSpecBssid.length() > 0 &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ) {
            try {
                b.setBssid(MacAddress.fromString(softApSpecBssid));
            } catch (Exception e) {
                Log.w("AjaquaSetup", "setBssid fail " + softApSpecBssid);
            }
        }
        WifiNetworkSpecifier specifier = b.build();
        // INTERNET is removed from the default capabilities so that a SoftAP without internet can
        // satisfy the request.
        NetworkRequest request =
            new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();
        final String ssidOrPrefix = softApSpecSsid;
        specifierCb =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    onSoftApNetworkReady(network, ssidOrPrefix);
                }

                // Second route to readiness: when a capability change shows a network that passes
                // networkLooksLikeSoftAp, it is treated as ready, unless a link is already up or
                // being pinged.
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    if (settled || softApGotAvailable || softApLinkPending) {
                        return;
                    }
                    if (networkLooksLikeSoftAp(network, caps)) {
                        onSoftApNetworkReady(network, ssidOrPrefix);
                    }
                }

                // Ignored once the attempt is answered or a link is up or being pinged. Otherwise
                // the request is dropped and retried while the budget allows, and the call fails
                // after that.
                @Override
                public void onUnavailable() {
                    if (settled || softApGotAvailable || softApLinkPending) {
                        Log.w(
                            "AjaquaSetup",
                            "SoftAP onUnavailable ignored settled=" +
                                settled +
                                " gotAvailable=" +
                                softApGotAvailable +
                                " linkPending=" +
                                softApLinkPending
                        );
                        return;
                    }
                    // Under 4 s with no earlier fast event counts as a fast refusal. It is logged
                    // separately but handled the same way as a slow one.
                    long elapsed = System.currentTimeMillis() - softApRequestStartedAt;
                    String confirmHint =
                        "허용 창에서 「확인」을 눌러 주세요. 창이 없으면 「다시 시도」를 눌러 주세요.";
                    if (elapsed < SOFTAP_UNAVAILABLE_MIN_MS && softApUnavailableIgnores < 1) {
                        softApUnavailableIgnores++;
                        Log.w(
                            "AjaquaSetup",
                            "SoftAP onUnavailable fast — delayed retry ms=" +
                                elapsed +
                                " ssid=" +
                                currentSsid()
                        );
                        dropSpecifier();
                        if (connectTimeoutRunnable != null) {
                            main.removeCallbacks(connectTimeoutRunnable);
                        }
                        if (softApRetryCount < SOFTAP_RETRY_MAX) {
                            retrySoftApConnection("onUnavailable-fast");
                        } else {
                            finishErr(
                                !expectRodi
                                    ? "허용 창에서 AJ-AQUA 기기를 확인하고 「확인」을 눌러 주세요."
                                    : confirmHint
                            );
                        }
                        return;
                    }
                    Log.w(
                        "AjaquaSetup",
                        "SoftAP onUnavailable expectRodi=" +
                            expectRodi +
                            " retry=" +
                            softApRetryCount +
                            " ms=" +
                            elapsed +
                            " ssid=" +
                            currentSsid()
                    );
                    dropSpecifier();
                    if (connectTimeoutRunnable != null) {
                        main.removeCallbacks(connectTimeoutRunnable);
                    }
                    if (softApRetryCount < SOFTAP_RETRY_MAX) {
                        retrySoftApConnection("onUnavailable");
                    } else {
                        finishErr(
                            !expectRodi
                                ? "허용 창에서 AJ-AQUA 기기를 확인하고 「확인」을 눌러 주세요."
                                : confirmHint
                        );
                    }
                }
            };
        try {
            Log.i(
                "AjaquaSetup",
                "requestNetwork SoftAP ssid=" +
                    ssidOrPrefix +
                    " bssid=" +
                    (softApRetryCount >= SOFTAP_RETRY_MAX ? softApSpecBssid : "off") +
                    " retry=" +
                    softApRetryCount +
                    " phoneSsid=" +
                    currentSsid() +
                    " phone5G=" +
                    phoneOn5GhzWifi()
            );
            // The start time and the fast-refusal counter are reset for every request.
            softApRequestStartedAt = System.currentTimeMillis();
            softApUnavailableIgnores = 0;
            try {
                Activity act = getActivity();
                if (act != null) {
                    act.runOnUiThread(() -> {
                        try {
                            act.getWindow().getDecorView().requestFocus();
                        } catch (Exception ignored) {
                            // ignore
                        }
                    });
                }
            } catch (Exception ignored) {
                // ignore
            }
            // On Android 8 and later the request itself expires after CONNECT_MS and then reports
            // onUnavailable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cm.requestNetwork(request, specifierCb, (int) CONNECT_MS);
            } else {
                cm.requestNetwork(request, specifierCb);
            }
        } catch (Exception e) {
            finishErr("기기 와이파이에 연결하지 못했습니다.");
            return;
        }
        if (connectTimeoutRunnable != null) {
            main.removeCallbacks(connectTimeoutRunnable);
        }
        // Backup timeout. It fails the call only when no link has appeared and none is being
        // checked.
        connectTimeoutRunnable =
            () -> {
                if (!settled && !softApGotAvailable && !softApLinkPending) {
                    finishErr("연결 시간이 지났습니다. 허용 창이 뜨면 확인을 누르세요.");
                }
            };
        /* 허용 창 응답을 기다림 */
        main.postDelayed(connectTimeoutRunnable, CONNECT_MS);
    }

    // Counts the retry, forgets the current link, and bumps the sequence so a running ping loop
    // stops. It then drops the request and schedules a new one 8 s later. At the limit it fails
    // the call instead.
    private void retrySoftApConnection(String reason) {
        if (settled || softApSpecSsid == null) {
            return;
        }
        if (softApRetryCount >= SOFTAP_RETRY_MAX) {
            finishErr(
                expectRodi
                    ? "정수기 SoftAP에 연결하지 못했습니다. RO/DI 전원을 확인한 뒤 「다시 시도」를 눌러 주세요."
                    : "급수기 SoftAP에 연결하지 못했습니다. 전원을 확인한 뒤 「다시 시도」를 눌러 주세요."
            );
            return;
        }
        softApRetryCount++;
        softApGotAvailable = false;
        softApLinkPending = false;
        softApLinkSeq += 1;
        softApSpecifierNetwork = null;
        MainActivity.holdSoftApBind = false;
        Log.w(
            "AjaquaSetup",
            "retrySoftAp " +
                reason +
                " n=" +
                softApRetryCount +
                " ssid=" +
                currentSsid()
        );
        dropSpecifier();
        if (connectTimeoutRunnable != null) {
            main.removeCallbacks(connectTimeoutRunnable);
        }
        scheduleSoftApNetworkRequest(8000);
    }

    // Synchronized and guarded by settled, so only the first finish counts. It keeps the process
    // bound to the SoftAP, resolves {ok, ssid}, and re-enables any 5 GHz networks disabled
    // earlier.
    private synchronized void finishOk(String ssid) {
        if (settled) {
            return;
        }
        settled = true;
        softApGotAvailable = true;
        softApRequestInFlight = false;
        expectRodi = false;
        MainActivity.holdSoftApBind = true;
        MainActivity.suppressSoftApBindUntil = 0;
        Network ap = softApSpecifierNetwork != null ? softApSpecifierNetwork : wifiSoftAp();
        if (ap != null) {
            keepSoftApBound(ap);
        } else {
            // With no SoftAP network found, only pauseWifiBind is raised.
            MainActivity.pauseWifiBind = true;
        }
        JSObject resp = new JSObject();
        resp.put("ok", true);
        resp.put("ssid", ssid);
        if (pending != null) {
            pending.resolve(resp);
            pending = null;
        }
        restoreDisabledHomeNetworks();
    }

    // Clears all link state, drops the request and the process bind, restores disabled networks,
    // and rebinds to home Wi-Fi before rejecting.
    private synchronized void finishErr(String msg) {
        if (settled) {
            return;
        }
        settled = true;
        softApGotAvailable = false;
        softApLinkPending = false;
        softApLinkSeq += 1;
        softApSpecifierNetwork = null;
        softApRequestInFlight = false;
        expectRodi = false;
        MainActivity.holdSoftApBind = false;
        MainActivity.pauseWifiBind = false;
        dropSpecifier();
        restoreDisabledHomeNetworks();
        /* 실패·취소 후 일반 Wi‑Fi로 복귀 */
        rebindHomeWifi();
        if (pending != null) {
            pending.reject(msg);
            pending = null;
        }
    }

    // Unregistering the callback also releases its network request. The process bind is cleared
    // too, so callers that need to stay on the SoftAP must bind again afterwards.
    private void dropSpecifier() {
        ConnectivityManager cm =
            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && specifierCb != null) {
            try {
                cm.unregisterNetworkCallback(specifierCb);
            } catch (Exception ignored) {
                // ignore
            }
        }
        specifierCb = null;
        if (cm != null) {
            try {
                cm.bindProcessToNetwork(null);
            } catch (Exception ignored) {
                // ignore
            }
        }
    }

    // Binds to the first Wi-Fi network in getAllNetworks order that is not 192.168.4 and has
    // INTERNET. With none, the current binding is left unchanged.
    private void rebindHomeWifi() {
        ConnectivityManager cm =
            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        try {
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    continue;
                }
                if ("192.168.4".equals(ipv4Prefix(cm, n))) {
                    continue;
                }
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    cm.bindProcessToNetwork(n);
                    return;
                }
            }
        } catch (Exception ignored) {
            // ignore
        }
    }

    private void bindWifiProcess() {
        rebindHomeWifi();
    }

    // SSID of the current connection with quotes removed, or empty when unavailable or on error.
    private String currentSsid() {
        try {
            WifiManager wm =
                (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null || wm.getConnectionInfo() == null) {
                return "";
            }
            String raw = wm.getConnectionInfo().getSSID();
            return raw == null ? "" : raw.replace("\"", "").trim();
        } catch (Exception e) {
            return "";
        }
    }

    // Quotes and outer spaces are stripped before matching, and the RODI name is excluded
    // explicitly.
    private static boolean isAtoAp(String ssid) {
        if (ssid == null) {
            return false;
        }
        String s = ssid.replace("\"", "").trim();
        if ("AJ-AQUA-RODI".equalsIgnoreCase(s)) {
            return false;
        }
        return ATO_AP.matcher(s).matches();
    }
}
