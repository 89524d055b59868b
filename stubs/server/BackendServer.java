// Stand-in for the app's backend: serves what the app calls, computed from a catalogue folder.
//
// Run:        java stubs/server/BackendServer.java <catalogue dir> <port>   (127.0.0.1 only)
// In-process: BackendServer.start(catalogue, 0) returns the started server (port 0 = a free port).
//
// Catalogue: appdata.json (the app colours, served as is) and a folder per video hash holding one
// media file (.mp4, .m3u8, or .mpd = encrypted), an optional poster (.png/.jpg) and *.srt files
// (language = base name).
//
// GET /api/appdata                 -> appdata.json
// GET /api/token?token=<hash>      -> {"videoUrl", "encrypted", "posterUrl", "subtitles": [{"language", "url"}]}, 404 for an unknown hash
// GET /api/license?contentId=...   -> always 403
// GET /media/<hash>/<file>[?id=..] -> the file, with Content-Length; "Range: bytes=a-b" answers 206
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dispatches every request on one context through handle, which reads the catalogue folder again
 * on each call, so nothing is cached and changes to the folder show up on the next request. Token
 * answers are built by hand as JSON from sorted folder listings, so their order is stable. Files
 * go out through sendFile, which honours a single byte range. The context handler closes each
 * exchange after handle returns or throws, so the helpers only write to the exchange and never
 * close it.
 */
public class BackendServer {

    /**
     * Group 1 is the first byte and group 2 the optional last byte. Only one range of exactly this
     * form matches, so a suffix range such as "bytes=-500" or a list of ranges falls through, and
     * the whole file is sent with 200.
     */
    private static final Pattern RANGE = Pattern.compile( "bytes=(\\d+)-(\\d*)" );

    public static void main( String[] args ) throws IOException {
        final HttpServer server = start( new File( args[0] ), Integer.parseInt( args[1] ) );
        System.out.println( "Backend on http://127.0.0.1:" + server.getAddress().getPort() + "/ for " + args[0] );
    }

    public static HttpServer start( final File catalogue, int port ) throws IOException {
        // Binding to the loopback address keeps the server reachable only from this machine. A
        // backlog of 0 lets the system pick its default.
        final HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
        server.createContext( "/", exchange -> {
            try {
                handle( catalogue, exchange );
            } catch ( IOException e ) {
                // the client went away, e.g. after reading only a file's header
            } finally {
                // Closing here ends the exchange even when handle threw part-way through a
                // response.
                exchange.close();
            }
        } );
        // A cached pool gives each concurrent request its own thread, so a long media download
        // does not hold up token or appdata calls.
        server.setExecutor( Executors.newCachedThreadPool() );
        server.start();
        return server;
    }

    private static void handle( File catalogue, HttpExchange ex ) throws IOException {
        final String path = ex.getRequestURI().getPath();
        final String base = "http://" + ex.getRequestHeaders().getFirst( "Host" );
        if ( path.equals( "/api/appdata" ) ) {
            sendFile( ex, new File( catalogue, "appdata.json" ) );
        } else if ( path.equals( "/api/token" ) ) {
            final File dir = video( catalogue, query( ex, "token" ) );
            // find walks the sorted names and checks every ending against each name, so the
            // alphabetically first media file wins whatever its type: "a.mpd" beats "b.mp4".
            final String media = dir == null ? null : find( dir, ".mp4", ".m3u8", ".mpd" );
            if ( media == null ) {
                send( ex, 404, "unknown video" );
                return;
            }
            final String url = base + "/media/" + dir.getName() + "/";
            final String poster = find( dir, ".png", ".jpg", ".jpeg" );
            // For hash "abc" holding "movie.mp4" and "cover.png", this gives videoUrl
            // base/media/abc/movie.mp4, encrypted false and posterUrl
            // base/media/abc/cover.png?id=abc-cover.png. The media branch reads only the path, so
            // the id query has no effect on which file is served.
            final StringBuilder json = new StringBuilder( "{\"videoUrl\": " ).append( quote( url + media ) )
                    .append( ", \"encrypted\": " ).append( media.endsWith( ".mpd" ) )
                    .append( ", \"posterUrl\": " ).append( poster == null ? "null" : quote( url + poster + "?id=" + dir.getName() + "-" + poster ) )
                    .append( ", \"subtitles\": [" );
            final String[] names = dir.list();
            Arrays.sort( names );
            String sep = "";
            for ( String name : names ) {
                if ( name.endsWith( ".srt" ) ) {
                    // The language is the name without its four-character ".srt" ending, so
                    // "en.srt" gives "en".
                    json.append( sep ).append( "{\"language\": " ).append( quote( name.substring( 0, name.length() - 4 ) ) )
                            .append( ", \"url\": " ).append( quote( url + name + "?id=" + dir.getName() + "-" + name ) ).append( "}" );
                    sep = ", ";
                }
            }
            send( ex, 200, json.append( "]}" ).toString() );
        } else if ( path.equals( "/api/license" ) ) {
            send( ex, 403, "no licence" );
        } else if ( path.startsWith( "/media/" ) ) {
            // "/media/abc/x.srt" splits into "", "media", "abc" and "x.srt", so a length of 4
            // means exactly one hash and one file name; deeper or shorter paths get 404.
            final String[] parts = path.split( "/" );
            final File dir = parts.length == 4 ? video( catalogue, parts[2] ) : null;
            // The name must appear in the folder's own listing, so only files lying directly in
            // that folder can be returned.
            if ( dir != null && Arrays.asList( dir.list() ).contains( parts[3] ) ) {
                sendFile( ex, new File( dir, parts[3] ) );
            } else {
                send( ex, 404, "not found" );
            }
        } else {
            send( ex, 404, "not found" );
        }
    }

