/*
 * Relays network changes to one listener. Gaining a network, a change in a network's capabilities
 * and losing a network each call listener.invoke() with no arguments, so the listener learns
 * nothing about which network changed.
 */
package app.webview;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final ResultProvider listener;

    public NetworkChangeCallback(ResultProvider listener) {
        this.listener = listener;
    }

    @Override
    public final void onAvailable(Network network) {
        this.listener.invoke();
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        this.listener.invoke();
    }

    @Override
    public final void onLost(Network network) {
        this.listener.invoke();
    }
}
