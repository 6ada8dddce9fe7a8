/*
 * Tests MainActivity's network binding across its lifecycle and its back-button handling.
 * host.phone.bound() shows the binding as "ssid ip", or "none" when nothing is bound. The static
 * flags pauseWifiBind, holdSoftApBind and suppressSoftApBindUntil are set before start, or between
 * pause and resume, to steer that binding.
 */
package com.company.AJAQUA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends HostTest {
    /**
     * A Wi-Fi network without internet, listed ahead of HOME, so choosing HOME does not come from
     * list order.
     */
    private static final String OTHER = "{\"ssid\":\"Printer\",\"ip\":\"10.0.0.5\",\"internet\":false}";

    @Test
    public void bindsHomeWifiAtStartAndClearsTheBindingOnDestroy() throws Exception {
        start("{\"phone\":{\"networks\":[" + OTHER + "," + HOME + "]}}");
        assertEquals("MyHome 192.168.0.23", host.phone.bound());
        // Destroy must clear the binding and leave no network callback registered.
        host.controller.pause().stop().destroy();
        assertEquals("none", host.phone.bound());
        assertEquals(0, host.phone.listenerCount());
    }

    @Test
    public void pauseWifiBindStopsTheInternetBinding() throws Exception {
        // With the pause flag set before start, nothing is bound even though home Wi-Fi is up.
        MainActivity.pauseWifiBind = true;
        start("{\"phone\":{\"networks\":[" + HOME + "]}}");
        assertEquals("none", host.phone.bound());
    }

    @Test
    public void holdsTheSoftApOnResumeOnceSuppressionHasPassed() throws Exception {
        // The phone is on the ATO SoftAP, but with no hold nothing is bound. With the hold set, a
        // suppression deadline 60 s ahead blocks the bind on resume, and clearing the deadline
        // lets the next resume bind the SoftAP.
        start("{\"phone\":{\"softAp\":\"AJ-AQUA-3F2A\",\"networks\":[" + HOME + "]},\"devices\":[" + ATO + "}]}");
        assertEquals("none", host.phone.bound());
        MainActivity.holdSoftApBind = true;
        MainActivity.suppressSoftApBindUntil = System.currentTimeMillis() + 60_000;
        host.controller.pause().resume();
        assertEquals("none", host.phone.bound());
        MainActivity.suppressSoftApBindUntil = 0;
        host.controller.pause().resume();
        assertEquals("AJ-AQUA-3F2A 192.168.4.2", host.phone.bound());
    }

    @Test
    public void picksNoSoftApAmongTwoWifiNetworksWithoutItsAddress() throws Exception {
        // The hold is set, but neither network carries the SoftAP address. MyHome is picked over
        // Printer, and Printer alone is still bound even without internet.
        MainActivity.holdSoftApBind = true;
        start("{\"phone\":{\"networks\":[" + OTHER + "," + HOME + "]}}");
        assertEquals("MyHome 192.168.0.23", host.phone.bound());
        host.close();
        start("{\"phone\":{\"networks\":[" + OTHER + "]}}");
        assertEquals("Printer 10.0.0.5", host.phone.bound());
    }

    @Test
    public void rebindsHomeWifiWhenItComesBack() throws Exception {
        start("{\"phone\":{\"networks\":[" + HOME + "]},\"devices\":[" + ATO + "}]}");
        // After the SoftAP join takes the binding, resetSoftApSlot and half a second let home
        // Wi-Fi be bound again.
        call("connectAtoSoftAp", null);
        assertEquals("AJ-AQUA-3F2A 192.168.4.2", host.phone.bound());
        call("resetSoftApSlot", null);
        host.pump(500);
        assertEquals("MyHome 192.168.0.23", host.phone.bound());
    }

    @Test
    public void clearsTheBindingWhenTheBoundWifiIsLost() throws Exception {
        start("{\"phone\":{\"networks\":[" + HOME + "]}}");
        // Losing the bound network must clear the binding rather than leave it on a gone network.
        host.phone.lose("MyHome");
        host.pump(500);
        assertEquals("none", host.phone.bound());
    }

    @Test
    public void backExitMovesTheTaskToTheBackground() throws Exception {
        start("{}");
        // back(answer) presses Back with the given answer and reports whether the task moved back
        // and what toast was shown.
        JSONObject r = host.back("exit");
        assertTrue(r.getBoolean("movedToBack"));
        assertTrue(r.isNull("toast"));
    }

    @Test
    public void backToastShowsOncePerOneAndAHalfSeconds() throws Exception {
        start("{}");
        // A second press within 1.5 s shows no toast, and after 1600 ms the toast shows again.
        assertEquals("한 번 더 누르면 종료됩니다", host.back("toast").getString("toast"));
        assertTrue(host.back("toast").isNull("toast"));
        host.pump(1600);
        assertEquals("한 번 더 누르면 종료됩니다", host.back("toast").getString("toast"));
    }

    @Test
    public void backWithAnyOtherAnswerDoesNothing() throws Exception {
        start("{}");
        // Both an unknown answer and null leave the task in place with no toast.
        for (String answer : new String[] {"ok", null}) {
            JSONObject r = host.back(answer);
            assertFalse(r.getBoolean("movedToBack"));
            assertTrue(r.isNull("toast"));
        }
    }
}
