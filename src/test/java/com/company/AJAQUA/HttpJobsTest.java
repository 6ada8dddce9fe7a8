/*
 * Tests httpGet, httpPost, prepareHomeLan and prepareSoftApHttp: the plugin's HTTP calls to a
 * device and the network binding around them. Most scenarios put the phone on a device's SoftAP
 * with HOME also known. The device logs each request with the network it came over, so the tests
 * check which network carried it, along with the MainActivity flags afterwards.
 */
package com.company.AJAQUA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class HttpJobsTest extends HostTest {
    /**
     * Picks the SoftAP name by string equality with RODI, so any other device text counts as the
     * ATO. The device object is closed here, so callers pass an open fragment.
     */
    private static String onSoftAp(String device) {
        return "{\"phone\":{\"softAp\":\"" + (device.equals(RODI) ? "AJ-AQUA-RODI" : "AJ-AQUA-3F2A")
            + "\",\"networks\":[" + HOME + "]},\"devices\":[" + device + "}]}";
    }

    @Test
    public void httpGetReachesTheSoftApOverTheSoftApNetwork() throws Exception {
        start(onSoftAp(ATO));
        // timeoutMs is optional; the home-LAN test leaves it out.
        JSONObject r = call("httpGet", "{\"url\":\"http://192.168.4.1/api/status\",\"timeoutMs\":3000}");
        assertEquals(200, r.getInt("status"));
        assertTrue(r.getString("data").contains("\"state\":\"대기중\""));
        // The list's text shows exactly one request, and it came over the SoftAP.
        assertEquals("[GET /api/status via AJ-AQUA-3F2A]", host.phone.device("AJ-AQUA-3F2A").requests.toString());
    }

    @Test
    public void httpGetReachesTheHomeLanOverHomeWifi() throws Exception {
        start("{\"phone\":{\"networks\":[" + HOME + "]},\"devices\":[" + ATO + ",\"home\":\"MyHome\",\"softAp\":false}]}");
        JSONObject r = call("httpGet", "{\"url\":\"http://192.168.0.50/json\"}");
        assertTrue(r.getString("data").contains("\"fw\":\"V3.1\""));
        assertEquals("[GET /json via MyHome]", host.phone.device("AJ-AQUA-3F2A").requests.toString());
    }

    @Test
    public void httpGetRejectsMissingUrlsPublicUrlsAndHttpErrors() throws Exception {
        start(onSoftAp(ATO));
        // An empty URL and a URL with no host both give "url required". A host on none of the
        // scenario's networks gives "http fail". An unknown path gives "HTTP 404" from the
        // device's 404 reply.
        assertEquals("url required", call("httpGet", "{}").getString("error"));
        assertEquals("url required", call("httpGet", "{\"url\":\"http://\"}").getString("error"));
        assertEquals("http fail", call("httpGet", "{\"url\":\"http://93.184.216.34/api/status\"}").getString("error"));
        assertEquals("HTTP 404", call("httpGet", "{\"url\":\"http://192.168.4.1/nope\"}").getString("error"));
    }

    @Test
    public void httpPostChangesTheDeviceAndHoldsTheSoftAp() throws Exception {
        start(onSoftAp(ATO));
        // The body is JSON text inside JSON options, hence the double escaping.
        JSONObject r = call("httpPost",
            "{\"url\":\"http://192.168.4.1/wifi/config\",\"body\":\"{\\\"ssid\\\":\\\"MyHome\\\",\\\"pass\\\":\\\"homepass1\\\"}\"}");
        assertEquals(200, r.getInt("status"));
        assertEquals("MyHome", host.phone.device("AJ-AQUA-3F2A").home);
        assertTrue(MainActivity.holdSoftApBind);
        assertTrue(MainActivity.pauseWifiBind);
        assertEquals("AJ-AQUA-3F2A 192.168.4.2", host.phone.bound());
        String status = call("httpGet", "{\"url\":\"http://192.168.4.1/wifi/status\"}").getString("data");
        assertTrue(status, status.contains("\"ip\":\"192.168.0.50\""));
    }

    @Test
    public void prepareHomeLanReleasesTheSoftApAndBindsHomeWifi() throws Exception {
        // Setting the hold before start makes the process bind the SoftAP at start, which the next
        // assertion confirms.
        MainActivity.holdSoftApBind = true;
        start("{\"phone\":{\"concurrent\":true,\"softAp\":\"AJ-AQUA-3F2A\",\"networks\":[" + HOME + "]},\"devices\":[" + ATO + "}]}");
        assertEquals("AJ-AQUA-3F2A 192.168.4.2", host.phone.bound());
        assertTrue(call("prepareHomeLan", null).getBoolean("ok"));
        assertFalse(MainActivity.holdSoftApBind);
        assertFalse(MainActivity.pauseWifiBind);
        assertEquals("MyHome 192.168.0.23", host.phone.bound());
    }

    @Test
    public void prepareSoftApHttpFindsTheRodiReachable() throws Exception {
        // On the RO/DI SoftAP, the call reports the gateway and the phone's address. It also
        // includes the RO/DI's status JSON with its tds readings.
        start(onSoftAp(RODI));
        JSONObject r = call("prepareSoftApHttp", null);
        assertTrue(r.getBoolean("ok"));
        assertTrue(r.getBoolean("bound"));
        assertTrue(r.getBoolean("reachable"));
        assertEquals("AJ-AQUA-RODI", r.getString("ssid"));
        assertEquals("192.168.4.1", r.getString("dhcpGw"));
        assertEquals("192.168.4.2", r.getString("phoneIp"));
        assertTrue(r.getString("statusJson").contains("\"tds\""));
        assertEquals("AJ-AQUA-RODI 192.168.4.2", host.phone.bound());
    }

    @Test
    public void prepareSoftApHttpFindsAnAtoLinkedButNotReachable() throws Exception {
        // On the ATO SoftAP, the result is linked but not reachable, and then no statusJson is
        // given.
        start(onSoftAp(ATO));
        JSONObject r = call("prepareSoftApHttp", null);
        assertTrue(r.getBoolean("linked"));
        assertFalse(r.getBoolean("reachable"));
        assertFalse(r.has("statusJson"));
    }
}
