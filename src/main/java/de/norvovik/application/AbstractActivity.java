package de.norvovik.application;

import android.app.Activity;
import android.content.IntentFilter;
import android.widget.Toast;

import de.norvovik.model.HdmiListener;

/**
 * Base of the app's screens: closes itself with a message on request, and while resumed an
 * HdmiListener closes it when HDMI is plugged in.
 */
public abstract class AbstractActivity extends Activity {

    private HdmiListener mHdmiListener;

    @Override
    protected void onResume() {
        super.onResume();
        mHdmiListener = new HdmiListener( this );
        registerReceiver( mHdmiListener, new IntentFilter( HdmiListener.HDMI_INTENT ) );
    }

    @Override
    protected void onPause() {
        if ( mHdmiListener != null ) {
            unregisterReceiver( mHdmiListener );
            mHdmiListener = null;
        }
        super.onPause();
    }

    /**
     * Shows a non-null message as a Toast, then finishes the activity.
     */
    public void onFinishActivity( String message, boolean isError ) {
        if ( message != null ) {
            Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
        }
        finish();
    }
}
