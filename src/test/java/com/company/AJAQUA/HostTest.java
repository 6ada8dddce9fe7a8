package com.company.AJAQUA;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.Host;

/** Starts the app as Android does, on a scenario, and reaches the plugin through the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static final String HOME = "{\"ssid\":\"MyHome\",\"ip\":\"192.168.0.23\",\"pass\":\"homepass1\"}";
    static final String ATO = "{\"product\":\"ato\",\"ssid\":\"AJ-AQUA-3F2A\",\"homeIp\":\"192.168.0.50\"";
    static final String RODI = "{\"product\":\"rodi\",\"ssid\":\"AJ-AQUA-RODI\",\"homeIp\":\"192.168.0.51\"";
    Host host;

    /** A new process: Robolectric keeps the app's static fields from test to test. */
    @Before
    public void newProcess() {
        MainActivity.pauseWifiBind = false;
        MainActivity.holdSoftApBind = false;
        MainActivity.suppressSoftApBindUntil = 0;
    }

    @After
    public void stop() {
        if (host != null) {
            host.close();
        }
    }

    Host start(String scenario) throws Exception {
        host = Host.start(new JSONObject(scenario));
        return host;
    }

    /** Capacitor's answer to the call: its data on success, else {"error": message}. */
    JSONObject call(String method, String options) throws Exception {
        JSONObject a = host.call(method, options == null ? null : new JSONObject(options));
        return a.getBoolean("success") ? a.getJSONObject("data")
            : new JSONObject().put("error", a.getJSONObject("error").getString("message"));
    }
}