    /** The folder of a hash, or null when the catalogue has none of that name. */
    private static File video( File catalogue, String hash ) {
        // String.valueOf turns a missing token (null) into "null", so the listing check below
        // still runs without a null argument.
        final File dir = new File( catalogue, String.valueOf( hash ) );
        // The hash must equal an entry of the catalogue listing, which never contains "." or "..",
        // and that entry must also be a folder.
        return Arrays.asList( catalogue.list() ).contains( hash ) && dir.isDirectory() ? dir : null;
    }

    /** The first file name (sorted) in dir with one of the given endings, or null. */
    private static String find( File dir, String... endings ) {
        final String[] names = dir.list();
        Arrays.sort( names );
        for ( String name : names ) {
            for ( String ending : endings ) {
                if ( name.endsWith( ending ) ) {
                    return name;
                }
            }
        }
        return null;
    }

    private static String query( HttpExchange ex, String key ) {
        final String query = ex.getRequestURI().getRawQuery();
        if ( query != null ) {
            for ( String pair : query.split( "&" ) ) {
                // The first pair with this name wins, and its value is URL-decoded, so
                // "token=a%20b" gives "a b".
                if ( pair.startsWith( key + "=" ) ) {
                    return URLDecoder.decode( pair.substring( key.length() + 1 ), StandardCharsets.UTF_8 );
                }
            }
        }
        return null;
    }

    private static String quote( String s ) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled. No other characters are escaped.
        return "\"" + s.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) + "\"";
    }

    private static void log( HttpExchange ex, int status ) {
        System.out.println( ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                + ( ex.getRequestHeaders().containsKey( "Range" ) ? ex.getRequestHeaders().getFirst( "Range" ) + " " : "" ) + "-> " + status );
    }

    private static void send( HttpExchange ex, int status, String body ) throws IOException {
        final byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
        // In the calls shown, send uses 200 only for token answers, which are JSON; every other
        // status carries a plain-text message.
        ex.getResponseHeaders().set( "Content-Type", status == 200 ? "application/json" : "text/plain; charset=utf-8" );
        log( ex, status );
        ex.sendResponseHeaders( status, bytes.length );
        ex.getResponseBody().write( bytes );
    }

    private static void sendFile( HttpExchange ex, File file ) throws IOException {
        if ( !file.isFile() ) {
            send( ex, 404, "not found" );
            return;
        }
        final long length = file.length();
        long from = 0;
        // For an empty file this makes to -1, so any range request gets 416 below.
        long to = length - 1;
        int status = 200;
        final String range = ex.getRequestHeaders().getFirst( "Range" );
        final Matcher m = RANGE.matcher( range == null ? "" : range );
        if ( m.matches() ) {
            from = Long.parseLong( m.group( 1 ) );
            if ( !m.group( 2 ).isEmpty() ) {
                // An end past the file is clamped: "bytes=0-99999" on a 1000-byte file becomes
                // 0-999 and is answered with 206.
                to = Math.min( to, Long.parseLong( m.group( 2 ) ) );
            }
            if ( from > to ) {
                ex.getResponseHeaders().set( "Content-Range", "bytes */" + length );
                send( ex, 416, "range not satisfiable" );
                return;
            }
            status = 206;
            ex.getResponseHeaders().set( "Content-Range", "bytes " + from + "-" + to + "/" + length );
        }
        // The type is taken from the text after the last dot and is case-sensitive, so "clip.MP4"
        // gets application/octet-stream. A name without a dot is compared whole, because
        // lastIndexOf gives -1.
        ex.getResponseHeaders().set( "Content-Type", switch ( file.getName().substring( file.getName().lastIndexOf( '.' ) + 1 ) ) {
            case "mp4" -> "video/mp4";
            case "m3u8" -> "application/vnd.apple.mpegurl";
            case "mpd" -> "application/dash+xml";
            case "srt" -> "text/plain; charset=utf-8";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "json" -> "application/json";
            default -> "application/octet-stream";
        } );
        ex.getResponseHeaders().set( "Accept-Ranges", "bytes" );
        log( ex, status );
        long left = to - from + 1;
        // HttpServer treats a length of 0 as a chunked body of unknown size and -1 as no body, so
        // an empty file is sent as -1. A range of 100-199 gives exactly 100.
        ex.sendResponseHeaders( status, left == 0 ? -1 : left );
        try ( RandomAccessFile in = new RandomAccessFile( file, "r" ) ) {
            in.seek( from );
            final OutputStream out = ex.getResponseBody();
            final byte[] buffer = new byte[8192];
            int len;
            // Each read is capped at the bytes still owed, so the body never goes past the range.
            // The loop also stops when read returns -1, e.g. if the file shrank after its length
            // was taken.
            while ( left > 0 && ( len = in.read( buffer, 0, ( int )Math.min( buffer.length, left ) ) ) > 0 ) {
                out.write( buffer, 0, len );
                left -= len;
            }
        }
    }
}
