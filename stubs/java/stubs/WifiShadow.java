package stubs;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/** Stand-in (the phone's Wi-Fi system): scan results and disconnect() come from {@link Phone}. */
@Implements(WifiManager.class)
public class WifiShadow extends ShadowWifiManager {
    @Implementation
    @Override
    protected List<ScanResult> getScanResults() {
        return Phone.get().scanResults();
    }

    @Implementation
    protected boolean disconnect() {
        return Phone.get().disconnect();
    }
}
