/*
 * Tests plugin calls that read or change phone state: the Wi-Fi permission request, opening the
 * system Wi-Fi settings, and the two Wi-Fi scan lists. Each call runs against keys under the
 * scenario's phone object.
 */
package com.company.AJAQUA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

public class PhoneJobsTest extends HostTest {
    /**
     * Puts both devices on the air besides the given access points; with an empty list the scan
     * still shows both SoftAPs at the device default of -45.
     */
    private static String scan(String aps) {
        return "{\"phone\":{\"networks\":[" + HOME + "],\"scan\":[" + aps + "]},\"devices\":[" + ATO + "}," + RODI + "}]}";
    }

    @Test
    public void ensureWifiPermsWhenGranted() throws Exception {
        start("{}");
        JSONObject r = call("ensureWifiPerms", null);
        assertTrue(r.getBoolean("ok"));
        assertTrue(r.getBoolean("granted"));
    }

    @Test
    public void ensureWifiPermsAnswersFromThePermissionCallback() throws Exception {
        // The permission answer comes through the request callback: a grant gives granted, and a
        // deny gives the error.
        start("{\"phone\":{\"permission\":\"grant\"}}");
        assertTrue(call("ensureWifiPerms", null).getBoolean("granted"));
        host.close();
        start("{\"phone\":{\"permission\":\"deny\"}}");
        assertEquals("위치·근처 기기 권한을 허용해야 기기 와이파이에 연결할 수 있습니다.",
            call("ensureWifiPerms", null).getString("error"));
    }

    @Test
    public void openWifiSettingsStartsTheSystemWifiSettings() throws Exception {
        start("{}");
        assertTrue(call("openWifiSettings", null).getBoolean("ok"));
        // Robolectric's activity shadow records the next started intent, whose action must be the
        // system Wi-Fi settings.
        Intent started = Shadows.shadowOf(host.controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.getAction());
    }

    @Test
    public void listAjaquaSoftApNamesAtoAndRodi() throws Exception {
        start(scan(""));
        JSONObject r = call("listAjaquaSoftAp", null);
        assertEquals("[{\"ssid\":\"AJ-AQUA-3F2A\",\"kind\":\"ato\",\"rssi\":-45},"
            + "{\"ssid\":\"AJ-AQUA-RODI\",\"kind\":\"rodi\",\"rssi\":-45}]", r.getJSONArray("aps").toString());
        assertTrue(r.getBoolean("hasAto"));
        assertTrue(r.getBoolean("hasRodi"));
    }

    @Test
    public void listAjaquaSoftApLeavesOutLookAlikes() throws Exception {
        // Names that differ from the two SoftAP forms in suffix length or characters, and none may
        // be listed.
        start("{\"phone\":{\"scan\":[{\"ssid\":\"AJ-AQUA-12345\"},{\"ssid\":\"AJ-AQUA-XYZW\"},{\"ssid\":\"AJ-AQUA-\"},"
            + "{\"ssid\":\"AJ-AQUA-RODI2\"},{\"ssid\":\"AJ-AQUA-3f2\"}]}}");
        JSONObject r = call("listAjaquaSoftAp", null);
        assertEquals(0, r.getJSONArray("aps").length());
        assertFalse(r.getBoolean("hasAto"));
        assertFalse(r.getBoolean("hasRodi"));
    }

    @Test
    public void listHomeWifiApsKeepsTheStrongest24GhzApOfEachName() throws Exception {
        // The two MyHome entries keep the stronger one, -50 at 2462 MHz, so channel 11, and the
        // 5180 MHz entry is dropped. Cafe's capabilities show no security, so it is not secure.
        // Frequency 0 stays 2.4G with channel 0, and 2484 gives channel 14. Neither device SoftAP
        // appears in the list.
        start(scan("{\"ssid\":\"MyHome\",\"level\":-70,\"frequency\":2412},"
            + "{\"ssid\":\"MyHome\",\"level\":-50,\"frequency\":2462},"
            + "{\"ssid\":\"MyHome_5G\",\"level\":-30,\"frequency\":5180},"
            + "{\"ssid\":\"Cafe\",\"level\":-60,\"frequency\":2437,\"capabilities\":\"[ESS]\"},"
            + "{\"ssid\":\"Odd\",\"level\":-80,\"frequency\":0},"
            + "{\"ssid\":\"Tokyo\",\"level\":-85,\"frequency\":2484}"));
        JSONObject r = call("listHomeWifiAps", null);
        assertEquals("phone", r.getString("source"));
        assertEquals(new JSONArray("["
            + "{\"ssid\":\"MyHome\",\"rssi\":-50,\"band\":\"2.4G\",\"channel\":11,\"secure\":true},"
            + "{\"ssid\":\"Cafe\",\"rssi\":-60,\"band\":\"2.4G\",\"channel\":6,\"secure\":false},"
            + "{\"ssid\":\"Odd\",\"rssi\":-80,\"band\":\"2.4G\",\"channel\":0,\"secure\":true},"
            + "{\"ssid\":\"Tokyo\",\"rssi\":-85,\"band\":\"2.4G\",\"channel\":14,\"secure\":true}]").toString(),
            r.getJSONArray("aps").toString());
    }
}
