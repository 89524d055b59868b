/*
 * Drives NetworkStatusTracker under Robolectric by registering listeners through its static
 * methods, filling the shadow ConnectivityManager with NetworkInfo objects, and delivering
 * broadcasts through onReceive on a new receiver each time. Both listeners write into one list in
 * arrival order, so a test can assert the exact sequence of up and down events. The tracker keeps
 * its flags and listener lists in static fields that outlive a test, so reset clears them by
 * reflection before and after every test. The helpers clear, info and receive are public and
 * static, so other tests can reuse them.
 */
package de.norvovik.net;

import static android.net.ConnectivityManager.*;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith( RobolectricTestRunner.class )
public class NetworkStatusTrackerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared log of callback names in the order they fired: "up"/"down" for any network and
     * "wifiUp"/"wifiDown" for Wi-Fi.
     */
    private final List<String> events = new ArrayList<>();
    private final INetworkListener net = new INetworkListener() {
        public void onNetworkUp() { events.add( "up" ); }
        public void onNetworkDown() { events.add( "down" ); }
    };
    private final INetworkWifiListener wifi = new INetworkWifiListener() {
        public void onNetworkWifiUp() { events.add( "wifiUp" ); }
        public void onNetworkWifiDown() { events.add( "wifiDown" ); }
    };

    /** Puts the tracker's statics back to their start (they outlive a test). */
    @Before @After
    public void reset() {
        clear();
    }

    public static void clear() {
        // Each of these five static booleans is set to false; ReflectionHelpers throws if a field
        // of that name does not exist.
        for ( String f : new String[] { "isTracking", "isNetworkTested", "isNetworkWifiTested", "hasNetwork", "hasNetworkWifi" } ) {
            ReflectionHelpers.setStaticField( NetworkStatusTracker.class, f, false );
        }
        // The two listener lists are emptied in place, so the tracker keeps the same list objects.
        ReflectionHelpers.<List<?>>getStaticField( NetworkStatusTracker.class, "listenersNetwork" ).clear();
        ReflectionHelpers.<List<?>>getStaticField( NetworkStatusTracker.class, "listenersNetworkWifi" ).clear();
    }

    /**
     * Builds a NetworkInfo of the given type whose detailed state and state are both CONNECTED
     * when up and both DISCONNECTED otherwise, with subtype 0 and available set to true.
     */
    public static NetworkInfo info( int type, boolean up ) {
        return ShadowNetworkInfo.newInstance( up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, type, 0, true,
                up ? State.CONNECTED : State.DISCONNECTED );
    }

    /** Sets the system's active network (null = none) and delivers a broadcast about the network of info. */
    public static void receive( Context context, String action, NetworkInfo about, NetworkInfo active ) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        // Registers about under its own type, so that a lookup by that type finds the same info
        // the intent carries.
        shadowOf( cm ).setNetworkInfo( about.getType(), about );
        // Passing null here means the system has no active network at all.
        shadowOf( cm ).setActiveNetworkInfo( active );
        // A new receiver is made for every broadcast, so anything the tracker remembers between
        // broadcasts must live in its static fields.
        new NetworkStatusTracker().onReceive( context, new Intent( action ).putExtra( EXTRA_NETWORK_INFO, about ) );
    }

    @Test
    public void listenersSwitchTheReceiverComponent() {
        final ComponentName component = new ComponentName( app, NetworkStatusTracker.class );
        // The receiver component is expected to be enabled while any listener of either kind is
        // registered.
        NetworkStatusTracker.addListener( app, net );
        assertEquals( COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting( component ) );
        NetworkStatusTracker.addListener( app, wifi );
        NetworkStatusTracker.removeListener( app, net );
        assertEquals( COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting( component ) );
        // Once the last listener is gone, the component is expected to be disabled.
        NetworkStatusTracker.removeListener( app, wifi );
        assertEquals( COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting( component ) );
    }

    @Test
    public void broadcastsFireOnlyChanges() {
        NetworkStatusTracker.addListener( app, net );
        NetworkStatusTracker.addListener( app, wifi );
        final NetworkInfo mobile = info( TYPE_MOBILE, true ), wifiUp = info( TYPE_WIFI, true );
        receive( app, CONNECTIVITY_ACTION, mobile, mobile );
        // A second identical broadcast must add no event, because only changes are reported.
        receive( app, CONNECTIVITY_ACTION, mobile, mobile );
        assertEquals( List.of( "up" ), events );
        receive( app, WifiManager.NETWORK_STATE_CHANGED_ACTION, wifiUp, wifiUp );
        // Wi-Fi drops while mobile stays active, so only "wifiDown" is expected and no general
        // "down".
        receive( app, CONNECTIVITY_ACTION, info( TYPE_WIFI, false ), mobile );
        assertEquals( List.of( "up", "wifiUp", "wifiDown" ), events );
        // With no active network "down" fires once, and the repeated broadcast below adds nothing.
        receive( app, CONNECTIVITY_ACTION, info( TYPE_MOBILE, false ), null );
        receive( app, CONNECTIVITY_ACTION, info( TYPE_MOBILE, false ), null );
        assertEquals( List.of( "up", "wifiUp", "wifiDown", "down" ), events );
    }

    @Test
    public void onlyKnownTransportsCountAsNetwork() {
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService( Context.CONNECTIVITY_SERVICE );
        // Ethernet counts as a network, while an active VPN and a disconnected mobile network do
        // not.
        shadowOf( cm ).setActiveNetworkInfo( info( TYPE_ETHERNET, true ) );
        assertTrue( NetworkStatusTracker.isNetworkUp( app, true ) );
        shadowOf( cm ).setActiveNetworkInfo( info( TYPE_VPN, true ) );
        assertFalse( NetworkStatusTracker.isNetworkUp( app, true ) );
        shadowOf( cm ).setActiveNetworkInfo( info( TYPE_MOBILE, false ) );
        assertFalse( NetworkStatusTracker.isNetworkUp( app, true ) );
    }
}
