package de.norvovik.application;

import android.content.Context;

import de.norvovik.model.MediaHandler;
import de.norvovik.utils.FileManager;

public class Application extends android.app.Application {

    private static MediaHandler mMediaHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // A new process starts without a media handler; its first caller creates it.
        synchronized ( Application.class ) {
            mMediaHandler = null;
        }
        FileManager.prepareInstance( this );
    }

    /**
     * The one MediaHandler of the process. It keeps the context of its first caller, which should
     * be an activity: HttpClient starts NetworkDownActivity with it, and that refuses an
     * application context.
     */
    public static synchronized MediaHandler getMediaHandler( Context context ) {
        if ( mMediaHandler == null ) {
            mMediaHandler = new MediaHandler( context );
        }
        return mMediaHandler;
    }
}
