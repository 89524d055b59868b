/*
 * Drives the app through one timed session under Robolectric. run() starts the first activity,
 * then advances the main looper in 100 ms steps of real time and acts on what the app asked for in
 * each step. The fields hold a back stack of activity controllers that run() and start() share.
 * start() pauses the current top, sets up the new activity and stops the one below unless the new
 * window floats. run() then pops finishing activities and brings the new top back. screen() and
 * describe() print a screen as text and save it as a PNG.
 */
package de.norvovik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The app's host: Robolectric stands in for the device. Not a test (surefire's default includes
 * skip it); run it with {@code mvn -q test -Dtest=Launcher -Dlink=<link>}. It opens the link the
 * way Android would, runs the main looper in step with real time, follows each activity that the
 * app starts, prints what each screen shows and saves a PNG of it under target/.
 * -Dseconds=N sets how long it runs (default 20), -Devery=N how often a shown screen is printed again.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
@Config( qualifiers = "w640dp-h360dp-land-mdpi" )
public class Launcher {

    /**
     * Holds controllers in start order, and the last entry is the visible top. Only start() adds
     * entries and only run() removes them.
     */
    private final List<ActivityController<? extends Activity>> aStack = new ArrayList<>();
    /**
     * Holds controllers that were stopped because a non-floating activity covered them. These need
     * restart() before resume() once they are on top again.
     */
    private final Set<ActivityController<? extends Activity>> aStopped = new HashSet<>();
    /**
     * Numbers the saved PNGs, so two shots of the same activity in one run get different file
     * names.
     */
    private int aShots;
    /**
     * Counts how many of the shown toasts were already printed.
     */
    private int aToasts;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        final String link = System.getProperty( "link" );
        final long seconds = Long.getLong( "seconds", 20 );
        // Converted to milliseconds, with a default of 4000.
        final long every = Long.getLong( "every", 4 ) * 1000;
        // Without a link the app starts as it would from the launcher. With a link it gets a
        // browsable VIEW intent.
        final Intent intent = link == null ? new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER )
                : new Intent( Intent.ACTION_VIEW, Uri.parse( link ) ).addCategory( Intent.CATEGORY_BROWSABLE );
        // Limits resolution to this app's own manifest.
        intent.setPackage( RuntimeEnvironment.getApplication().getPackageName() );
        say( "open " + intent );
        start( intent );

        // Makes the first print come 1.5 s in: with every = 4000, shownAt = -2500, and t - shownAt
        // reaches 4000 at t = 1500.
        long shownAt = 1500 - every;
        for ( long t = 0; t < seconds * 1000 && ! aStack.isEmpty(); t += 100 ) {
            // Sleeping lets the app's real threads work, then the looper clock catches up by the
            // same 100 ms.
            Thread.sleep( 100 );
            shadowOf( Looper.getMainLooper() ).idleFor( 100, TimeUnit.MILLISECONDS );
            final Intent next = shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivity();
            if ( next != null ) {
                start( next );
                // A new activity restarts the print timer, so its first screen is printed 1.5 s
                // after it starts.
                shownAt = t + 1500 - every;
            }
            printToasts();
            boolean topGone = false;
            // Walks from the top down, so removing by index never shifts entries that are still to
            // be visited.
            for ( int i = aStack.size() - 1; i >= 0; i-- ) {
                final ActivityController<? extends Activity> controller = aStack.get( i );
                if ( controller.get().isFinishing() ) {
                    screen( controller.get(), "finishing" );
                    controller.close();
                    aStack.remove( i );
                    // After the removal, i equals the new size only if the removed entry was the
                    // last one, which was the top.
                    topGone |= i == aStack.size();
                }
            }
            if ( topGone && ! aStack.isEmpty() ) {
                final ActivityController<? extends Activity> top = aStack.get( aStack.size() - 1 );
                // An activity that was only paused under a dialog is resumed without restart().
                if ( aStopped.remove( top ) ) {
                    top.restart();
                }
                top.resume();
            }
            if ( ! aStack.isEmpty() && t - shownAt >= every ) {
                screen( aStack.get( aStack.size() - 1 ).get(), "at " + t / 1000.0 + " s" );
                shownAt = t;
            }
        }
        // Prints and closes whatever is left, top first.
        for ( int i = aStack.size() - 1; i >= 0; i-- ) {
            screen( aStack.get( i ).get(), "at the end" );
            aStack.get( i ).close();
        }
        say( "done" );
    }

    /** Resolves the intent against the manifest, as Android does, and brings the activity up. */
    private void start( Intent intent ) {
        final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity( intent, 0 );
        // If the very first intent fails here the stack stays empty, and the loop in run() ends at
        // once.
        if ( info == null ) {
            say( "no activity of this app handles " + intent );
            return;
        }
        final Class<? extends Activity> cls;
        try {
            cls = Class.forName( info.activityInfo.name ).asSubclass( Activity.class );
        } catch ( ClassNotFoundException e ) {
            // The manifest names a class that is not on the classpath, so the run is aborted.
            throw new IllegalStateException( e );
        }
        say( "start " + cls.getSimpleName() + " " + intent );
        final ActivityController<? extends Activity> below = aStack.isEmpty() ? null : aStack.get( aStack.size() - 1 );
        if ( below != null ) {
            // The current top is paused before the new activity is set up.
            below.pause();
        }
        // setup() takes the activity through create, start, postCreate, resume and visible.
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity( cls, intent ).setup();
        aStack.add( controller );
        // a screen that covers the one below stops it; a dialog leaves it paused
        if ( below != null && ! controller.get().getWindow().isFloating() ) {
            below.stop();
            aStopped.add( below );
        }
    }

    private void printToasts() {
        final List<Toast> toasts = shadowOf( RuntimeEnvironment.getApplication() ).getShownToasts();
        for ( ; aToasts < toasts.size(); aToasts++ ) {
            say( "toast: " + ShadowToast.getTextOfLatestToast() );
        }
    }

    /** Prints the visible texts and the shown and hidden views, and saves the screen as a PNG. */
    private void screen( Activity activity, String when ) throws Exception {
        final View decor = activity.getWindow().getDecorView();
        final String name = activity.getClass().getSimpleName();
        final StringBuilder out = new StringBuilder( "==== screen " + name + " (" + when + ")\n" );
        describe( decor, "", out );
        // A view that is not laid out has zero size, and createBitmap rejects that. In that case
        // only the text is printed and no file is written.
        if ( decor.getWidth() > 0 && decor.getHeight() > 0 ) {
            final Bitmap bitmap = Bitmap.createBitmap( decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888 );
            decor.draw( new Canvas( bitmap ) );
            // The target directory must already exist, or FileOutputStream throws. Names look like
            // screen-3-PlayerActivity.png.
            final File file = new File( "target", "screen-" + ( ++aShots ) + "-" + name + ".png" );
            try ( FileOutputStream os = new FileOutputStream( file ) ) {
                bitmap.compress( Bitmap.CompressFormat.PNG, 100, os );
            }
            out.append( "saved " ).append( file ).append( '\n' );
        }
        System.out.print( out );
    }

    /**
     * Prints a line only for a view that has a resource name or non-empty text. Children are
     * indented one step further only under a printed parent, so unnamed layouts add no depth.
     */
    private static void describe( View view, String indent, StringBuilder out ) {
        String line = null;
        if ( view.getId() != View.NO_ID ) {
            try {
                // Ids made at runtime have no entry name and throw a RuntimeException, so those
                // views count as unnamed.
                line = view.getResources().getResourceEntryName( view.getId() );
            } catch ( RuntimeException e ) {
                line = null;
            }
        }
        if ( view instanceof TextView && ( (TextView) view ).getText().length() > 0 ) {
            line = ( line == null ? "" : line + " " ) + "\"" + ( (TextView) view ).getText() + "\"";
        }
        if ( line != null ) {
            // isShown() needs the view and every ancestor to be visible. Otherwise the label comes
            // from the view's own visibility, so a visible child of a hidden parent reads
            // "hidden".
            final String shown = view.isShown() ? "shown" : view.getVisibility() == View.GONE ? "gone" : "hidden";
            out.append( indent ).append( view.getClass().getSimpleName() ).append( ' ' ).append( line )
                    .append( " [" ).append( shown ).append( "]\n" );
        }
        // Children of a gone group are skipped. Children of an invisible group are still listed.
        if ( view instanceof ViewGroup && view.getVisibility() != View.GONE ) {
            final ViewGroup group = (ViewGroup) view;
            for ( int i = 0; i < group.getChildCount(); i++ ) {
                describe( group.getChildAt( i ), line == null ? indent : indent + "  ", out );
            }
        }
    }

    private static void say( String text ) {
        System.out.println( "[host] " + text );
    }
}
