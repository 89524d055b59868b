/*
 * Runs three network requests off the main thread (movie token lookup, app colour data and license
 * retrieval) and reports each result back on the main looper. Each public entry checks its input
 * and either fails the listener at once on the caller's thread or packs a small data object into a
 * message for a background HandlerThread. The worker does blocking HTTP calls with an acquired
 * client, fills the object's out fields and posts the same object to a foreground handler, which
 * calls the listener. buildBaseUrl must run with a domain first, or token and appdata requests
 * fail immediately.
 */
package de.norvovik.model;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.intertrust.wasabi.ErrorCodeException;

import de.pelnora.player.R;
import de.norvovik.http.HttpClient;
import de.norvovik.http.TaskAppData;
import de.norvovik.http.TaskGetPoster;
import de.norvovik.http.TaskGetSubtitle;
import de.norvovik.http.TaskRequestLicense;
import de.norvovik.http.TaskRequestMovieMPD;
import de.norvovik.http.TaskRequestToken;
import de.norvovik.ui.ColorHolder;
import de.norvovik.utils.FileManager;
import de.norvovik.utils.Log;
import de.norvovik.utils.SubTitleInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.impl.client.DefaultHttpClient;

public class MediaHandler {

	// *****************************************************************************************
	// public interfaces
	// *****************************************************************************************

	public interface GetLicenseListener {
		void onGetLicenseSuccess(String message);

		void onGetLicenseFailure(String message);
	}

	public interface GetAppDataListener {
		void onGetAppDataSuccess(String message);

		void onGetAppDataFailure(String message);
	}

	public interface RequestMovieTokenListener {
		/**
		 * Runs on the main looper. aSubtitles is null when no subtitle was downloaded. aContentId
		 * is null unless the movie is encrypted, its URL ends in ".mpd" and the MPD fetch
		 * succeeded. aPosterUrl is a local absolute file path or null.
		 */
		void onRequestMovieTokenSuccess(final String aMovieUrl, final boolean isEncrypted, final SubTitleInfo[] aSubtitles,
				String aContentId, final String aPosterUrl, final String aMovieHash);

		void onRequestMovieTokenFailure(String message);
	}

	// *****************************************************************************************
	// private data types
	// *****************************************************************************************

	private static class GetLicenseData {
		/**
		 * Fields named "in" are set on the calling thread before the message is sent; "out" fields
		 * are written by the worker and read on the main looper from the same object.
		 */
		String inMovieHash;
		GetLicenseListener inListener;

		String outMessage;
	}

	private static class GetAppDataData {
		GetAppDataListener inListener;

		/**
		 * Read from the appdata response and handed to ColorHolder on the main looper.
		 */
		int outBackgroundColor;
		int outIconTint;
	}

	private static class RequestMovieTokenData {
		String inMovieHash;
		RequestMovieTokenListener inListener;

		String outContentId;
		String outMovieUrl;
		/**
		 * Holds only the subtitles that passed the path check and downloaded successfully, or
		 * null.
		 */
		SubTitleInfo[] subtitles;
		boolean isEncrypted;
		String outPosterUrl;
	}

	// *****************************************************************************************
	// private members
	// *****************************************************************************************
	private Handler			aBackgroundHandler;
	/**
	 * Bound to the context's main looper, so every listener callback runs there rather than on the
	 * worker thread.
	 */
	private Handler			aForegroundHandler;

	/**
	 * Codes 1, 4 and 7 are dispatched by the background handler and the rest by the foreground
	 * handler, so each value must stay unique across both switches.
	 */
	private static final int	MSG_REQUEST_MOVIE_TOKEN			= 1;
	private static final int	MSG_REQUEST_MOVIE_TOKEN_SUCCESS	= 2;
	private static final int	MSG_REQUEST_MOVIE_TOKEN_FAILURE	= 3;
	private static final int	MSG_GET_APPDATA					= 4;
	private static final int	MSG_GET_APPDATA_SUCCESS			= 5;
	private static final int	MSG_GET_APPDATA_FAILURE			= 6;
	private static final int	MSG_GET_LICENSE					= 7;
	private static final int	MSG_GET_LICENSE_SUCCESS			= 8;
	private static final int	MSG_GET_LICENSE_FAILED			= 9;

