/*
 * Empty INetworkListener implementation, so subclasses override only the callback they need.
 */
package de.norvovik.net;

public abstract class NetworkAdapter implements INetworkListener {

    @Override
    public void onNetworkUp() {}

    @Override
    public void onNetworkDown() {}
}
