/*
 * Empty INetworkWifiListener implementation, so subclasses override only the callback they need.
 */
package de.norvovik.net;

public abstract class NetworkWifiAdapter implements INetworkWifiListener {

  @Override
  public void onNetworkWifiUp() {}

  @Override
  public void onNetworkWifiDown() {}
}
