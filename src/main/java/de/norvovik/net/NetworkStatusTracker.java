package de.norvovik.net;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.net.ConnectivityManagerCompat;

import de.norvovik.utils.Log;

import java.util.LinkedList;

/**
 * Quiet Android Network Status Tracking Class.
 */
public class NetworkStatusTracker extends BroadcastReceiver {
  /**
   * True while the receiver component is enabled. While it is false, the one-argument queries
   * always ask the system instead of using the cache.
   */
  private static boolean isTracking;

  /**
   * Cleared when tracking starts, so the first query afterwards asks the system and does not trust
   * older values.
   */
  private static boolean isNetworkTested;
  private static boolean isNetworkWifiTested;

  /**
   * Cached results, written both by the queries and by onReceive.
   */
  private static boolean hasNetwork;
  private static boolean hasNetworkWifi;

  /**
   * The lists keep duplicates. A listener added twice is called twice, and one remove drops only
   * one entry.
   */
  private static LinkedList<INetworkListener> listenersNetwork = new LinkedList<INetworkListener>();
  private static LinkedList<INetworkWifiListener> listenersNetworkWifi = new LinkedList<INetworkWifiListener>();

  /**
   * Determine if Android has reported not network connection.
   * @param context the application context.
   * @return true if Android reported a not network connection.
   */
  public synchronized static boolean isNetworkDown(final Context context) {return (!NetworkStatusTracker.isNetworkUp(context));}

  /**
   * Determine if Android has reported not network connection.
   * @param context the application context.
   * @param force if true control the state by asking from the system.
   * @return true if Android reported a not network connection.
   */
  public synchronized static boolean isNetworkDown(final Context context, final boolean force) {return (!NetworkStatusTracker.isNetworkUp(context, force));}

  /**
   * Determine if Android has reported an active network connection.
   * @param context the application context.
   * @return true if Android reported an active network connection.
   */
  public synchronized static boolean isNetworkUp(final Context context) {return NetworkStatusTracker.isNetworkUp(context, !NetworkStatusTracker.isTracking);}
  /**
   * Determine if Android has reported an active network connection.
   * @param context the application context.
   * @param force if true control the state by asking from the system.
   * @return true if Android reported an active network connection.
   */
  public synchronized static boolean isNetworkUp(final Context context, boolean force) {
    // Cleared first, so a missing ConnectivityManager or no active network leaves the result
    // false.
    if (!NetworkStatusTracker.isNetworkTested || force) {
      NetworkStatusTracker.hasNetwork = false;

      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivityManager != null) {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
          int type = networkInfo.getType();
          // Only these transport types count as a network; any other connected type leaves
          // hasNetwork false. The Bluetooth and Ethernet constants need API 13, hence the version
          // check.
          if (type == ConnectivityManager.TYPE_WIFI ||
              type == ConnectivityManager.TYPE_MOBILE ||
              type == ConnectivityManager.TYPE_WIMAX)
            NetworkStatusTracker.hasNetwork = true;
          else if (Build.VERSION.SDK_INT >= 13 &&
              (type == ConnectivityManager.TYPE_BLUETOOTH ||
                  type == ConnectivityManager.TYPE_ETHERNET))
            NetworkStatusTracker.hasNetwork = true;
        }
      }

