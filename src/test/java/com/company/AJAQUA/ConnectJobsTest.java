/*
 * Tests the plugin calls that put the phone on a device's SoftAP (connectAtoSoftAp,
 * connectRodiSoftAp) and take it off again (releaseSoftAp). Each test starts a host on a scenario
 * built from HostTest's HOME, ATO and RODI fragments and calls the plugin through the bridge. It
 * then checks the returned data or error message, the phone's log of network requests and the
 * network the process is bound to. It also checks MainActivity's static flags holdSoftApBind,
 * pauseWifiBind and suppressSoftApBindUntil. A test that needs a second scenario closes the first
 * host before starting it, because the @After hook only closes the host held last.
 */
package com.company.AJAQUA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

public class ConnectJobsTest extends HostTest {
    /**
     * Error expected whenever no ATO SoftAP is on the air; both a device-less scenario and a
     * scenario whose ATO has "softAp":false end here.
     */
    private static final String NO_ATO =
        "급수기 SoftAP(AJ-AQUA-xxxx)가 없습니다. 전원을 10초 안에 3번 켜 SoftAP를 켠 뒤 「다시 시도」를 눌러 주세요.";

    /**
     * Always lists HOME as the phone's only known network. The phone text is spliced in after that
     * array, so it must be empty or begin with a comma. The devices text goes into the array raw,
     * so the caller closes each ATO or RODI fragment with "}". For example,
     * start(",\"location\":false", ATO + "}") gives
     * {"phone":{"networks":[HOME],"location":false},"devices":[ATO...}]}.
     */
    private void start(String phone, String devices) throws Exception {
        start("{\"phone\":{\"networks\":[" + HOME + "]" + phone + "},\"devices\":[" + devices + "]}");
    }

    @Test
    public void connectAtoSoftApJoinsASecuredSoftApWithItsPassphrase() throws Exception {
        start("", ATO + "}");
        JSONObject r = call("connectAtoSoftAp", null);
        assertTrue(r.getBoolean("ok"));
        assertEquals("AJ-AQUA-3F2A", r.getString("ssid"));
        // One log entry per network request: the SSID, then wpa2="pass" for a secured SoftAP or
        // "open" for an unsecured one.
        assertEquals(List.of("AJ-AQUA-3F2A wpa2=\"12345678\""), host.phone.requestLog);
        assertEquals("AJ-AQUA-3F2A 192.168.4.2", host.phone.bound());
        // After a join, the SoftAP bind is held and no suppression deadline is set.
        assertTrue(MainActivity.holdSoftApBind);
        assertEquals(0, MainActivity.suppressSoftApBindUntil);
        host.close();
        // The same join against an unsecured ATO must ask for an open network rather than a
        // passphrase.
        start("", ATO + ",\"secured\":false}");
        assertTrue(call("connectAtoSoftAp", null).getBoolean("ok"));
        assertEquals(List.of("AJ-AQUA-3F2A open"), host.phone.requestLog);
    }

    @Test
    public void connectRodiSoftApGoesOnAfterThePermissionIsGranted() throws Exception {
        // The phone grants the permission when it is asked, and the call must then go on and join
        // the SoftAP.
        start(",\"permission\":\"grant\"", RODI + "}");
        JSONObject r = call("connectRodiSoftAp", null);
        assertTrue(r.getBoolean("ok"));
        assertEquals("AJ-AQUA-RODI", r.getString("ssid"));
        assertEquals(List.of("AJ-AQUA-RODI wpa2=\"12345678\""), host.phone.requestLog);
        assertEquals("AJ-AQUA-RODI 192.168.4.2", host.phone.bound());
    }

    @Test
    public void connectAtoSoftApChecksLocationWifiAndPermission() throws Exception {
        // Location, Wi-Fi and permission are each turned off in turn, and each gives its own
        // message. The empty log at the end shows that a denied permission sends no network
        // request.
        start(",\"location\":false", ATO + "}");
        assertEquals("위치(GPS)를 켠 뒤 다시 시도해 주세요. SoftAP 연결에 위치가 필요합니다.",
            call("connectAtoSoftAp", null).getString("error"));
        host.close();
        start(",\"wifi\":false", ATO + "}");
        assertEquals("휴대폰 WiFi를 켠 뒤 「다시 시도」를 눌러 주세요.", call("connectAtoSoftAp", null).getString("error"));
        host.close();
        start(",\"permission\":\"deny\"", ATO + "}");
        assertEquals("위치·근처 기기 권한을 허용해 주세요. (설정 → 앱 → AJ AQUA → 권한)",
            call("connectAtoSoftAp", null).getString("error"));
        assertTrue(host.phone.requestLog.isEmpty());
    }

