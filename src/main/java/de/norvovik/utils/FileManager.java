package de.norvovik.utils;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

/**
 * Process-wide owner of a tmp root directory. The root is deleted by the shutdown hook, by
 * finalize, by cleanup and by destroy.
 */
public final class FileManager {
	/**
	 * 64 KiB per copy buffer.
	 */
	private static final int BUFFERSIZE = 65536;

	/**
	 * Holds at most one spare buffer, which take() hands out and putContent returns.
	 */
	private static byte[] mBuffer = null;

	private static FileManager instance = null;

	private File root;


	/**
	 * Every construction registers another shutdown hook. Each hook keeps its instance reachable
	 * until the process exits.
	 */
	private FileManager() {
		// register shutdown hook to remove the tmp data on process exit
		// note we have no real way to notice process death caused by
		// out of memory handling or user force stopping the application through
		// data deletion or system settings. as soon as we found any way to get
		// notice about those cases we would have to clean up the tmp data
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override public void run() {
				cleanup();
			}
		}));
	}
	
	@Override protected void finalize() throws Throwable {
		cleanup();
		super.finalize();
	}

	/**
	 * Candidates are tried in order: external downloads, internal files, external cache, internal
	 * cache. The first one that prepares wins, and a Throwable moves on to the next. Does nothing
	 * once an instance exists.
	 */
	public static synchronized void prepareInstance(final Context context) {
		if ( instance==null ) {
			// add external app directory possibility
			boolean exist = false;
			try {
				// External storage counts only when it is mounted or not removable, and the
				// context reports an external cache dir.
				if ( ("mounted".equals(Environment.getExternalStorageState()) ||
						!Environment.isExternalStorageRemovable())  &&
						context.getExternalCacheDir()!=null ) {
					exist = prepareInstance(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
				}
			} catch ( Throwable t ) {
				Log.e(FileManager.class, t);
			}
			// add internal app directory possibility
			if ( !exist ) {
				try {
					exist = prepareInstance(context.getFilesDir());
				} catch ( Throwable t ) {
					Log.e(FileManager.class, t);
				}
			}
			// add external app directory possibility
			if ( !exist ) {
				try {
					if ( ("mounted".equals(Environment.getExternalStorageState()) ||
							!Environment.isExternalStorageRemovable())  &&
							context.getExternalCacheDir()!=null ) {
						exist = prepareInstance(context.getExternalCacheDir());
					}
				} catch ( Throwable t ) {
					Log.e(FileManager.class, t);
				}
			}
			// add internal app directory possibility
			if ( !exist ) {
				try {
					exist = prepareInstance(context.getCacheDir());
				} catch ( Throwable t ) {
					Log.e(FileManager.class, t);
				}
			}

			if ( !exist )
				new RuntimeException("failed to prepare root tmp directory");
		}
	}

	/**
	 * Wipes any existing "tmp" under root and recreates it, so tmp content from an earlier process
	 * is lost. Returns true without touching root when an instance already exists.
	 */
	private static synchronized boolean prepareInstance(final File root) {
		// create instance with initial root
		boolean success = false;
		if ( instance==null ) {
			// create the root storage for tmp files
			final File path = new File(root, "tmp");
			// remove old cache directory
			// note that this might crash the application if there are files in use
			// in this case we just cannot provide tmp dir and return with no success
			// means leaving no instance
			if ( !(path.exists() && !deleteRecursive(path)) ) {
				// create root directory for tmp
				if ( mkdir(path) ) {
					// we made it, finally create instance
					instance = new FileManager();
					// set initial root
					instance.root = path;
					// return with success
					success = true;
				} else {
					Log.w(FileManager.class, "failed to prepare root tmp directory");
				}
			} else {
				Log.w(FileManager.class, "failed to prepare root tmp directory");
			}
		} else {
			// instance already prepared
			success = true;
		}
		return success;
	}

	/**
	 * Without a prior prepareInstance, the instance has a null root and getRoot falls back to a new
	 * directory in the default temp directory.
	 */
	public static synchronized FileManager getInstance() {
		// obtain instance
		if ( instance==null ) {
			// instance will be created on first usage without initial root
			instance = new FileManager();
		}
		// return instance
		return instance;
	}

	/**
	 * After this, getInstance builds a fresh instance with a null root.
	 */
	public static synchronized void destroy() {
		// destroyed rather than cleanup instance
		if ( instance!=null ) {
			instance.cleanup();
			instance = null;
		}
	}

	/**
	 * Root becomes null, so the next getRoot picks a new one.
	 */
	public synchronized void cleanup() {
		// remove tmp data
		if ( root!=null ) {
			// remove tmp files
			deleteRecursive(root);
			root = null;
		}
	}

	/**
	 * With no root, a temp file is made in the default temp directory and swapped for a directory,
	 * which becomes the root. Returns null when this fails.
	 */
	public synchronized File getRoot() {
		// provide root storage, null on failure
		if ( root==null ) {
			try {
				// turn a tmp file into a directory, which becomes the root
				final File temp = File.createTempFile("tmp_", "_"+SystemClock.elapsedRealtime());
				// check if the tmp file could be replaced by a directory
				if ( temp.delete() && temp.mkdir() )
					// set root field
					root = temp;
				else
					// throw exception on failure
					throw new IOException("failed to prepare root tmp directory");
			} catch ( IOException e ) {
				// broken application detected
				Log.e(this, e);
			}
		}
		return root;
	}

	/**
	 * @return a tmp File or null on failure
	 */
	public File createTempFile() {
		return createTempFile("tmp_", "");
	}
	public File createTempFile(final String prefix) {
		return createTempFile(prefix, "");
	}
	public synchronized File createTempFile(final String prefix, final String suffix) {
		final File root = getRoot();
		// mkdir recreates the root in case it was removed since it was chosen.
		if ( root!=null && mkdir(root) ) {
			try {
				return File.createTempFile(prefix, suffix, root);
			} catch ( IOException e ) {
				Log.e(this, e);
			}
		}
		return null;
	}

	/**
	 * @return a tmp directory or null on failure
	 */
	public File createTempDirectory() {
		return createTempDirectory("tmp_", "");
	}
	public File createTempDirectory(final String prefix) {
		return createTempDirectory(prefix, "");
	}
	/**
	 * createTempFile only reserves a unique name; the file is then replaced by a directory of that
	 * name. Returns null on failure.
	 */
	public synchronized File createTempDirectory(final String prefix, final String suffix) {
		final File root = getRoot();
		try {
			if ( root!=null ) {
				final File temp = File.createTempFile(prefix, suffix, root);
				if ( temp.delete() && temp.mkdir() )
					return temp;
				else
					throw new IOException("failed to prepare root tmp directory");
			}
		} catch ( IOException e ) {
			// broken application detected
			Log.e(FileManager.class, e);
		}
		return null;
	}

	/**
	 * A null path gives false and a missing path gives true. Stops at the first child that cannot
	 * be deleted and leaves the rest in place.
	 */
	public static boolean deleteRecursive(final File path) {
		// do path check
		// return false on null parameter
		if ( path==null ) {
			// no way to tell if we have nothing ;)
			return false;
		}

		// check if path already doesn't exist
		if ( !path.exists() )
			// return with success (path doesn't exist)
			return true;

		// check if we are a directory
		if ( path.isDirectory() ) {
			// clean up all childs
			final File[] files = path.listFiles();
			// listFiles returns null on an I/O error. Deleting the directory itself is still
			// attempted.
			if ( files!=null ) {
				for ( final File file : files ) {
					// call ourself for each single child
					// break up if any child couldn't be cleaned
					if ( !deleteRecursive(file) )
						// return with failure (child could not be deleted)
						return false;
				}
			}
		}

		// remove him freaking little brat, finally!
		return path.delete();
	}

	/**
	 * A null path gives false. Any existing path gives true, even a regular file.
	 */
	public static synchronized boolean mkdir(final File path) {
		// do path check
		// return false on null parameter
		if ( path==null ) {
			// no way to tell if we have nothing ;)
			return false;
		}

		if ( !path.exists() ) {
			// no desired path existing yet
			// create desired path and all required path items on the fly
			// assume already existing parent
			File parent = path;
			// the topmost path item that doesn't exist yet
			File created = path;
			// search for first existing parent
			while ( parent!=null && !parent.exists() ) {
				created = parent;
				parent = parent.getParentFile();
			}
			// check if desired and required path could be created
			if ( path.mkdirs() ) {
				// return with success (path and parents created)
				return true;
			} else {
				// this should never fail but we're a bit more talkative
				// before failure in debug environment
				Log.e(FileManager.class, "failed to create path "+path);
				// remove all invalid path items before returning with failure
				// cleanup path we've created before we failed with creation
				if ( parent!=null )
					deleteRecursive(created);
			}
		} else {
			// path exists, return with success
			return true;
		}
		
		// return with failure (path and parents couldn't be created)
		return false;
	}
	
	/**
	 * Null on failure; an IOException is dropped. createRandomFile follows the same rules.
	 */
	public static File createRandomDirectory(final String prefix, final String suffix, final File root) {
		File temp;

		if ( mkdir(root) ) {
			try {
				// create temp file to have random filename
				temp = File.createTempFile(prefix, suffix, root);
				temp.delete();
				if ( temp.mkdir() )
					return temp;
			} catch ( IOException e ) {
			}
		}

		return null;
	}

	public static File createRandomFile(final String prefix, final String suffix, final File root) {
		File temp;

		if ( mkdir(root) ) {
			try {
				// create temp file to have random filename
				temp = File.createTempFile(prefix, suffix, root);
				temp.delete();
				if ( temp.createNewFile() )
					return temp;
			} catch ( IOException e ) {
			}
		}

		return null;
	}

	/**
	 * Decodes with the platform default charset.
	 */
	public static CharSequence getContent(final File file) throws IOException {
		return getContent(file, Charset.defaultCharset());
	}
	public static CharSequence getContent(final File file, final Charset charset) throws IOException {
		// prepare streaming tools
		final FileInputStream stream = new FileInputStream(file);
		try {
			// prepare reading and setting of chars
			final FileChannel fc = stream.getChannel();
			try {
				// determine channel capacity
				// will throw if file is too large / else we may think about using arbitrary objects, arbitrary!
				long channelSize = fc.size();
				// Channel sizes above Integer.MAX_VALUE do not fit a ByteBuffer. For example,
				// 3,000,000,000 casts to a negative int, so the comparison fails.
				int size = (int)channelSize;
				if ( channelSize!=size )
					throw new IOException("file is too large");

				// create buffers
				final ByteBuffer buffer = ByteBuffer.allocateDirect(size);

				// read all data from channel to buffer
				while ( size>0 ) {
					// A single read may return fewer bytes than remain, so the loop repeats until
					// the full size has been read.
					size -= fc.read(buffer);
				}
				// revert buffer write back to read access
				((Buffer) buffer).flip();

				// The flip above limits reading to the bytes written. Casting to Buffer binds to
				// Buffer.flip(), which also exists on runtimes before ByteBuffer got its own
				// override.
				return charset.decode(buffer);
			} finally {
				// remove channel
				fc.close();
			}
		} finally {
			// remove stream
			stream.close();
		}
	}

	/**
	 * Encodes with the platform default charset and replaces any existing file.
	 */
	public static boolean putContent(final File file, final String src) {
		if ( mkdir(file.getParentFile()) ) {
			try {
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(src.getBytes());
				} finally {
					fos.close();
				}
				return true;
			} catch ( IOException e ) {
				Log.e(FileManager.class, e);
			}
		}
		return false;
	}

	/**
	 * The caller keeps ownership of src, which is never closed here. On failure the destination
	 * file is deleted and false is returned.
	 */
	public static boolean putContent(final File file, final InputStream src) {
		// create new destination instance on outside file reference
		// this also makes sure that we really can write to the file
		// no further editing should be needed after return
		if ( mkdir(file.getParentFile()) ) {
			try {
				FileOutputStream fos = new FileOutputStream(file);
				boolean success = false;
				try {
					int len;

					// take() empties the shared slot, so concurrent callers never receive the same
					// array.
					final byte[] buffer = take();
					try {
						while ( (len = src.read(buffer))>0 )
							fos.write(buffer, 0, len);
						success = true;
					} finally {
						// The buffer is kept for reuse only if no other caller has refilled the
						// slot first.
						if ( mBuffer==null )
							mBuffer = buffer;
					}

					if ( success ) return true;
				} finally {
					try {
						fos.close();
					} catch ( IOException e ) {
						// remove destination file if it couldn't be closed
						file.delete();
						// Rethrowing leads to the outer catch, so the method logs and returns
						// false.
						throw e;
					}
					// remove destination file on error
					if ( !success ) file.delete();
				}
			} catch ( IOException e ) {
				Log.e(FileManager.class, e);
			}

		}
		return false;
	}

	/**
	 * Files only: a directory source fails to open and yields false. A partly written destination
	 * is deleted.
	 */
	public static boolean copy(final File src, final File dst) {
		// check for errors
		if ( !src.exists() )
			return false;
		if ( !dst.exists() && !mkdir(dst.getParentFile()) )
			return false;

		// prepare streaming tools
		try {
			final FileInputStream stream = new FileInputStream(src);
			try {
				final FileChannel fcIn = stream.getChannel();
				FileOutputStream output;

				// create new destination instance on outside file reference
				// this also makes sure that we really can write to the file
				// no further editing should be needed after return
				output = new FileOutputStream(dst);
				boolean success = false;
				try {
					final FileChannel fc = output.getChannel();
					try {
						// finally write file
						fcIn.transferTo(0, fcIn.size(), fc);
						success = true;
					} catch ( IOException e ) {
						Log.e(FileManager.class, e);
					}
				} finally {
					output.close();
				}
				if ( success )
					return true;
				// remove destination file on error
				dst.delete();
			} finally {
				stream.close();
			}
		} catch ( IOException e ) {
			Log.e(FileManager.class, e);
		}

		return false;
	}

	/**
	 * Move files from source to target
	 *
	 * @param source file or directory to move
	 * @param target destination of the move
	 * @param overwrite whether an existing target gets replaced
	 * @return true if the moving process succeeded
	 */
	public static boolean move(final File source, final File target, boolean overwrite) {
		// check for parameter errors
		if ( !source.exists() ) {
			Log.d(FileManager.class.getSimpleName(), ".move("+source+", "+target+") - source does not exist");
			return false;
		}

		// check if target already exists
		if ( target.exists() ) {
			// we will overwrite so we must delete the target first
			if ( overwrite ) {
				// try to delete target
				if ( !target.delete() ) {
					// deletion of old target failed
					Log.d(FileManager.class.getSimpleName(), ".move("+source+", "+target+") - couldn't remove old target");
					return false;
				}
			} else {
				Log.d(FileManager.class.getSimpleName(), ".move("+source+", "+target+") - target already exists");
				return false;
			}
		}

		// create target directories that we can move to them
		if ( !mkdir(target.getParentFile()) ) {
			// failure in ensuring an existing parent directory
			Log.d(FileManager.class.getSimpleName(), ".move("+source+", "+target+") - failed to create target parent directory");
			return false;
		}

		// try to rename
		if ( source.renameTo(target) ) {
			// successful renaming
			Log.d(FileManager.class.getSimpleName(), ".move("+source+", "+target+") - was successful");
			return true;
		}

		// fallback to copying and deleting source if renaming failed
		if ( copy(source, target) ) {
			// successful copy, source removal is done on a best effort basis
			deleteRecursive(source);
			return true;
		}

		// copy fallback failed
		Log.d(FileManager.class.getSimpleName(), ".move("+source+", "+target+") - move to copy fallback failed");
		return false;
	}

	/**
	 * Hands out the cached buffer and leaves the slot empty, allocating BUFFERSIZE bytes when
	 * nothing is cached.
	 */
	private static synchronized byte[] take() {
		byte[] buffer;
		try {
			if ( mBuffer!=null )
				buffer = mBuffer;
			else
				buffer = new byte[BUFFERSIZE];
		} finally {
			mBuffer = null;
		}
		return buffer;
	}



	public static File getSubtitleStorageDir(Context context) {
		return new File(FileManager.getInstance().getRoot() + File.separator, "subtitle");
	}

	/**
	 * The path is built from getRoot as text, so a null root becomes "null" in the result.
	 */
	public static String getImageCachePath(String imageId) {
		return FileManager.getInstance().getRoot() + File.separator + "poster_images" + File.separator + imageId;
	}

	public static String getImageCacheRoot() {
		return FileManager.getInstance().getRoot() + File.separator + "poster_images";
	}

	private static String getCacheRoot(String process) {
		return FileManager.getInstance().getRoot() + File.separator + process;
	}

	/**
	 * Deletes the named subdirectory of the current root.
	 */
	public static void destroyCache(String process) {
		FileManager.deleteRecursive(new File(getCacheRoot(process)));
	}
}
