/*
 * Wraps android.util.Log in static calls that take any object as the tag. Each call passes the tag
 * through tag() and forwards the message, and the Throwable where one is given, unchanged.
 */
package de.norvovik.utils;

/**
 * Writes to android.util.Log. The tag is a String as given, a Class's simple name, else the simple
 * name of the object's class.
 */
public final class Log {

    private Log() {
    }

    /**
     * A null tag becomes the text "null" instead of failing. Passing an object and passing its
     * class give the same tag.
     */
    private static String tag( Object tag ) {
        if ( tag instanceof String ) {
            return ( String )tag;
        }
        if ( tag instanceof Class ) {
            return ( ( Class<?> )tag ).getSimpleName();
        }
        return tag == null ? "null" : tag.getClass().getSimpleName();
    }

    public static void d( Object tag, String message ) {
        android.util.Log.d( tag( tag ), message );
    }

    public static void i( Object tag, String message ) {
        android.util.Log.i( tag( tag ), message );
    }

    public static void w( Object tag, String message ) {
        android.util.Log.w( tag( tag ), message );
    }

    public static void e( Object tag, String message ) {
        android.util.Log.e( tag( tag ), message );
    }

    /**
     * The Throwable's toString() serves as the message. String.valueOf also turns a null throwable
     * into "null".
     */
    public static void e( Object tag, Throwable t ) {
        android.util.Log.e( tag( tag ), String.valueOf( t ), t );
    }

    public static void e( Object tag, String message, Throwable t ) {
        android.util.Log.e( tag( tag ), message, t );
    }
}
