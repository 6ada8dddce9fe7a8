package stubs;

import android.net.Network;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stand-in (the phone's Wi-Fi system): names resolve through the JVM (Robolectric's Network calls a
 * libcore-only method), and a socket bound to a network takes the phone's address on it; once the
 * network is gone the socket is closed, so it cannot connect. A datagram socket keeps the default
 * route.
 */
@Implements(Network.class)
public class NetworkShadow extends ShadowNetwork {
    @RealObject private Network network;

    @Implementation
    protected InetAddress[] getAllByName(String host) throws IOException {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected InetAddress getByName(String host) throws IOException {
        return InetAddress.getByName(host);
    }

    @Implementation
    @Override
    protected void bindSocket(Socket socket) {
        super.bindSocket(socket);
        try {
            socket.bind(new InetSocketAddress(Phone.get().localAddress(network), 0));
        } catch (IOException gone) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closed either way
            }
        }
    }

    @Implementation
    @Override
    protected void bindSocket(DatagramSocket socket) {
        super.bindSocket(socket);
    }
}
