/*
 * Tests findAtoOnLan, which looks for an ATO on the home LAN and answers with its base URL or an
 * error that says what to fix. The scenarios cover four ways of finding the device: the address
 * the SoftAP reports, address hints, UDP discovery and a home-subnet scan. Every search is also
 * timed, so a slow path fails the test even when its answer is right.
 */
package com.company.AJAQUA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

public class FindAtoOnLanTest extends HostTest {
    private static final String FOUND = "http://192.168.0.50";
    /**
     * An ATO already on MyHome with UDP discovery off, so discovery cannot find it. The object is
     * left open for more keys and closed by start.
     */
    private static final String JOINED = ATO + ",\"home\":\"MyHome\",\"udp\":false";

    /**
     * Wraps the phone keys in braces and closes the single device object, so callers pass bare key
     * lists.
     */
    private void start(String phone, String device) throws Exception {
        start("{\"phone\":{" + phone + "},\"devices\":[" + device + "}]}");
    }

    /**
     * Hints go in as JSON array text, and null sends empty options. The call must return within
     * withinMs of wall-clock time, or the test fails with the time it took.
     */
    private JSONObject find(String hints, long withinMs) throws Exception {
        long t = System.currentTimeMillis();
        JSONObject r = call("findAtoOnLan", hints == null ? "{}" : "{\"hints\":" + hints + "}");
        assertTrue("took " + (System.currentTimeMillis() - t) + " ms", System.currentTimeMillis() - t < withinMs);
        return r;
    }

    private List<String> deviceLog() {
        return host.phone.device("AJ-AQUA-3F2A").requests;
    }

    @Test
    public void findsTheAddressTheSoftApReports() throws Exception {
        // The phone is on the SoftAP and home Wi-Fi at once. The device log shows /wifi/status
        // read over the SoftAP, then /ping checked over MyHome.
        start("\"concurrent\":true,\"softAp\":\"AJ-AQUA-3F2A\",\"networks\":[" + HOME + "]", JOINED);
        JSONObject r = find(null, 2000);
        assertEquals(FOUND, r.getString("base"));
        assertTrue(r.getString("data").contains("\"state\":\"대기중\""));
        assertEquals("GET /wifi/status via AJ-AQUA-3F2A", deviceLog().get(0));
        assertEquals("GET /ping via MyHome", deviceLog().get(1));
    }

    @Test
    public void findsAHomeAddressAmongTheHints() throws Exception {
        start("\"networks\":[" + HOME + "]", JOINED + ",\"softAp\":false");
        JSONObject r = find("[\"null\",\"undefined\",\"192.168.4.1\",\"192.168.0.50/\"]", 2000);
        assertEquals(FOUND, r.getString("base"));
    }

    @Test
    public void findsTheDeviceByUdpDiscovery() throws Exception {
        // UDP is on and there are no hints, so the first thing the device sees is the discovery
        // packet.
        start("\"networks\":[" + HOME + "]", ATO + ",\"home\":\"MyHome\",\"softAp\":false");
        assertEquals(FOUND, find("[]", 2000).getString("base"));
        assertEquals("UDP AJAQUA_DISCOVER", deviceLog().get(0));
    }

    @Test
    public void findsTheDeviceByScanningTheHomeSubnet() throws Exception {
        // No SoftAP, no UDP and no hints leave only the subnet scan, which is given up to 16 s.
        start("\"networks\":[" + HOME + "]", JOINED + ",\"softAp\":false");
        assertEquals(FOUND, find(null, 16_000).getString("base"));
    }

    @Test
    public void asksForTheHomeNetworkWhenThePhoneHasNone() throws Exception {
        // Without home Wi-Fi the user is asked to pick it. In the second scenario the phone is on
        // the SoftAP only, and the error carries the IP the device joined with.
        start("\"networks\":[]", ATO);
        assertEquals("폰 WiFi에서 집 와이파이(2.4G)를 선택하세요", find(null, 5000).getString("error"));
        host.close();
        start("\"softAp\":\"AJ-AQUA-3F2A\",\"networks\":[" + HOME + "]", JOINED);
        assertEquals("기기는 붙는 중 · IP 192.168.0.50 · 폰을 집 와이파이로 바꾸세요", find(null, 5000).getString("error"));
    }

    @Test
    public void tellsWhenTheDeviceIsNotOnTheHomeLan() throws Exception {
        // The device never joined home, so the error names the phone's prefix 192.168.0. In the
        // second scenario the phone is on both networks while the device is still unjoined.
        start("\"networks\":[" + HOME + "]", ATO + ",\"softAp\":false");
        assertEquals("같은 망에서 기기 없음 · 폰=192.168.0 · 공유기 무선격리 OFF", find(null, 20_000).getString("error"));
        host.close();
        start("\"concurrent\":true,\"softAp\":\"AJ-AQUA-3F2A\",\"networks\":[" + HOME + "]", ATO);
        assertEquals("기기가 설정망으로 돌아옴 · 집 와이파이 이름·비밀번호·2.4G 확인", find(null, 20_000).getString("error"));
    }
}