	private Context			aContext;

	/**
	 * Null until buildBaseUrl succeeds; the license request builds its URL from this value.
	 */
	private String				aUrlBase;

	private String				aUrlMovieToken;
	/**
	 * Read once in the constructor and prefixed directly to every domain in buildBaseUrl.
	 */
	private String				aUrlScheme;

	private String				aUrlAppdata;

	// *****************************************************************************************
	// construction / destruction
	// *****************************************************************************************
	public MediaHandler(final Context context) {
		aContext = context;

		// initialize background handler thread
		final HandlerThread workerThread = new HandlerThread("MediaHandler");
		// The thread must be started before getLooper, which waits until the thread's looper
		// exists and returns null if the thread is not alive.
		workerThread.start();
		final Looper workerLooper = workerThread.getLooper();

		if (workerLooper == null) {
			throw new RuntimeException("failed to create media handler");
		}
		aBackgroundHandler = new BackgroundHandler(workerLooper, this);
		aForegroundHandler = new ForegroundHandler(context.getMainLooper(), this);
		aUrlScheme = context.getString(R.string.url_base_sheme);
	}

	/**
	 * For each entry, the file name is taken from the URL's "id" query parameter, and the file is
	 * saved in the subtitle storage directory. Any entry that fails the path check or the download
	 * is removed from the caller's list itself. Example: three entries, one with an id that
	 * resolves outside the directory and one whose download fails, yield an array holding the
	 * remaining one.
	 */
	private SubTitleInfo[] processSubTitles(final DefaultHttpClient aHttpClient, final ArrayList<SubTitleInfo> aSubTitleInfos) {
		SubTitleInfo[] returnSubtitles = null;
		if (aSubTitleInfos != null && aSubTitleInfos.size() != 0 && aHttpClient != null) {
			TaskGetSubtitle task = new TaskGetSubtitle();
			Iterator<SubTitleInfo> iterator = aSubTitleInfos.iterator();
			while (iterator.hasNext()) {
				SubTitleInfo subtitle = iterator.next();
				Uri uri = Uri.parse(subtitle.aUrl);
				// A URL without an "id" parameter gives null here, and the File constructor below
				// then throws the NullPointerException caught further down.
				String fileName = uri.getQueryParameter("id");

				File file;
				try {
					final File subtitleDir = new File(FileManager.getSubtitleStorageDir(aContext), "");
					file = new File(subtitleDir, fileName);
					// Rejects names such as ones containing "..", whose canonical path leaves the
					// subtitle directory.
					if (isWithin(subtitleDir, file) == false) {
						Log.e(this, "Invalid file name for subtitle");
						iterator.remove();
						continue;
					}
				} catch (NullPointerException e) {
					Log.e(this, "Cannot create file for subtitle");
					iterator.remove();
					continue;
				} catch (IOException e) {
					Log.e(this, "Cannot create file for subtitle");
					iterator.remove();
					continue;
				}
				// One task object is reused for every subtitle; only its target file changes
				// between downloads.
				task.file = file;
				HttpClient.execute(aContext, subtitle.aUrl, null, task, aHttpClient, false);
				if (task.getState().isFailure() == false) {
					Log.d(this, "Download subtitle success: " + subtitle.aUrl);
					try {
						// The canonical path is what the listener later receives; failing to
						// resolve it drops the subtitle, even though the download succeeded.
						subtitle.aFilePath = file.getCanonicalPath();
					} catch (IOException e) {
						e.printStackTrace();
						iterator.remove();
					}
				} else {
					Log.e(this, "Download subtitle failed: " + subtitle.aUrl);
					iterator.remove();
				}
			}

			// An empty list after filtering returns null rather than an empty array.
			if (aSubTitleInfos.size() > 0) {
				returnSubtitles = aSubTitleInfos.toArray(new SubTitleInfo[aSubTitleInfos.size()]);
			}
		}
		return returnSubtitles;
	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links before comparing. A separator is
	 * appended so that "/a/subs2/x" is not counted as inside "/a/subs", and the directory itself
	 * is not counted as within itself.
	 */
	private static boolean isWithin(final File aDir, final File aFile) throws IOException {
		final String dirPath = aDir.getCanonicalPath();
		final String filePath = aFile.getCanonicalPath();
		return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
	}

	/**
	 * A null or empty domain leaves all previously built URLs unchanged. Scheme, domain and
	 * resource suffix are joined with no separator added.
	 */
	public void buildBaseUrl(final Context context, final String aDomainName) {
		if (aDomainName == null || aDomainName.isEmpty()) {
			return;
		}
		aUrlBase = String.format("%s%s", aUrlScheme, aDomainName);
		aUrlAppdata = String.format("%s%s%s", aUrlScheme, aDomainName, context.getString(R.string.url_get_appdata));
		aUrlMovieToken = String.format("%s%s%s", aUrlScheme, aDomainName, context.getString(R.string.url_request_movie_token));
	}

	public void requestMovieToken(final String aMovieHash, final RequestMovieTokenListener inListener) {
		Log.d(this, ".requestMovieToken(...) for hash: " + aMovieHash);
		// Validation failures call the listener synchronously on the caller's thread, and nothing
		// is queued.
		if (aMovieHash == null || aMovieHash.isEmpty() == true || aUrlMovieToken == null || aUrlMovieToken.isEmpty() == true) {
			if (inListener != null) {
				inListener.onRequestMovieTokenFailure("Missing data to request movie token");
			}
			return;
		}

		final RequestMovieTokenData data = new RequestMovieTokenData();
		data.inListener = inListener;
		data.inMovieHash = aMovieHash;

		Message.obtain(aBackgroundHandler, MSG_REQUEST_MOVIE_TOKEN, data).sendToTarget();
	}

	/**
	 * Runs on the worker thread. The movie hash is sent as the "token" query parameter. Subtitles,
	 * poster and content ID are then fetched in order on the same client. When the listener is
	 * null, nothing is downloaded and no result message is posted.
	 */
	private void handleRequestMovieToken(final Message msg) {
		Log.d(this, ".handleRequestMovieToken(...)");
		final RequestMovieTokenData data = (RequestMovieTokenData) msg.obj;
		DefaultHttpClient httpClient = null;

		try {
			httpClient = HttpClient.acquire(aContext);
			final TaskRequestToken task = new TaskRequestToken();

			final Uri.Builder uri = Uri.parse(aUrlMovieToken).buildUpon();

			uri.appendQueryParameter("token", data.inMovieHash);
			HttpClient.execute(aContext, uri.toString(), null, task, httpClient, false);
			// A failure is posted only when a listener exists; either way, the finally block still
			// releases the client.
			if (task.getState().isFailure() == true) {
				if (data.inListener != null) {
					Message.obtain(aForegroundHandler, MSG_REQUEST_MOVIE_TOKEN_FAILURE, data).sendToTarget();
				}
				return;
			}

			if (data.inListener != null) {
				data.outMovieUrl = task.videoUrl;
				data.isEncrypted = task.isEncrypted;
				data.subtitles = processSubTitles(httpClient, task.subtitles);
				if (task.posterUrl != null && task.posterUrl.isEmpty() == false) {
					data.outPosterUrl = getPoster(httpClient, task.posterUrl);
				}
				// The content ID is looked up only for encrypted movies whose URL names an MPD
				// manifest.
				if (data.isEncrypted && data.outMovieUrl.endsWith(".mpd")) {
					data.outContentId = getContentIdFromMPD(httpClient, data.outMovieUrl);
				}
				Message.obtain(aForegroundHandler, MSG_REQUEST_MOVIE_TOKEN_SUCCESS, data).sendToTarget();
			}
		} finally {
			// Pairs with the acquire above and also runs on the early-return path, so every
			// request releases exactly once.
			HttpClient.release();
		}
	}

	private void handleRequestMovieTokenFailure(final Message msg) {
		Log.d(this, ".handleRequestMovieTokenFailure(...)");
		final RequestMovieTokenData data = (RequestMovieTokenData) msg.obj;

		if (data.inListener != null) {
			// The listener gets a fixed text; the task's own error detail is not passed on.
			data.inListener.onRequestMovieTokenFailure("Error while getting movie token!");
			Log.e(this, "get token request failed");
		}
	}

	private void handleRequestMovieTokenSuccess(final Message msg) {
		Log.d(this, ".handleRequestMovieTokenSuccess(...)");
		final RequestMovieTokenData data = (RequestMovieTokenData) msg.obj;

		if (data.inListener != null) {
			data.inListener.onRequestMovieTokenSuccess(data.outMovieUrl, data.isEncrypted, data.subtitles, data.outContentId, data.outPosterUrl,
					data.inMovieHash);
		}
	}

	public void getAppData(final GetAppDataListener aGetAppDataListener) {
		Log.d(this, ".getAppData(...)");
		if (aUrlAppdata == null || aUrlAppdata.isEmpty()) {
			if (aGetAppDataListener != null) {
				aGetAppDataListener.onGetAppDataFailure("Missing data to request appdata.");
			}
			return;
		}

		final GetAppDataData data = new GetAppDataData();
		data.inListener = aGetAppDataListener;
		Message.obtain(aBackgroundHandler, MSG_GET_APPDATA, data).sendToTarget();
	}

	private void handleGetAppData(final Message msg) {
		Log.d(this, ".handleGetAppData(...)");

		final GetAppDataData data = (GetAppDataData) msg.obj;
		DefaultHttpClient httpClient = null;

		try {
			httpClient = HttpClient.acquire(aContext);
			final TaskAppData task = new TaskAppData();

			// The appdata URL is requested as is, with no parameters added.
			HttpClient.execute(aContext, aUrlAppdata, null, task, httpClient, false);
			if (task.getState().isFailure() == true) {
				Message.obtain(aForegroundHandler, MSG_GET_APPDATA_FAILURE, data).sendToTarget();
				return;
			} else {
				data.outBackgroundColor = task.backgroundColor;
				data.outIconTint = task.iconTint;

				Message.obtain(aForegroundHandler, MSG_GET_APPDATA_SUCCESS, data).sendToTarget();
			}
		} finally {
			HttpClient.release();
		}
	}

	private void handleGetAppDataSuccess(final Message msg) {
		Log.d(this, ".handleGetAppDataSuccess(...)");
		final GetAppDataData data = (GetAppDataData) msg.obj;

		// The colours are stored before the listener runs, so its callback sees the new values.
		ColorHolder.setBackground(aContext, data.outBackgroundColor);
		ColorHolder.setIconTint(aContext, data.outIconTint);

		if (data.inListener != null) {
			data.inListener.onGetAppDataSuccess("Get Appdata success");
		}
	}

	private void handleGetAppDataFailure(final Message msg) {
		Log.d(this, ".handleGetAppDataFailure(...)");
		final GetAppDataData data = (GetAppDataData) msg.obj;
		if (data.inListener != null) {
			data.inListener.onGetAppDataFailure("Get Appdata failed");
		}
	}

	/**
	 * Returns null for a non-".mpd" URL, a failed request, or any exception thrown while fetching
	 * or parsing.
	 */
	private String getContentIdFromMPD(final DefaultHttpClient aHttpClient, final String aMpdUrl) {
		if (aMpdUrl == null || aMpdUrl.endsWith(".mpd") == false) {
			return null;
		}
		try {
			TaskRequestMovieMPD task = new TaskRequestMovieMPD();
			HttpClient.execute(aContext, aMpdUrl, null, task, aHttpClient, false);
			if (task.getState().isFailure() == false) {
				return task.aContentId;
			}
		} catch (Exception e) {
			Log.e(this, "Error reading mpd file");
		}
		return null;
	}

	/**
	 * The URL's "id" parameter names the cached file. If that file already exists, its path is
	 * returned without a download. Otherwise the cache root is created if needed and the poster is
	 * downloaded. The result is null on a bad name, a failure or an exception.
	 */
	private String getPoster(final DefaultHttpClient aHttpClient, final String aPosterUrl) {
		if (aPosterUrl == null || aPosterUrl.isEmpty()) {
			return null;
		}

		Uri uri = Uri.parse(aPosterUrl);
		String fileName = uri.getQueryParameter("id");

		File posterFile = null;
		try {
			// The canonical file is resolved first, so the containment check below compares real
			// locations.
			posterFile = new File(FileManager.getImageCachePath(fileName)).getCanonicalFile();
			if (isWithin(new File(FileManager.getImageCacheRoot()), posterFile) == false) {
				Log.e(this, "Invalid file name for poster");
				return null;
			}
		} catch (IOException e) {
			Log.e(this, e);
			return null;
		}
		if (posterFile.exists()) {
			return posterFile.getAbsolutePath();
		}

		try {
			File imagecacheDir = new File(FileManager.getImageCacheRoot());
			if (imagecacheDir.exists() == false) {
				// Still proceeds when mkdirs returns false but the directory exists, for instance
				// when it was created between the two checks.
				if (!imagecacheDir.mkdirs() && !imagecacheDir.isDirectory()) {
					Log.e(this, "Directory missing");
					return null;
				} else {
					Log.d(this, "Directory created");
				}
			}
			TaskGetPoster task = new TaskGetPoster();
			task.filePath = posterFile.getAbsolutePath();
			HttpClient.execute(aContext, aPosterUrl, null, task, aHttpClient, false);
			// Success needs both a non-failed task and the file actually present on disk.
			if (task.getState().isFailure() == false && posterFile.exists()) {
				return posterFile.getAbsolutePath();
			}
		} catch (Exception e) {
			Log.e(this, "Error downloading poster");
		}
		return null;
	}

	/**
	 * Only aContentId's presence is checked here; the value placed in the request is aHash.
	 */
	public void checkLicense(final String aContentId, final String aHash,  final GetLicenseListener inListener) {
		Log.d(this, ".checkLicense(...)");
		if (aContentId == null || aContentId.isEmpty()) {
			if (inListener != null) {
				inListener.onGetLicenseFailure("Error, missing contentId to check license");
			}
			return;
		}
		boolean licensed = false;
		if (licensed == false) {
			final GetLicenseData data = new GetLicenseData();
			data.inListener = inListener;
			data.inMovieHash = aHash;

			Message.obtain(aBackgroundHandler, MSG_GET_LICENSE, data).sendToTarget();
		} else {
			if (inListener != null) {
				inListener.onGetLicenseSuccess("");
			}
		}
	}

	private void handleGetLicense(final Message msg) {
		Log.d(this, ".handleGetLicense(...)");
		final GetLicenseData data = (GetLicenseData) msg.obj;
		DefaultHttpClient httpClient = null;

		try {
			httpClient = HttpClient.acquire(aContext);
			final TaskRequestLicense task = new TaskRequestLicense();

			final StringBuilder uriBuilder = new StringBuilder(aUrlBase);
			uriBuilder.append(aContext.getString(R.string.url_get_license));
			// The hash is URL-encoded and sent as the "contentId" query parameter on the license
			// path appended to aUrlBase.
			uriBuilder.append("?contentId=").append(Uri.encode(data.inMovieHash));

			HttpClient.execute(aContext, uriBuilder.toString(), null, task, httpClient, false);

			if(task.getState().isFailure() == true) {
				data.outMessage = "Request license failed";
				
				Message.obtain(aForegroundHandler, MSG_GET_LICENSE_FAILED, data).sendToTarget();
				return;
			}

			try {
				// The downloaded response is handed to the Wasabi runtime; a rejection is reported
				// with its error code in the log and as a failure to the listener.
				com.intertrust.wasabi.Runtime.processServiceToken(task.aData);
			} catch (ErrorCodeException e) {
				Log.e(this, "Processing license failed with: " + e.getMessage() + " Code: " + e.getErrorCode());
				data.outMessage = "Processing license failed";
				
				Message.obtain(aForegroundHandler, MSG_GET_LICENSE_FAILED, data).sendToTarget();
				return;
			}
			Message.obtain(aForegroundHandler, MSG_GET_LICENSE_SUCCESS, data).sendToTarget();
		} finally {
			HttpClient.release();
		}
	}

	private void handleGetLicenseSuccess(final Message msg) {
		Log.d(this, ".handleGetLicenseSuccess(...)");
		final GetLicenseData data = (GetLicenseData) msg.obj;

		if (data.inListener != null) {
			data.inListener.onGetLicenseSuccess("License done");
		}
	}

	private void handleGetLicenseFailed(final Message msg) {
		Log.d(this, ".handleGetLicenseFailed(...)");
		final GetLicenseData data = (GetLicenseData) msg.obj;

		if (data.inListener != null) {
			// Both failure paths in handleGetLicense set outMessage, so the fallback text only
			// appears if another path posts this code.
			data.inListener.onGetLicenseFailure(data.outMessage == null ? "Unknown Error while checking license" : data.outMessage);
		}
	}

	// *****************************************************************************************
	// message handlers
	// *****************************************************************************************
	private static class BackgroundHandler extends Handler {
		/**
		 * Holds a strong reference to the owning MediaHandler for as long as this handler lives.
		 */
		private MediaHandler aMediaHandler;

		BackgroundHandler(final Looper aLooper, final MediaHandler aMediaHandler) {
			super(aLooper);

			this.aMediaHandler = aMediaHandler;
		}

		@Override
		public void handleMessage(final Message aMessage) {
			// Any code not listed is ignored, so a result code sent here by mistake would be
			// silently dropped.
			switch (aMessage.what) {
			case MSG_REQUEST_MOVIE_TOKEN:
				aMediaHandler.handleRequestMovieToken(aMessage);
				break;
			case MSG_GET_APPDATA:
				aMediaHandler.handleGetAppData(aMessage);
				break;
			case MSG_GET_LICENSE:
				aMediaHandler.handleGetLicense(aMessage);
				break;
			default:
				break;
			}
		}
	}

	private static class ForegroundHandler extends Handler {
		private MediaHandler aMediaHandler;

		ForegroundHandler(final Looper aLooper, final MediaHandler aMediaHandler) {
			super(aLooper);

			this.aMediaHandler = aMediaHandler;
		}

		@Override
		public void handleMessage(final Message aMessage) {
			// Dispatches worker results on the main looper; request codes arriving here fall to
			// the default and are ignored.
			switch (aMessage.what) {
			case MSG_REQUEST_MOVIE_TOKEN_FAILURE:
				aMediaHandler.handleRequestMovieTokenFailure(aMessage);
				break;
			case MSG_REQUEST_MOVIE_TOKEN_SUCCESS:
				aMediaHandler.handleRequestMovieTokenSuccess(aMessage);
				break;
			case MSG_GET_APPDATA_FAILURE:
				aMediaHandler.handleGetAppDataFailure(aMessage);
				break;
			case MSG_GET_APPDATA_SUCCESS:
				aMediaHandler.handleGetAppDataSuccess(aMessage);
				break;
			case MSG_GET_LICENSE_SUCCESS:
				aMediaHandler.handleGetLicenseSuccess(aMessage);
				break;
			case MSG_GET_LICENSE_FAILED:
				aMediaHandler.handleGetLicenseFailed(aMessage);
				break;
			default:
				break;
			}
		}
	}
}
