/*
 * Reads a deep-link URI into static fields, points the media handler at the link's host, and then
 * either asks the media handler for a movie token or, with no video hash, only reveals an info
 * view. onNewIntent parses each intent and onResume makes the token request. The token callback
 * hands the returned URL to PlayerActivity after a short delay. Because the three fields are
 * static, they outlive this instance and are shared by every SplashActivity.
 */
package de.norvovik.application;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import de.pelnora.player.R;
import de.norvovik.model.MediaHandler;
import de.norvovik.utils.Log;
import de.norvovik.utils.SubTitleInfo;

import java.util.List;

public class SplashActivity extends AbstractActivity implements MediaHandler.RequestMovieTokenListener,
        MediaHandler.GetAppDataListener {

    private static String aVideoHash;
    private static String aVideoUrl;
    private static String aHost;


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.splash );

        // Sends the launch intent through the same parsing path used for later intents, so
        // onResume, which Android calls after onCreate, sees the parsed hash.
        onNewIntent( getIntent() );
    }


    @Override
    protected void onNewIntent( Intent intent ) {
        super.onNewIntent( intent );

        if ( intent != null ) {
            // The hash is cleared for every new intent so a link without a path segment does not
            // replay an earlier video. aHost is not cleared here, so an intent without data keeps
            // the host from an earlier one.
            aVideoHash = null;
            final Uri data = intent.getData();
            if ( data != null ) {
                final String scheme = data.getScheme();
                aHost = data.getAuthority();
                Log.d( this, "Scheme: " + scheme + " host " + aHost );

                final List<String> params = data.getPathSegments();
                if ( params != null ) {
                    final int size = params.size();
                    if ( size > 0 ) {
                        aVideoHash = params.get( 0 );
                        for ( int i = 0; i < size; i++ ) {
                            Log.d( this, "Param: " + ( i + 1 ) + " = " + params.get( i ) );
                        }
                    } else {
                        Log.d( this, "No params present" );
                    }
                } else {
                    Log.d( this, "No params present" );
                }
            } else {
                Log.d( this, "No data present" );
            }

            // Stores the intent so later getIntent calls return this one rather than the launch
            // intent.
            setIntent( intent );

            if ( aHost != null ) {
                Application.getMediaHandler( this ).buildBaseUrl( this, aHost );
            }
            Application.getMediaHandler( this ).getAppData( null );
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Android calls onResume after onNewIntent, so the hash set there decides here between a
        // token request and the info view.
        if ( aVideoHash != null && aVideoHash.length() > 0 ) {
            Application.getMediaHandler( this ).requestMovieToken( aVideoHash, this );
        } else {
            final View v = findViewById( R.id.info );
            v.postDelayed( new Runnable() {

                @Override
                public void run() {
                    v.setVisibility( View.VISIBLE );
                }
            } , 1500L );
        }
    }


    @Override
    public void onRequestMovieTokenSuccess( String message, boolean isEncrypted,
            SubTitleInfo[] subtitles, String contentId, String posterPath, String movieHash ) {
        // The success message carries the stream URL that is passed to the player.
        aVideoUrl = message;

        if ( aVideoUrl != null && aVideoUrl.length() > 0 ) {
            final Handler h = new Handler();
            final Intent intent = PlayerActivity.createStreamIntent( this, aVideoUrl, isEncrypted,
                    subtitles, contentId, posterPath, movieHash );
            // Restricting the intent to this app's package keeps it from resolving to another
            // app's activity.
            intent.setPackage( getPackageName() );
            // The player starts 2 s later, and the splash finishes right after starting it.
            h.postDelayed( new Runnable() {

                @Override
                public void run() {
                    startActivity( intent );
                    finish();
                }
            }, 2000L );
        } else {
            showErrorMessage( getString( R.string.textErrorInvalideVideoUrl ) );
        }
    }


    @Override
    public void onRequestMovieTokenFailure( String message ) {
        showErrorMessage( message );
    }


    private void showErrorMessage( String i_Message ) {
        onFinishActivity( i_Message, true );
    }


    @Override
    public void onGetAppDataSuccess( String appVersionData ) {
    }


    @Override
    public void onGetAppDataFailure( String message ) {
    }


    public void onImpressumClick( View v ) {
        try {
            // If no installed app can handle the view intent for the link, startActivity throws
            // ActivityNotFoundException and a toast is shown instead.
            final Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( getString( R.string.linkImpressum ) ) );
            startActivity( browserIntent );
        } catch ( final ActivityNotFoundException e ) {
            Toast.makeText( this, getString( R.string.textNoActivityFound ), Toast.LENGTH_LONG ).show();
        }
    }
}
