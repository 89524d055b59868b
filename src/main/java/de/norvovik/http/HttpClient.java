/*
 * Runs HTTP GET or form-encoded POST requests, either on a cached thread pool or on the calling
 * thread. It reads gzip or plain bodies fully into memory and hands them to an HttpClientTask
 * through onProcess, onFinish and onFailure. Requests that bring no client of their own borrow one
 * shared DefaultHttpClient guarded by a ReentrantLock, which stays held from acquire until release
 * for the whole request, so such requests run one at a time. All clients built here share one
 * cookie store. InternalHttpClientTask moves each task through HttpClientTaskState values that
 * abort and the failure handling also read.
 */
package de.norvovik.http;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.norvovik.application.NetworkDownActivity;
import de.norvovik.io.GrowingByteArrayOutputStream;
import de.norvovik.io.StreamUtil;
import de.norvovik.net.NetworkAdapter;
import de.norvovik.net.NetworkStatusTracker;
import de.norvovik.utils.DebugFlags;
import de.norvovik.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;

public class HttpClient {

    /**
     * The display values are filled once by getDisplayValues; a density of 0 means they have not
     * been read yet.
     */
    private static int aDisplayDensity;
    private static int aDisplayWidth;
    private static int aDisplayHeight;
    private static String aDisplayLayoutSize;
    private static String aDisplayHostMatch;
    /**
     * aServerTime is a server wall-clock time parsed from a Date header, and aServerTimeRealClock
     * is the elapsedRealtime reading at the middle of that request. The getters below extrapolate
     * from this pair.
     */
    private static long aServerTime;
    private static long aServerTimeRealClock;
    /**
     * One cookie store is handed to every client made by newInstance, so cookies set by any
     * response go out with later requests from any of those clients.
     */
    private static final CookieStore mCookieStore = new BasicCookieStore();


    /**
     * Runnable that performs one request for one HttpClientTask; through NetworkAdapter it also
     * gets onNetworkDown, which marks the task as failed by network loss.
     */
    private static class InternalHttpClientTask extends NetworkAdapter implements Runnable {

        private final Context mContext;
        private final String mUrl;
        private final Map<String, String> mData;
        private final HttpClientTask mTask;
        /**
         * Caller-supplied client; when null, the shared instance is acquired before the request
         * and released after it.
         */
        private final DefaultHttpClient mClient;
        private final boolean mUpdateTimeDiff;


        @TargetApi( Build.VERSION_CODES.JELLY_BEAN_MR1 )
        public InternalHttpClientTask( Context context, String url, Map<String, String> data,
                HttpClientTask task, DefaultHttpClient client ) {
            // The display values are static and filled once, so the class monitor keeps tasks
            // built on different threads from filling them at the same time.
            synchronized ( HttpClient.class ) {
                getDisplayValues( context );
            }
            mUpdateTimeDiff = false;

            mContext = context;
            mUrl = url;
            mData = data;
            mTask = task;
            mClient = client;

            // Pending marks the task as queued; run proceeds only if the state has not become
            // Cancelled by then, for example through abort.
            mTask.mState = HttpClientTaskState.Pending;
        }


