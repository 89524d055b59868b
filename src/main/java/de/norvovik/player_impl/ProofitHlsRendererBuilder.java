/*
 * Builds the renderers for one HLS stream, with optional subtitles read from local SRT files.
 * buildRenderers stores the player and callback, then loads the playlist once. The fetcher answers
 * through onManifestError, which reports the failure, or through onManifest. onManifest wires one
 * sample source into the video, audio and ID3 metadata renderers, and adds a text renderer when at
 * least one subtitle file could be read whole into memory. Both callbacks read the player and
 * callback fields, so buildRenderers must run first.
 */
package de.norvovik.player_impl;

import android.media.MediaCodec;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.metadata.Id3Parser;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import de.norvovik.utils.Log;
import de.norvovik.utils.SubTitleInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Map;

/**
 * A {@link BerlinuxPlayer.RendererBuilder} for HLS.
 */
public class ProofitHlsRendererBuilder implements BerlinuxPlayer.RendererBuilder, ManifestFetcher.ManifestCallback<HlsPlaylist> {

	private final String userAgent;
	private final String url;
	private final String contentId;
	/**
	 * Set by buildRenderers and read later by onManifest and onManifestError.
	 */
	private BerlinuxPlayer player;
	private BerlinuxPlayer.RendererBuilderCallback callback;
	/**
	 * May be null. Each entry gives a file path and a language name, and the array order sets the
	 * order of the text tracks.
	 */
	private final SubTitleInfo[] mSubtitles;

	public ProofitHlsRendererBuilder(String userAgent, String url, String contentId) {
		// With no subtitle infos, onManifest never builds a text renderer and leaves the text slot
		// of the renderer array empty.
		this(userAgent,url,contentId,null);
	}

	public ProofitHlsRendererBuilder(String userAgent, String url, String contentId, SubTitleInfo[] subTitles) {
		this.userAgent = userAgent;
		this.url = url;
		this.contentId = contentId;
		mSubtitles = subTitles;
	}

	@Override
	public void buildRenderers(BerlinuxPlayer player, BerlinuxPlayer.RendererBuilderCallback callback) {
		this.player = player;
		this.callback = callback;
		HlsPlaylistParser parser = new HlsPlaylistParser();
		ManifestFetcher<HlsPlaylist> playlistFetcher = new ManifestFetcher<>(parser, contentId, url, userAgent);
		// The playlist is loaded once, and the result comes back to this object through onManifest
		// or onManifestError.
		playlistFetcher.singleLoad(player.getMainHandler().getLooper(), this);
	}

	@Override
	public void onManifestError(String contentId, IOException e) {
		// The load failure goes straight to the player callback, and no renderers are delivered.
		callback.onRenderersError(e);
	}

