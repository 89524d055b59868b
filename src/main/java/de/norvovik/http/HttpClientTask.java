/*
 * Base for a request's consumer: HttpClient writes the package-private fields and drives mState,
 * while subclasses override the callbacks and isAggressiveWanted.
 */
package de.norvovik.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpRequestBase;

public abstract class HttpClientTask {

    String mTitle;
    String mMessage;
    String mUrl;
    HttpRequestBase mRequest;
    HttpClientTaskState mState = HttpClientTaskState.None;

    protected final String getUrl() {
        return mUrl;
    }

    /**
     * True lets HttpClient retry socket timeouts and socket errors; an override returning false
     * fails on the first one.
     */
    public boolean isAggressiveWanted() {
        return true;
    }

    public final HttpClientTaskState getState() {
        return mState;
    }


    /**
     * Non-failure states are ignored, so onProcess can mark a failure but cannot force Done.
     */
    protected void setErrorState( HttpClientTaskState i_State ) {
        if ( i_State.isFailure() ) {
            mState = i_State;
        }
    }


    public void onProcess( InputStream i_InputStream ) throws IOException {

    }


    public void onFinish() {

    }


    public void onFailure( String i_Title, String i_Message ) {

    }


    /**
     * Cancelled counts as finished, so a second call returns false.
     */
    public boolean abort() {
        if ( !mState.isFinished() ) {
            mState = HttpClientTaskState.Cancelled;
            final HttpRequestBase httpRequest = mRequest;
            if ( httpRequest != null ) {
                httpRequest.abort();
            }
            return true;
        } else {
            return false;
        }
    }

    public void resetState() {
        mState = HttpClientTaskState.None;
    }


}