        @Override
        public void run() {
            if ( !mTask.mState.isCancelled() ) {
                mTask.mState = HttpClientTaskState.Loading;

                final DefaultHttpClient httpClient;

                try {
                    if ( mClient == null ) {
                        // acquire returns with the lock held, and the finally below releases it
                        // only in this same null-client case, so each acquire is paired with one
                        // release.
                        httpClient = HttpClient.acquire( mContext );
                    } else {
                        httpClient = mClient;
                    }

                    GrowingByteArrayOutputStream baos = null;
                    try {
                        // Retry on socket errors as long as the task wants aggressive retries
                        boolean repeat = true;
                        int executeRepeats = 0;
                        int readRepeats = 0;
                        // Each pass builds a fresh request. The loop ends after a successful read,
                        // a thrown error, or a cancellation seen at the top of a pass.
                        while ( repeat && !mTask.mState.isCancelled() ) {
                            repeat = false;

                            final HttpRequestBase httpRequest;
                            // A non-null data map makes the request a POST whose body is the map
                            // as UTF-8 form fields; a null map makes it a GET.
                            if ( mData != null ) {
                                httpRequest = new HttpPost( mUrl );
                                httpRequest.addHeader( "Accept-Encoding", "gzip" );

                                final List<BasicNameValuePair> entries = new LinkedList<BasicNameValuePair>();
                                for ( final Entry<String, String> e : mData.entrySet() ) {
                                    entries.add( new BasicNameValuePair( e.getKey(), e.getValue() ) );
                                }

                                if ( DebugFlags.HTTPCLIENT_URL ) {
                                    if ( DebugFlags.HTTPCLIENT_COOKIES ) {
                                        Log.d( this, ".run() [url=" + mUrl + "]\n[cookie="
                                                + ( httpClient.getCookieStore().getCookies().isEmpty() ? "" : httpClient
                                                .getCookieStore().getCookies().get( 0 ).toString() ) + "]"
                                                + ( DebugFlags.HTTPCLIENT_POST_DATA ? "\n" + entries : "" ) );
                                    } else {
                                        Log.d( this,
                                                ".run() [url=" + mUrl + "]" + ( DebugFlags.HTTPCLIENT_POST_DATA ? "\n" + entries : "" ) );
                                    }
                                }

                                ( ( HttpPost )httpRequest ).setEntity( new UrlEncodedFormEntity( entries, "UTF-8" ) );
                            } else {
                                if ( DebugFlags.HTTPCLIENT_URL ) {
                                    if ( DebugFlags.HTTPCLIENT_COOKIES ) {
                                        Log.d( this, ".run() [url=" + mUrl + "]\n[cookie="
                                                + ( httpClient.getCookieStore().getCookies().isEmpty() ? "" : httpClient
                                                .getCookieStore().getCookies().get( 0 ).toString() ) + "]" );
                                    } else {
                                        Log.d( this, ".run() [url=" + mUrl + "]" );
                                    }
                                }

                                httpRequest = new HttpGet( mUrl );
                                httpRequest.addHeader( "Accept-Encoding", "gzip" );
                            }
                            // Publishing the live request lets abort on the task cancel it from
                            // another thread.
                            mTask.mUrl = mUrl;
                            mTask.mRequest = httpRequest;

                            HttpResponse httpResponse;
                            long localTimeAfter;

                            final long localTimeBefore = SystemClock.elapsedRealtime();
                            try {
                                httpResponse = httpClient.execute( httpRequest );
                                localTimeAfter = SystemClock.elapsedRealtime();
                            } catch ( final IOException e ) {
                                // Socket timeouts and socket errors are retried only when the task
                                // wants aggressive retries. Because of the pre-increment and the
                                // bound of 3, a request gets at most three execute attempts:
                                // failures one and two retry, and the third is thrown.
                                if ( ( e instanceof SocketTimeoutException || e instanceof SocketException ) && mTask.isAggressiveWanted() && ++executeRepeats < 3 ) {
                                    repeat = true;
                                    continue;
                                }
                                throw e;
                            }

                            // local clock at the middle of the request round trip
                            final long localTimeMiddle = localTimeAfter - ( localTimeAfter - localTimeBefore ) / 2;

                            // An abort from another thread ends the run here without calling
                            // onFailure or onFinish, leaving the state as abort set it.
                            if ( httpRequest.isAborted() ) {
                                return;
                            }

                            // Calculate Server Time Diff
                            if ( mUpdateTimeDiff ) {
                                Header headerDate = httpResponse.getFirstHeader( "Date" );
                                if ( headerDate != null ) {
                                    String stringDate = headerDate.getValue();
                                    if ( stringDate != null ) {
                                        try {
                                            long serverTime = DateUtils.parseDate( stringDate ).getTime();
                                            synchronized ( HttpClient.class ) {
                                                aServerTime = serverTime;
                                                aServerTimeRealClock = localTimeMiddle;
                                            }
                                        } catch ( final Throwable t ) {
                                            // We may get errors here, when we do not get absolutely correct date strings.
                                            // This is not important
                                        }
                                    }
                                }
                            }

                            final HttpEntity httpResponseEntity = httpResponse.getEntity();

                            // Resets the execute counter once a response arrives, so a later read
                            // retry gets a fresh three execute attempts. readRepeats is not reset
                            // and caps read retries across the whole run.
                            executeRepeats = 0;

                            // Any status other than 200, including other 2xx codes, drains the
                            // body and reports a failure. The return still passes through the
                            // finally below that releases the shared client.
                            if ( httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK ) {
                                httpResponseEntity.consumeContent();
                                mTask.mState = HttpClientTaskState.FailureNonOkStatusCodeReceived;
                                mTask.onFailure( "\u00dcbertragungsfehler",
                                        "Es ist ein \u00dcbertragunsfehler aufgetreten. Bitte versuchen Sie es sp\u00e4ter erneut." );
                                return;
                            }

                            InputStream userStream = httpResponseEntity.getContent();

                            // The whole body is buffered in memory before onProcess sees it.
                            baos = new GrowingByteArrayOutputStream();
                            final Header[] headerEncoding = httpResponse.getHeaders( "Content-Encoding" );

                            // Only the first Content-Encoding header is checked, and only the
                            // exact value "gzip" turns on decompression; any other encoding is
                            // passed through as received.
                            if ( headerEncoding.length > 0 && "gzip".equals( headerEncoding[0].getValue() ) ) {
                                userStream = new GZIPInputStream( userStream );
                            }

                            try {
                                StreamUtil.pump( userStream, baos );
                            } catch ( final IOException e ) {
                                if ( httpRequest.isAborted() ) {
                                    return;
                                }
                                // A socket error while reading also repeats the whole request when
                                // aggressive retries are wanted. readRepeats 1 to 3 retry and the
                                // fourth failure is thrown, so the body can be fetched up to four
                                // times.
                                if ( ( e instanceof SocketTimeoutException || e instanceof SocketException ) && mTask.isAggressiveWanted() ) {
                                    if ( ++readRepeats > 3 ) {
                                        throw e;
                                    } else {
                                        repeat = true;
                                    }
                                } else {
                                    throw e;
                                }
                            } finally {
                                // On a retry the entity is not consumed; the stream is closed
                                // either way before the next pass.
                                if ( !repeat ) {
                                    httpResponseEntity.consumeContent();
                                }
                                userStream.close();
                            }
                        }
                    } finally {
                        // This finally runs on every exit from the loop, including returns and
                        // exceptions, so the shared client's lock is released and the task stops
                        // pointing at a finished request.
                        if ( mClient == null ) {
                            HttpClient.release();
                        }
                        mTask.mRequest = null;
                    }

                    // A cancellation that arrived during the loop skips processing and every
                    // callback.
                    if ( mTask.mState.isCancelled() ) {
                        return;
                    }
                    mTask.mState = HttpClientTaskState.Processing;
                    // onProcess may move the state, for example through setErrorState. onFinish is
                    // called in both branches, but Done is set only if the state is still
                    // Processing. Since onFinish runs before that assignment, it still sees
                    // Processing.
                    mTask.onProcess( baos.getInputStream() );
                    if ( mTask.mState == HttpClientTaskState.Processing ) {
                        mTask.onFinish();
                        mTask.mState = HttpClientTaskState.Done;
                    } else {
                        mTask.onFinish();
                    }

                } catch ( final Throwable t ) {
                    // A failure state already set, for example by setErrorState in onProcess, is
                    // kept and onFailure is not called again. Otherwise the state reached when the
                    // error was thrown picks the failure kind.
                    if ( !mTask.mState.isFailure() ) {
                        if ( mTask.mState == HttpClientTaskState.Loading ) {
                            // SocketTimeoutException is a subclass of InterruptedIOException, so
                            // timeouts go unlogged as well as interruptions.
                            if ( !( t instanceof InterruptedIOException ) ) {
                                Log.e( this, ".run() [url=" + mUrl + "] - caught exception", t );
                            }

                            // A failure during loading while the network is down opens
                            // NetworkDownActivity instead of calling onFailure.
                            if ( NetworkStatusTracker.isNetworkDown( mContext ) ) {
                                mTask.mState = HttpClientTaskState.FailureNetworkDown;
                                NetworkDownActivity.startActivity( mContext );
                            } else {
                                mTask.mState = HttpClientTaskState.FailureUnknown;
                                mTask.onFailure( "\u00dcbertragungsfehler",
                                        "Es ist ein \u00dcbertragunsfehler aufgetreten. Bitte versuchen Sie es sp\u00e4ter erneut." );
                            }
                        } else if ( mTask.mState == HttpClientTaskState.Processing ) {
                            mTask.mState = HttpClientTaskState.FailureProcessing;
                            mTask.onFailure( "\u00dcbertragungsfehler",
                                    "Es ist ein \u00dcbertragunsfehler aufgetreten. Bitte versuchen Sie es sp\u00e4ter erneut." );
                        } else {
                            mTask.mState = HttpClientTaskState.FailureUnknown;
                            mTask.onFailure( "\u00dcbertragungsfehler",
                                    "Es ist ein unbekannter Fehler aufgetreten. Bitte versuchen Sie es sp\u00e4ter erneut." );
                        }
                    }
                }
            }
        }


