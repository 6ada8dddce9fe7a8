package stubs;

import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.NetworkRequest;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/** Stand-in (the phone's Wi-Fi system): hands network requests and callbacks to {@link Phone}. */
@Implements(ConnectivityManager.class)
public class ConnectivityShadow extends ShadowConnectivityManager {
    @Implementation
    @Override
    protected void registerNetworkCallback(NetworkRequest request, NetworkCallback cb) {
        super.registerNetworkCallback(request, cb);
        Phone.get().listen(request, cb);
    }

    /**
     * timeoutMs is ignored here, unlike Android, which calls onUnavailable when no network is
     * found in time.
     */
    @Implementation
    @Override
    protected void requestNetwork(NetworkRequest request, NetworkCallback cb, int timeoutMs) {
        Phone.get().request(request, cb);
    }

    @Implementation
    @Override
    protected void unregisterNetworkCallback(NetworkCallback cb) {
        super.unregisterNetworkCallback(cb);
        Phone.get().unregister(cb);
    }
}
