package de.norvovik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: the backend stand-in on a free loopback port, and waiting while the main
 * looper runs in step with real time (the backend calls and the player run on real threads).
 */
public final class TestSupport {

    private static int sPort;

    private TestSupport() {
    }

    /** Starts the backend stand-in on the sample catalogue once and returns its port. */
    public static synchronized int backendPort() throws Exception {
        if ( sPort == 0 ) {
            // the stand-in is a single-file program in the default package
            final HttpServer server = (HttpServer) Class.forName( "BackendServer" )
                    .getMethod( "start", File.class, int.class ).invoke( null, new File( "stubs/catalogue" ), 0 );
            sPort = server.getAddress().getPort();
        }
        return sPort;
    }

    /** Runs the main looper in step with real time until the condition holds; fails after millis. */
    public static void waitFor( BooleanSupplier condition, long millis ) throws InterruptedException {
        for ( long t = 0; ! condition.getAsBoolean(); t += 50 ) {
            if ( t >= millis ) {
                throw new AssertionError( "condition not met within " + millis + " ms" );
            }
            pass( 50 );
        }
    }

    /** Lets millis of real and looper time pass. */
    public static void pass( long millis ) throws InterruptedException {
        Thread.sleep( millis );
        shadowOf( Looper.getMainLooper() ).idleFor( millis, TimeUnit.MILLISECONDS );
    }
}
