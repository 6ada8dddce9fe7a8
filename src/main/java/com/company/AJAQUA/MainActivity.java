/*
 * Hosts a Capacitor web app and binds the whole process's network traffic to a chosen Wi-Fi
 * network, choosing again whenever a Wi-Fi network appears or is lost, and on every resume.
 * bindPreferredWifi makes the choice. While holdSoftApBind is set and suppressSoftApBindUntil has
 * passed, it uses the network found by findSoftApNetwork. Otherwise, unless pauseWifiBind is set,
 * it uses the first Wi-Fi network with internet capability. The three static flags are volatile
 * and package-visible, so another thread can change them, but a change only takes effect at the
 * next network callback or resume. The back button runs a page-defined JavaScript hook, and the
 * string it returns decides the action.
 */
package com.company.AJAQUA;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback wifiBindCallback;
    private OnBackPressedCallback backCallback;

    /**
     * When true, the internet Wi-Fi binding is skipped, but the soft AP branch is checked before
     * it, so an active hold still wins over a pause.
     */
    static volatile boolean pauseWifiBind = false;
    static volatile boolean holdSoftApBind = false; // true 면 SoftAP(192.168.4.x) 네트워크에 바인딩 유지
    /**
     * Epoch milliseconds compared with System.currentTimeMillis(); the default of zero means no
     * suppression.
     */
    static volatile long suppressSoftApBindUntil = 0; // ⭐ 이 시각 전까지는 AP에 다시 바인딩하지 않음

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so that the bridge created there already knows the
        // plugin.
        registerPlugin(AjaquaSetupPlugin.class);

        super.onCreate(savedInstanceState);

        startWifiPreferBinding();

        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Bridge b = getBridge();
                WebView wv = b != null ? b.getWebView() : null;
                if (wv == null) return;
                // The script returns "ok" when no hook is defined or the hook throws, so a missing
                // or broken page handler never sends the app to the background.
                wv.evaluateJavascript(
                    "(function(){try{" +
                    "if (typeof window.__ajaquaOnBack === \"function\") {" +
                    "return window.__ajaquaOnBack();" +
                    "}" +
                    "return \"ok\";" +
                    "}catch(e){" +
                    "return \"ok\";" +
                    "}})()",
                    value -> {
                        // evaluateJavascript delivers the result JSON-encoded, so a returned
                        // string arrives wrapped in quotes, and stripping them lets "exit" match.
                        // Any other value, such as "ok", does nothing, and the press is still
                        // consumed.
                        String s = value == null ? "" : value.replaceAll("\"", "").trim();
                        if ("exit".equals(s)) {
                            moveTaskToBack(true);
                        } else if ("toast".equals(s)) {
                            long now = System.currentTimeMillis();
                            // Shows the toast at most once per 1.5 s: a press 1000 ms after a
                            // toast shows nothing and leaves the timestamp unchanged.
                            if (now - lastRootBackToastMs > 1500) {
                                lastRootBackToastMs = now;
                                Toast.makeText(MainActivity.this, "한 번 더 누르면 종료됩니다", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                );
            }
        };
        getOnBackPressedDispatcher().addCallback(backCallback);
    }

    // ✅ SoftAP(192.168.4.x)를 실제 네트워크로 추적하는 함수
    private Network findSoftApNetwork() {
        if (connectivityManager == null) return null;
        try {
            Network noInternetWifi = null;
            Network wifiFallback = null; // 192.168.4.x 판정이 안 될 때의 Wi-Fi 폴백
            int wifiCount = 0;
            for (Network n : connectivityManager.getAllNetworks()) {
                NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(n);
                if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    continue;
                }
                wifiCount++;
                wifiFallback = n;

                LinkProperties lp = connectivityManager.getLinkProperties(n);
                if (lp != null) {
                    for (LinkAddress la : lp.getLinkAddresses()) {
                        String addr = la.getAddress().getHostAddress();
                        if (addr != null && addr.startsWith("192.168.4.")) {
                            return n;
                        }
                    }
                }
                // INTERNET 없는 Wi-Fi는 소프트AP일 확률 높음 (Wi-Fi 1개뿐일 때만 폴백로 사용)
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    noInternetWifi = n;
                }
            }
            // With exactly one Wi-Fi network, this check and the next return that same network.
            // With two or more and no 192.168.4.x match, null avoids binding the wrong one.
            if (noInternetWifi != null && wifiCount == 1) return noInternetWifi;
            // SoftAP 판정 실패: 단일 Wi-Fi 네트워크만 있을 때 그대로 사용
            if (wifiCount == 1 && wifiFallback != null) return wifiFallback;
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private void bindPreferredWifi() {
        if (connectivityManager == null) return;
        try {
            long now = System.currentTimeMillis();

            // ⭐ holdSoftApBind 중이면 소프트 AP에 바인딩
            if (holdSoftApBind && now >= suppressSoftApBindUntil) {
                Network ap = findSoftApNetwork();
                if (ap != null) {
                    // The binding is process-wide, so WebView and plugin sockets all use the AP
                    // network.
                    connectivityManager.bindProcessToNetwork(ap);
                    return;
                }
            }

            if (pauseWifiBind) return;

            // 평소: 인터넷 되는 Wi-Fi에 붙기
            Network[] all = connectivityManager.getAllNetworks();
            // The first match in getAllNetworks order wins. If nothing matches, the current
            // binding is left unchanged.
            for (Network n : all) {
                NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(n);
                if (caps == null) continue;

                boolean isWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                boolean hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

                if (isWifi && hasInternet) {
                    connectivityManager.bindProcessToNetwork(n);
                    return;
                }
            }
        } catch (Exception ignored) {}
    }

    private void startWifiPreferBinding() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;

        // Only Wi-Fi events trigger the callbacks, so changes to cellular networks cause no
        // rebinding.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        wifiBindCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) { bindPreferredWifi(); }

            @Override
            public void onLost(Network network) {
                // A binding to the lost network is cleared, so traffic falls back to the default network.
                if (network.equals(connectivityManager.getBoundNetworkForProcess())) {
                    connectivityManager.bindProcessToNetwork(null);
                }
                bindPreferredWifi();
            }
        };

        try {
            connectivityManager.registerNetworkCallback(request, wifiBindCallback);
            // Binds once right away as well. If registration throws, this initial bind is skipped
            // too.
            bindPreferredWifi();
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        if (connectivityManager != null && wifiBindCallback != null) {
            // Unregistering stops rebinding after the activity is gone, and clearing the binding
            // returns traffic to the default network.
            try { connectivityManager.unregisterNetworkCallback(wifiBindCallback); } catch (Exception ignored) {}
            try { connectivityManager.bindProcessToNetwork(null); } catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    private long lastRootBackToastMs = 0;

    @Override
    public void onResume() {
        super.onResume();
        if (backCallback != null) {
            // The dispatcher calls the most recently added enabled callback first, so re-adding
            // puts this handler back ahead of any callbacks added while paused.
            backCallback.remove();
            getOnBackPressedDispatcher().addCallback(backCallback);
        }
        // Changing a flag fires no network callback, so the binding is chosen again here to pick
        // up flag or network changes made while in the background.
        bindPreferredWifi();
    }
}
