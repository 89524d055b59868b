/*
 * Checks when NetworkDownActivity opens and when it closes. network() sets the connectivity the
 * app sees, and popup() builds a fully set-up instance. reset() runs
 * NetworkStatusTrackerTest.clear() around every test, so what it resets starts fresh each time.
 */
package de.norvovik.application;

import static android.net.ConnectivityManager.*;
import static de.norvovik.net.NetworkStatusTrackerTest.info;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import de.norvovik.TestSupport;
import de.norvovik.net.NetworkStatusTrackerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class NetworkDownActivityTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before @After
    public void reset() {
        NetworkStatusTrackerTest.clear();
    }

    private void network( boolean up ) {
        // A null active network reads as no connection. "Up" means a connected mobile network
        // built by NetworkStatusTrackerTest.info.
        shadowOf( (ConnectivityManager) app.getSystemService( Context.CONNECTIVITY_SERVICE ) )
                .setActiveNetworkInfo( up ? info( TYPE_MOBILE, true ) : null );
    }

    private NetworkDownActivity popup() {
        return Robolectric.buildActivity( NetworkDownActivity.class ).setup().get();
    }

    @Test
    public void requestWithoutNetworkOpensPopupFromActivityOnly() throws Exception {
        network( false );
        NetworkDownActivity.startActivity( app );
        // Called with the application context, the popup is not started at all.
        assertNull( shadowOf( app ).getNextStartedActivity() );

        final SplashActivity splash = Robolectric.buildActivity( SplashActivity.class,
                new Intent( Intent.ACTION_VIEW, Uri.parse( "pelnora://localhost:1/nd0001" ) ) ).setup().get();
        // With the network down, loading the link must start the popup from the splash within 3 s
        // of real and looper time.
        TestSupport.waitFor( () -> shadowOf( splash ).peekNextStartedActivity() != null, 3000 );
        assertEquals( NetworkDownActivity.class.getName(),
                shadowOf( splash ).getNextStartedActivity().getComponent().getClassName() );

        // a context that is no activity, such as a service's, starts it in a new task
        NetworkDownActivity.startActivity( new ContextWrapper( app ) );
        final Intent fromService = shadowOf( app ).getNextStartedActivity();
        assertEquals( NetworkDownActivity.class.getName(), fromService.getComponent().getClassName() );
        // An activity start from a context that is not an Activity needs this flag.
        assertTrue( ( fromService.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK ) != 0 );
    }

    @Test
    public void popupClosesOnceNetworkIsBackOrOnClose() {
        network( false );
        final NetworkDownActivity waiting = popup();
        // Retrying while still offline leaves the popup open.
        waiting.onRetry( null );
        assertFalse( waiting.isFinishing() );
        // A connectivity broadcast that reports a connected network closes the waiting popup
        // without any further call.
        NetworkStatusTrackerTest.receive( app, CONNECTIVITY_ACTION, info( TYPE_MOBILE, true ), info( TYPE_MOBILE, true ) );
        assertTrue( waiting.isFinishing() );

        final NetworkDownActivity retried = popup();
        // After that broadcast, retry finishes the new popup at once.
        retried.onRetry( null );
        assertTrue( retried.isFinishing() );

        final NetworkDownActivity closed = popup();
        // Close finishes the popup whatever the network state.
        closed.onClose( null );
        assertTrue( closed.isFinishing() );
    }
}
