package de.norvovik.ui.utils;

import android.app.Activity;
import android.view.View;

/**
 * Hides and shows the system bars through the anchor view's system UI visibility and tells a
 * listener, which shows or hides the app's own controls with them.
 */
public class SystemUiHider {
    /** Hide the status bar. */
    public static final int FLAG_FULLSCREEN = 2;
    /** Hide the navigation bar. */
    public static final int FLAG_HIDE_NAVIGATION = 4;

    public interface OnVisibilityChangeListener {
        void onVisibilityChange( boolean visible );
    }

    private final View aAnchorView;
    private final int aHideFlags;
    private OnVisibilityChangeListener aListener;
    private boolean aVisible = true;

    /**
     * The activity is not needed: the anchor's system UI visibility covers the window.
     */
    public static SystemUiHider getInstance( Activity activity, View anchorView, int flags ) {
        return new SystemUiHider( anchorView, flags );
    }

    private SystemUiHider( View anchorView, int flags ) {
        aAnchorView = anchorView;
        int hideFlags = 0;
        if ( ( flags & FLAG_FULLSCREEN ) != 0 ) {
            hideFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if ( ( flags & FLAG_HIDE_NAVIGATION ) != 0 ) {
            hideFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        aHideFlags = hideFlags;
    }

    /**
     * Follows the system: the bars count as hidden only while all hide flags are set, so when the
     * system brings one back (e.g. on a touch), the UI counts as shown.
     */
    public void setup() {
        aAnchorView.setOnSystemUiVisibilityChangeListener( new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange( int visibility ) {
                final boolean visible = ( visibility & aHideFlags ) != aHideFlags;
                if ( visible != aVisible ) {
                    setVisible( visible );
                }
            }
        } );
    }

    public void hide() {
        aAnchorView.setSystemUiVisibility( aHideFlags );
        setVisible( false );
    }

    public void show() {
        aAnchorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_VISIBLE );
        setVisible( true );
    }

    public void toggle() {
        if ( aVisible ) {
            hide();
        } else {
            show();
        }
    }

    public void setOnVisibilityChangeListener( OnVisibilityChangeListener listener ) {
        aListener = listener;
    }

    private void setVisible( boolean visible ) {
        aVisible = visible;
        if ( aListener != null ) {
            aListener.onVisibilityChange( visible );
        }
    }
}