      NetworkStatusTracker.isNetworkTested = true;
    }

    return NetworkStatusTracker.hasNetwork;
  }

  /**
   * Determine if Android has reported an active WiFi connection.
   * @param context the application context.
   * @return true if Android reported an active WiFi connection.
   */
  public synchronized static  boolean isNetworkWifiUp(final Context context) {return NetworkStatusTracker.isNetworkWifiUp(context, !NetworkStatusTracker.isTracking);}
  /**
   * Determine if Android has reported an active WiFi connection.
   * @param context the application context.
   * @param force if true control the state by asking from the system.
   * @return true if Android reported an active WiFi connection.
   */
  public synchronized static boolean isNetworkWifiUp(final Context context, boolean force) {
    // Only the active network is checked, so WiFi that is connected but not active reports false.
    if (!NetworkStatusTracker.isNetworkWifiTested || force) {
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivityManager != null) {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        NetworkStatusTracker.hasNetworkWifi = (networkInfo != null) && networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
      }
      else
        NetworkStatusTracker.hasNetworkWifi = false;

      NetworkStatusTracker.isNetworkWifiTested = true;
    }

    return NetworkStatusTracker.hasNetworkWifi;
  }

  /**
   * Determine if Android has reported an active connection except of the WiFi connection.
   * @param context the application context.
   * @return true if Android reported an active connection except of the WiFi connection.
   */
  public synchronized static boolean isNetworkUpWithoutWifi(final Context context) {return NetworkStatusTracker.isNetworkUpWithoutWifi(context, !NetworkStatusTracker.isTracking);}
  /**
   * Determine if Android has reported an active connection except of the WiFi connection.
   * @param context the application context.
   * @param force if true control the state by asking from the system.
   * @return true if Android reported an active connection except of the WiFi connection.
   */
  public synchronized static boolean isNetworkUpWithoutWifi(final Context context, final boolean force) {
    // Both calls get the same force flag, so a forced call refreshes both caches.
    return ((NetworkStatusTracker.isNetworkUp(context, force)) && (!NetworkStatusTracker.isNetworkWifiUp(context, force)));
  }

  /**
   * Adding the first listener of either kind enables the receiver. startTracking returns early if
   * tracking is already on.
   */
  public synchronized static void addListener(final Context context, final INetworkListener listener) {
    if (NetworkStatusTracker.listenersNetwork.isEmpty())
      NetworkStatusTracker.startTracking(context);

    NetworkStatusTracker.listenersNetwork.add(listener);
  }
  /**
   * Tracking stops only when both lists are empty, even if the removed listener was never added.
   */
  public synchronized static void removeListener(final Context context, final INetworkListener listener) {
    NetworkStatusTracker.listenersNetwork.remove(listener);

    if (NetworkStatusTracker.listenersNetwork.isEmpty() && NetworkStatusTracker.listenersNetworkWifi.isEmpty())
      NetworkStatusTracker.stopTracking(context);
  }
  /**
   * Listeners are copied to an array so that a callback may add or remove listeners without
   * breaking the loop. Callbacks run while the class lock is held.
   */
  private synchronized static void fireNetworkUp() {
    if (NetworkStatusTracker.listenersNetwork.isEmpty())
      return;

    INetworkListener[] listeners = NetworkStatusTracker.listenersNetwork.toArray(new INetworkListener[NetworkStatusTracker.listenersNetwork.size()]);
    Log.d(NetworkStatusTracker.class.getSimpleName(), ".fireNetworkUp() [" + listeners.length + " listeners]");
    for (INetworkListener listener : listeners)
      listener.onNetworkUp();
  }
  private synchronized static void fireNetworkDown() {
    if (NetworkStatusTracker.listenersNetwork.isEmpty())
      return;

    INetworkListener[] listeners = NetworkStatusTracker.listenersNetwork.toArray(new INetworkListener[NetworkStatusTracker.listenersNetwork.size()]);
    Log.d(NetworkStatusTracker.class.getSimpleName(), ".fireNetworkDown() [" + listeners.length + " listeners]");
    for (INetworkListener listener : listeners)
      listener.onNetworkDown();
  }

  public synchronized static void addListener(final Context context, final INetworkWifiListener listener) {
    if (NetworkStatusTracker.listenersNetworkWifi.isEmpty())
      NetworkStatusTracker.startTracking(context);

    NetworkStatusTracker.listenersNetworkWifi.add(listener);
  }
  public synchronized static void removeListener(final Context context, final INetworkWifiListener listener) {
    NetworkStatusTracker.listenersNetworkWifi.remove(listener);

    if (NetworkStatusTracker.listenersNetworkWifi.isEmpty() && NetworkStatusTracker.listenersNetwork.isEmpty())
      NetworkStatusTracker.stopTracking(context);
  }
  private synchronized static void fireNetworkWifiUp() {
    if (NetworkStatusTracker.listenersNetworkWifi.isEmpty())
      return;

    INetworkWifiListener[] listeners = NetworkStatusTracker.listenersNetworkWifi.toArray(new INetworkWifiListener[NetworkStatusTracker.listenersNetworkWifi.size()]);
    Log.d(NetworkStatusTracker.class.getSimpleName(), ".fireNetworkWifiUp() [" + listeners.length + " listeners]");
    for (INetworkWifiListener listener : listeners)
      listener.onNetworkWifiUp();
  }
  private synchronized static void fireNetworkWifiDown() {
    if (NetworkStatusTracker.listenersNetworkWifi.isEmpty())
      return;

    INetworkWifiListener[] listeners = NetworkStatusTracker.listenersNetworkWifi.toArray(new INetworkWifiListener[NetworkStatusTracker.listenersNetworkWifi.size()]);
    Log.d(NetworkStatusTracker.class.getSimpleName(), ".fireNetworkWifiDown() [" + listeners.length + " listeners]");
    for (INetworkWifiListener listener : listeners)
      listener.onNetworkWifiDown();
  }

  /**
   * Turns one broadcast into at most one network event and one WiFi event. Each fires only when
   * the cached state changes.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    // Uses the same monitor as the static synchronized methods, so the cache and the lists cannot
    // change halfway through.
    synchronized (NetworkStatusTracker.class) {
      // find connected network
      boolean fireNetworkDown = false;
      boolean fireNetworkWifiDown = false;

      boolean fireNetworkUp = false;
      boolean fireNetworkWifiUp = false;

      NetworkInfo networkInfo = null;
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // The compat helper picks the NetworkInfo the broadcast refers to. If it gives null, the
      // extra of the two known actions is tried.
      if (connectivityManager != null)
        networkInfo = ConnectivityManagerCompat.getNetworkInfoFromBroadcast(connectivityManager, intent);

      if (networkInfo == null) {
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
          networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

        } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
          networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

        }
      }

      if (networkInfo != null) {
        // analyze the new connected network

        if (networkInfo.isConnected()) {
          // Up fires only when the cache said no network. Any connected type sets hasNetwork here,
          // unlike the type filter in isNetworkUp.
          if ((!NetworkStatusTracker.hasNetwork) && (!fireNetworkDown))
            fireNetworkUp = true;
          if ((!NetworkStatusTracker.hasNetworkWifi) && (!fireNetworkWifiDown) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI))
            fireNetworkWifiUp = true;

          NetworkStatusTracker.hasNetwork = true;
          // The WiFi flag can only be turned on here; a connected non-WiFi broadcast leaves it
          // unchanged.
          NetworkStatusTracker.hasNetworkWifi = NetworkStatusTracker.hasNetworkWifi || fireNetworkWifiUp;

        } else {
          // The WiFi cache is cleared on any disconnect, but WiFi Down fires only if the broadcast
          // is about WiFi.
          if (NetworkStatusTracker.hasNetworkWifi) {
            fireNetworkWifiDown = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
            NetworkStatusTracker.hasNetworkWifi = false;
          }
          // Another network may still be active, so the system is asked again. Down fires only if
          // nothing is up, and the forced query also refreshes hasNetwork.
          if (NetworkStatusTracker.hasNetwork || fireNetworkWifiDown) {
            if (!NetworkStatusTracker.isNetworkUp(context, true))
              fireNetworkDown = true;
          }
        }
      } else {
        // save the previous and get the new network info
        boolean hadNetwork = NetworkStatusTracker.hasNetwork;
        // Kept before the forced queries below overwrite the cache, so a change can be detected.
        boolean hadNetworkWifi = NetworkStatusTracker.hasNetworkWifi;

        if (NetworkStatusTracker.isNetworkUp(context, true)) {
          if (!hadNetwork)
            fireNetworkUp = true;

        } else if (hadNetwork)
          fireNetworkDown = true;

        // If the whole network is down, WiFi counts as down too and is not queried.
        if (!fireNetworkDown) {
          if (NetworkStatusTracker.isNetworkWifiUp(context, true)) {
            if (!hadNetworkWifi)
              fireNetworkWifiUp = true;

          } else if (hadNetworkWifi)
            fireNetworkWifiDown = true;

        } else if (hadNetworkWifi) {
          fireNetworkWifiDown = true;

        }
      }

      // For each kind, Up and Down exclude each other. Network events fire before WiFi events.
      if (fireNetworkUp) {
        NetworkStatusTracker.fireNetworkUp();

      } else if (fireNetworkDown) {
        NetworkStatusTracker.fireNetworkDown();
      }

      if (fireNetworkWifiUp) {
        NetworkStatusTracker.fireNetworkWifiUp();

      } else if (fireNetworkWifiDown) {
        NetworkStatusTracker.fireNetworkWifiDown();

      }
    }
  }

  /**
   * Enable the receiver.
   * @param context the application context.
   */
  private synchronized static void startTracking(final Context context) {
    // Enables the receiver declared for this class. DONT_KILL_APP keeps the running process alive.
    // Clearing the tested flags makes the next queries ask the system.
    if (!NetworkStatusTracker.isTracking) {
      ComponentName compName = new ComponentName(context, NetworkStatusTracker.class);

      PackageManager pm = context.getPackageManager();
      pm.setComponentEnabledSetting(compName,
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
          PackageManager.DONT_KILL_APP);

      NetworkStatusTracker.isNetworkTested = false;
      NetworkStatusTracker.isNetworkWifiTested = false;

      NetworkStatusTracker.isTracking = true;
    }
  }

  /**
   * Disable the receiver.
   * @param context the application context.
   */
  private synchronized static void stopTracking(final Context context) {
    // Cached values stay, but isTracking becomes false, so the one-argument queries ask the system
    // again.
    if (NetworkStatusTracker.isTracking) {
      ComponentName compName = new ComponentName(context, NetworkStatusTracker.class);

      PackageManager pm = context.getPackageManager();
      pm.setComponentEnabledSetting(compName,
          PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
          PackageManager.DONT_KILL_APP);

      NetworkStatusTracker.isTracking = false;
    }
  }
}