        @Override
        public void onNetworkDown() {
            // Unlike the failure paths in run, this marks the task failed without calling
            // onFailure.
            mTask.mState = HttpClientTaskState.FailureNetworkDown;
            NetworkDownActivity.startActivity( mContext );
        }
    }


    /**
     * The shared client is created lazily by getInstance and handed out only through acquire while
     * mLock is held.
     */
    private static DefaultHttpClient mInstance;
    private static ExecutorService mService;
    private static final ReentrantLock mLock = new ReentrantLock();
    static {
        // A cached pool creates threads as needed and reuses idle ones, so asynchronous requests
        // do not queue for a thread. Those using the shared client still wait on mLock.
        mService = Executors.newCachedThreadPool( new ThreadFactory() {

            @Override
            public Thread newThread( Runnable r ) {
                return new Thread( r, HttpClient.class.getSimpleName() + "-Pool-Worker" );
            }
        } );
    }


    private HttpClient() {
    }


    /**
     * Builds a standalone client with the shared cookie store, connection reuse, 15 s connect and
     * socket timeouts, and the WebView user agent. Passing such a client to execute lets a request
     * bypass the shared lock.
     */
    @TargetApi( Build.VERSION_CODES.JELLY_BEAN_MR1 )
    public static DefaultHttpClient newInstance( Context context ) {
        final DefaultHttpClient client = new DefaultHttpClient();

        client.setCookieStore( HttpClient.getCookieStore() );
        client.setReuseStrategy( new DefaultConnectionReuseStrategy() );

        HttpConnectionParams.setConnectionTimeout( client.getParams(), 15000 );
        HttpConnectionParams.setSoTimeout( client.getParams(), 15000 );

        String ua = null;
        // WebSettings.getDefaultUserAgent exists from API 17. On older devices, or if that call
        // throws, a temporary WebView supplies the string and is destroyed afterwards. If both
        // fail, ua stays null and is set as the parameter as is.
        if ( Build.VERSION.SDK_INT >= 17 ) {
            try {
                ua = WebSettings.getDefaultUserAgent( context );
            } catch ( final Throwable t ) {
                Log.e( HttpClient.class, t );
            }
        }
        if ( ua == null ) {
            final WebView wv = new WebView( context );
            try {
                ua = wv.getSettings().getUserAgentString();
            } catch ( final Throwable t ) {
                // no user agent then
            } finally {
                wv.destroy();
            }
        }
        client.getParams().setParameter( CoreProtocolPNames.USER_AGENT, ua );

        return client;
    }


