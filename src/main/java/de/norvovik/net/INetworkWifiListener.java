/*
 * Callbacks NetworkStatusTracker fires when WiFi comes up or goes down.
 */
package de.norvovik.net;

public interface INetworkWifiListener {
    void onNetworkWifiUp();
    void onNetworkWifiDown();
}
