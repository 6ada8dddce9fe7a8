/*
 * Checks that the app starts with the plugin on the bridge: getPhoneWifiIp returns HOME's address
 * and its first three octets as the prefix.
 */
package com.company.AJAQUA;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends HostTest {
    @Test
    public void startsWithThePluginOnTheBridge() throws Exception {
        start("{\"phone\":{\"networks\":[" + HOME + "]}}");
        JSONObject ip = call("getPhoneWifiIp", null);
        assertEquals("192.168.0.23", ip.getString("ip"));
        assertEquals("192.168.0", ip.getString("prefix"));
    }
}
