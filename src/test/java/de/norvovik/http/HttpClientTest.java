/*
 * Runs HttpClient.execute against a fresh HttpServer on a free loopback port for each test. One
 * handler serves every path. It counts requests in the shared counter, echoes the method and
 * request body, serves packed text for /gzip, and answers 404 for /missing. run() sends a request
 * with a Task that records the body or the failure. Each test checks the task's
 * HttpClientTaskState right after execute returns, so in these tests execute returns only after
 * the task has finished.
 */
package de.norvovik.http;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

@RunWith( RobolectricTestRunner.class )
public class HttpClientTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server thread increments this counter, so it is atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;

    /**
     * body stays null unless onProcess reads the whole stream, and failed turns true only through
     * onFailure.
     */
    static class Task extends HttpClientTask {
        String body;
        boolean failed;

        @Override
        public void onProcess( InputStream in ) throws java.io.IOException {
            body = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }

        @Override
        public void onFailure( String title, String message ) {
            failed = true;
        }
    }

    /** /echo answers method and body, /gzip a packed text (/gzip-cut without its end), /missing 404. */
    @Before
    public void start() throws Exception {
        server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        server.createContext( "/", ex -> {
            requests.incrementAndGet();
            final String path = ex.getRequestURI().getPath();
            // The echo reads the request body as UTF-8. A GET sends none, which gives "GET ".
            byte[] body = ( ex.getRequestMethod() + " " + new String( ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ) )
                    .getBytes( StandardCharsets.UTF_8 );
            if ( path.startsWith( "/gzip" ) ) {
                final ByteArrayOutputStream packed = new ByteArrayOutputStream();
                try ( OutputStream gz = new GZIPOutputStream( packed ) ) {
                    gz.write( "entpackt".getBytes( StandardCharsets.UTF_8 ) );
                }
                body = packed.toByteArray();
                if ( path.equals( "/gzip-cut" ) ) {
                    // Dropping the last 8 bytes removes the gzip trailer, which holds the CRC32
                    // and the size, so unpacking fails at the end.
                    body = Arrays.copyOf( body, body.length - 8 );
                }
                ex.getResponseHeaders().set( "Content-Encoding", "gzip" );
            }
            // The declared length is the final body length, so /gzip-cut is delivered complete at
            // its shortened size.
            ex.sendResponseHeaders( path.equals( "/missing" ) ? 404 : 200, body.length );
            ex.getResponseBody().write( body );
            ex.close();
        } );
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop( 0 );
    }

    private Task run( String path, Map<String, String> form ) {
        final Task task = new Task();
        HttpClient.execute( app, base + path, form, task, false );
        return task;
    }

    @Test
    public void bodiesReachOnProcess() {
        Task task = run( "/echo", null );
        assertEquals( HttpClientTaskState.Done, task.getState() );
        assertEquals( "GET ", task.body );
        // abort() on a finished task returns false and leaves the state Done.
        assertFalse( task.abort() );
        assertEquals( HttpClientTaskState.Done, task.getState() );
        // A form map makes the request a POST with a URL-encoded UTF-8 body: ü becomes %C3%BC, a
        // space becomes +, and & becomes %26.
        assertEquals( "POST name=J%C3%BCrgen+%26+Co", run( "/echo", Map.of( "name", "Jürgen & Co" ) ).body );
        // The client unpacks gzip content before onProcess sees it.
        assertEquals( "entpackt", run( "/gzip", null ).body );
    }

    @Test
    public void failuresReachOnFailure() {
        Task task = run( "/missing", null );
        assertEquals( HttpClientTaskState.FailureNonOkStatusCodeReceived, task.getState() );
        assertTrue( task.failed );
        assertNull( task.body );

        // With no active network the client fails before connecting, so the server counts no
        // request.
        shadowOf( (ConnectivityManager) app.getSystemService( Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( null );
        requests.set( 0 );
        task = run( "/echo", null );
        assertEquals( HttpClientTaskState.FailureNetworkDown, task.getState() );
        assertTrue( task.failed );
        assertEquals( 0, requests.get() );
    }

    @Test
    public void cutBodiesFailAndCancelledRetriesStayCancelled() throws Exception {
        final Task cut = run( "/gzip-cut", null );
        // Unpacking throws inside onProcess, so body is never set, and the task ends as
        // FailureUnknown.
        assertEquals( HttpClientTaskState.FailureUnknown, cut.getState() );
        assertTrue( cut.failed );
        assertNull( cut.body );

        int closedPort;
        // Binding and then closing a socket gives a port with no listener, so the connection is
        // refused.
        try ( ServerSocket closed = new ServerSocket( 0 ) ) {
            closedPort = closed.getLocalPort();
        }
        final Task cancelled = new Task() {
            @Override
            public boolean isAggressiveWanted() {
                // the user cancels while the retry after the refused connection is pending
                abort();
                return true;
            }
        };
        HttpClient.execute( app, "http://127.0.0.1:" + closedPort + "/", null, cancelled, false );
        // Aborting while the retry is pending ends the task as Cancelled, and onFailure is not
        // called.
        assertEquals( HttpClientTaskState.Cancelled, cancelled.getState() );
        assertFalse( cancelled.failed );
    }
}
