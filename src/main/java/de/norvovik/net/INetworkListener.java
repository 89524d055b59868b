/*
 * Callbacks NetworkStatusTracker fires when any network connection appears or disappears.
 */
package de.norvovik.net;

public interface INetworkListener {
    void onNetworkUp();
    void onNetworkDown();
}