    /**
     * Not synchronized itself; it is called only from acquire, which holds mLock, so one instance
     * is created.
     */
    private static DefaultHttpClient getInstance( Context context ) {
        if ( mInstance == null ) {
            mInstance = newInstance( context );
        }
        return mInstance;
    }


    /**
     * Locks mLock and returns with it still held when an instance is returned. The caller must
     * then call release once, on the same thread, because a ReentrantLock throws
     * IllegalMonitorStateException when unlocked by a thread that does not hold it. If getInstance
     * throws or yields null, the lock is dropped before leaving.
     */
    public static DefaultHttpClient acquire( Context context ) {
        mLock.lock();

        boolean keepLock = false;

        try {
            final DefaultHttpClient instance = getInstance( context );
            keepLock = instance != null;
            return instance;
        } finally {
            if ( !keepLock ) {
                mLock.unlock();
            }
        }
    }


    /**
     * Must pair with a successful acquire on the same thread.
     */
    public static void release() {
        mLock.unlock();
    }


    /**
     * Creates the shared client ahead of the first request, so the user-agent lookup, which may
     * build a WebView, runs on the caller's thread.
     */
    public static void prepare( Context context ) {
        if ( mInstance == null ) {
            if ( acquire( context ) != null ) {
                release();
            }
        }
    }


    public static CookieStore getCookieStore() {
        return mCookieStore;
    }


    /**
     * The shorter overloads default to no form data (a GET), the shared client, and, unless
     * asyncNetwork is given, asynchronous execution.
     */
    public static void execute( Context context, String url, HttpClientTask task ) {
        execute( context, url, null, task, null, true );
    }


    public static void execute( Context context, String url, Map<String, String> data, HttpClientTask task ) {
        execute( context, url, data, task, null, true );
    }


    public static void execute( Context context, String url, HttpClientTask task, boolean asyncNetwork ) {
        execute( context, url, null, task, null, asyncNetwork );
    }


    public static void execute( Context context, String url, Map<String, String> data, HttpClientTask task, boolean asyncNetwork ) {
        execute( context, url, data, task, null, asyncNetwork );
    }