    @Test
    public void connectAtoSoftApTellsWhenNoAtoOrOnlyTheRodiIsOnTheAir() throws Exception {
        start("", ATO + ",\"softAp\":false}");
        assertEquals(NO_ATO, call("connectAtoSoftAp", null).getString("error"));
        host.close();
        // With only the RO/DI on the air, the message differs from NO_ATO and asks the user to
        // switch the RO/DI off.
        start("", RODI + "}");
        assertEquals("정수기 SoftAP만 보입니다. RO/DI를 끄고, 급수기 전원을 10초 안에 3번 켠 뒤 「다시 시도」를 눌러 주세요.",
            call("connectAtoSoftAp", null).getString("error"));
        assertTrue(host.phone.requestLog.isEmpty());
    }

    @Test
    public void connectAtoSoftApRefusesWhileThePhoneStaysOnTheRodi() throws Exception {
        // The phone's softAp key names the SoftAP it is already on. Being on the RO/DI blocks the
        // ATO join even though an ATO is on the air.
        start(",\"softAp\":\"AJ-AQUA-RODI\"", ATO + "}," + RODI + "}");
        assertEquals("지금 RO/DI SoftAP에 붙어 있습니다. RO/DI를 끄고 급수기만 켠 뒤 「다시 시도」를 눌러 주세요.",
            call("connectAtoSoftAp", null).getString("error"));
    }

    @Test
    public void connectRodiSoftApRefusesWhenOnlyAnAtoIsUp() throws Exception {
        start("", ATO + "}");
        assertEquals("급수기 SoftAP만 보입니다. ATO 전원을 끄고 RO/DI만 켠 뒤 「다시 시도」를 눌러 주세요.",
            call("connectRodiSoftAp", null).getString("error"));
    }

    @Test
    public void connectRodiSoftApPinsTheBssidOnTheLastTryAndGivesUp() throws Exception {
        // The RO/DI here expects otherpass1, but every request carries 12345678, so all three
        // tries fail. Only the third pins the RO/DI's default BSSID. After giving up, the hold
        // flag is cleared and the phone is bound back to home Wi-Fi.
        start("", RODI + ",\"pass\":\"otherpass1\"}");
        assertEquals("허용 창에서 「확인」을 눌러 주세요. 창이 없으면 「다시 시도」를 눌러 주세요.",
            call("connectRodiSoftAp", null).getString("error"));
        assertEquals(List.of("AJ-AQUA-RODI wpa2=\"12345678\"", "AJ-AQUA-RODI wpa2=\"12345678\"",
            "AJ-AQUA-RODI bssid=0a:00:00:00:00:02 wpa2=\"12345678\""), host.phone.requestLog);
        assertFalse(MainActivity.holdSoftApBind);
        assertEquals("MyHome 192.168.0.23", host.phone.bound());
    }

    @Test
    public void aNewCallCancelsTheRunningOneAndAThirdWaits() throws Exception {
        // No devices, so a call that is not cancelled or refused ends in NO_ATO. send returns a
        // callback id without waiting, so the calls overlap: the second cancels the first, and the
        // third, sent while the second runs, is refused.
        start("", "");
        String first = host.send("connectAtoSoftAp", null);
        host.pump(2000);
        String second = host.send("connectAtoSoftAp", null);
        host.pump(300);
        String third = host.send("connectAtoSoftAp", null);
        assertEquals("재시도로 이전 연결을 취소했습니다.", error(first));
        assertEquals("이미 기기 연결 중입니다. 잠시만 기다려 주세요.", error(third));
        assertEquals(NO_ATO, error(second));
    }

    /**
     * Waits up to 30 s for the callback and returns its error message; a successful call has no
     * error object, so getJSONObject throws.
     */
    private String error(String callbackId) throws Exception {
        return host.await(callbackId, 30_000).getJSONObject("error").getString("message");
    }

    @Test
    public void releaseSoftApLeavesTheSoftAp() throws Exception {
        start("", ATO + "}");
        call("connectAtoSoftAp", null);
        assertTrue(call("releaseSoftAp", null).getBoolean("ok"));
        assertFalse(MainActivity.holdSoftApBind);
        assertFalse(MainActivity.pauseWifiBind);
        // A suppression deadline more than 10 s ahead keeps a resume from binding the SoftAP again
        // (see MainActivityTest), and the phone's Wi-Fi IP is home's again.
        assertTrue(MainActivity.suppressSoftApBindUntil > System.currentTimeMillis() + 10_000);
        assertEquals("192.168.0.23", call("getPhoneWifiIp", null).getString("ip"));
    }
}