	@Override
	public void onManifest(String contentId, HlsPlaylist manifest) {
		// The same meter instance is handed to both the data source and the chunk source.
		DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
		
		DataSource dataSource = new UriDataSource(userAgent, bandwidthMeter);
		HlsChunkSource chunkSource = new HlsChunkSource(dataSource, url, manifest, bandwidthMeter, null, 1);
		// Video, audio and metadata renderers all read from this one sample source.
		HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, true, 3);
		MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource, 
				MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, player.getMainHandler(), player, 50);
		MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);
		MetadataTrackRenderer<Map<String, Object>> id3Renderer = new MetadataTrackRenderer<>(sampleSource, new Id3Parser(), player.getId3MetadataRenderer(), player.getMainHandler().getLooper());
		TextTrackRenderer subTrackRenderer = null;
		ByteArrayMultiTrackSampleSource subTrackSampleSource = null;
		String[] subtitleList = null;
		// Null when no subtitle file could be read, and then no text renderer is created. Names are
		// listed only for the files that were read.
		ArrayList<String> subtitleListArray = new ArrayList<String>();
		// prepareSubtitles appends one language name to subtitleListArray for each buffer it
		// returns, in the same order, so name i labels buffer i.
		ArrayList<byte[]> subtitleByteBuffers = prepareSubtitles(subtitleListArray);
		// This checks mSubtitles and not the buffers. If infos were given but no file could be
		// read, subtitleList becomes an empty array rather than null.
		if (null != mSubtitles){
			subtitleList = new String[subtitleListArray.size()];
			subtitleList = subtitleListArray.toArray(subtitleList);
		}
		// The text renderer exists only when at least one buffer was read. Its sample source is
		// also handed to the callback, and stays null otherwise.
		if (null != subtitleByteBuffers && subtitleByteBuffers.size() > 0){
			subTrackSampleSource = new ByteArrayMultiTrackSampleSource(subtitleByteBuffers);
			subTrackRenderer = new TextTrackRenderer(subTrackSampleSource, this.player, this.player.getMainHandler().getLooper(),new SrtParser());
		}

		// Slots are indexed by the player's type constants. The text slot stays null when there
		// are no subtitles.
		TrackRenderer[] renderers = new TrackRenderer[BerlinuxPlayer.RENDERER_COUNT];
		renderers[BerlinuxPlayer.TYPE_VIDEO] = videoRenderer;
		renderers[BerlinuxPlayer.TYPE_AUDIO] = audioRenderer;
		renderers[BerlinuxPlayer.TYPE_METADATA] = id3Renderer;
		if (null != subTrackRenderer){
			renderers[BerlinuxPlayer.TYPE_TEXT] = subTrackRenderer;
		}
		String[][] renderTrackInfos = new String[BerlinuxPlayer.RENDERER_COUNT][];
		// Only slot 2 carries track names, one language per subtitle file that was read.
		renderTrackInfos[BerlinuxPlayer.TYPE_TEXT] = subtitleList;
		// Track names per slot, the renderers and the subtitle sample source (null when absent) go
		// to the callback together.
		callback.onRenderers(renderTrackInfos,null,renderers,subTrackSampleSource); 
	}

	/**
	 * Each listed file is read whole. Missing files are logged and skipped, and files that fail to
	 * read are skipped without a log entry. Null is returned both when no infos exist and when
	 * none could be read.
	 */
	private ArrayList<byte[]> prepareSubtitles(ArrayList<String> names){
		if (null == mSubtitles || 0 == mSubtitles.length){
			return null;
		}
		ArrayList<byte[]> buffers = new ArrayList<byte[]>();
		for (int idx=0; idx<mSubtitles.length; idx++){
			File subtitlefile = new File(mSubtitles[idx].aFilePath);
			if (subtitlefile.exists()){
				byte bytes[] = prepareSubtitleSrtFile(subtitlefile);
				if (null != bytes){
					buffers.add(bytes);
					names.add(mSubtitles[idx].aLanguage);
				}
			}else{
				Log.w(this,"File in subTitleInfo doesn´t exists.");
			}
		}

		if (buffers.size() <= 0){
			buffers = null;
		}
		return buffers;
	}

	/**
	 * Returns the whole file as bytes. It returns null for a null, missing or non-regular file,
	 * for any I/O error, and for a size that does not fit in an int.
	 */
	private byte[] prepareSubtitleSrtFile(File subTitleFile){
		if (null != subTitleFile && subTitleFile.exists() && subTitleFile.isFile()){
			RandomAccessFile inputFile = null;
			byte srtFile[];
			try{
				inputFile = new RandomAccessFile(subTitleFile,"r");
				long fileSize = inputFile.length();
				int fileSizeInt = (int)fileSize;
				// Example: a 2^31-byte file casts to -2147483648, which differs from the long
				// size, so the IOException is caught and null is returned.
				if (fileSizeInt != fileSize)
					throw new IOException("File size >= 2 GB");

				srtFile = new byte[fileSizeInt];
				inputFile.readFully(srtFile);
				return srtFile;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally{
				// Runs on both the success and the error paths, so the file is closed before
				// either return. A failure to close is only printed.
				try {
					if (null != inputFile)
						inputFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

}