    /**
     * When the network is reported down, nothing is sent: a non-null task is marked
     * FailureNetworkDown, gets onFailure with null title and message, and NetworkDownActivity
     * opens. Otherwise the request runs on the pool, or inline when asyncNetwork is false, in
     * which case every callback has run on the calling thread before this returns.
     */
    public static void execute( Context context, String url, Map<String, String> data, HttpClientTask task, DefaultHttpClient client, boolean asyncNetwork ) {
        if ( !NetworkStatusTracker.isNetworkUp( context ) ) {
            if ( task != null ) {
                task.mState = HttpClientTaskState.FailureNetworkDown;
                task.onFailure( null, null );
                NetworkDownActivity.startActivity( context );
            }
        } else {
            if ( asyncNetwork ) {
                mService.execute( new InternalHttpClientTask( context, url, data, task, client ) );
            } else {
                new InternalHttpClientTask( context, url, data, task, client ).run();
            }
        }
    }


    /**
     * Extrapolates the sampled server time by the time elapsed since the sample: with aServerTime
     * 9000 taken at elapsedRealtime 500, a call at elapsedRealtime 700 returns 9200. Returns 0
     * while no sample exists.
     */
    public static synchronized long getServerTime() {
        return ( aServerTime > 0 ) ? aServerTime + SystemClock.elapsedRealtime() - aServerTimeRealClock : 0L;
    }


    /**
     * Local wall clock minus the extrapolated server time: with the numbers above and a
     * currentTimeMillis of 10000, the result is 10000 - 9000 - 700 + 500 = 800.
     */
    public static synchronized long getServerTimeLocalDiff() {
        return ( aServerTime > 0 ) ? System.currentTimeMillis() - aServerTime - SystemClock.elapsedRealtime() + aServerTimeRealClock : 0L;
    }


    /**
     * Adds that offset to the local clock once more: with the same numbers, 10000 + 800 = 10800.
     */
    public static synchronized long getLocalTime() {
        if ( aServerTime > 0 ) {
            final long now = System.currentTimeMillis();
            return now + now - aServerTime - SystemClock.elapsedRealtime() + aServerTimeRealClock;
        } else {
            return 0;
        }
    }


    /**
     * Reads density, physical screen size and layout bucket into the static fields, once, while
     * the density is still 0.
     */
    @TargetApi( Build.VERSION_CODES.JELLY_BEAN_MR1 )
    private static void getDisplayValues( Context i_Context ) {
        if ( aDisplayDensity == 0 ) {
            final Resources resources = i_Context.getResources();

            final DisplayMetrics md = resources.getDisplayMetrics();
            aDisplayDensity = md.densityDpi;

            // Starts from the DisplayMetrics size, which is kept as is when no WindowManager or
            // Display is available.
            final Point disp = new Point( md.widthPixels, md.heightPixels );
            final WindowManager wm = ( WindowManager )i_Context.getSystemService( Context.WINDOW_SERVICE );
            if ( wm != null ) {
                final Display d = wm.getDefaultDisplay();
                if ( d != null ) {
                    // API 17 and later use getRealSize. API 13 to 16 look up getRawWidth and
                    // getRawHeight by reflection and fall back to getSize if a lookup or call
                    // throws. Older versions use getWidth and getHeight.
                    if ( Build.VERSION.SDK_INT >= 17 ) {
                        d.getRealSize( disp );
                    } else if ( Build.VERSION.SDK_INT >= 13 ) {
                        try {
                            final Method getRawWidth = Display.class.getMethod( "getRawWidth" );
                            final Method getRawHeight = Display.class.getMethod( "getRawHeight" );
                            disp.x = ( Integer )getRawWidth.invoke( d );
                            disp.y = ( Integer )getRawHeight.invoke( d );
                        } catch ( final Throwable t ) {
                            d.getSize( disp );
                        }
                    } else {
                        disp.x = d.getWidth();
                        disp.y = d.getHeight();
                    }
                }
            }

            // Width is stored as the longer side and height as the shorter, so the values do not
            // depend on orientation: 1080 by 1920 in portrait gives width 1920 and height 1080.
            aDisplayWidth = Math.max( disp.x, disp.y );
            aDisplayHeight = Math.min( disp.x, disp.y );

            // The masked size constants rise from small to xlarge, so the first matching
            // comparison picks the largest bucket; an undefined size leaves the field unchanged.
            final int layout = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            if ( layout >= Configuration.SCREENLAYOUT_SIZE_XLARGE ) {
                aDisplayLayoutSize = "xlarge";
            } else {
                if ( layout >= Configuration.SCREENLAYOUT_SIZE_LARGE ) {
                    aDisplayLayoutSize = "large";
                } else {
                    if ( layout >= Configuration.SCREENLAYOUT_SIZE_NORMAL ) {
                        aDisplayLayoutSize = "normal";
                    } else {
                        if ( layout >= Configuration.SCREENLAYOUT_SIZE_SMALL ) {
                            aDisplayLayoutSize = "small";
                        }
                    }
                }
            }
        }
    }


}
