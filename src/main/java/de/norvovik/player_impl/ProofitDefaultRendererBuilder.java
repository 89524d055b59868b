/*
 * Builds the player's renderers for one media Uri. Video and audio renderers read from one shared
 * DefaultSampleSource. Subtitle files, loaded fully into memory, feed a
 * ByteArrayMultiTrackSampleSource behind a TextTrackRenderer with an SrtParser. Renderers,
 * subtitle language names and the text source reach the player's callback in a single call, with
 * the text slot and text source left null when no subtitle could be read.
 */
package de.norvovik.player_impl;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.source.DefaultSampleSource;
import com.google.android.exoplayer.source.FrameworkSampleExtractor;
import com.google.android.exoplayer.text.TextTrackRenderer;

import de.norvovik.utils.Log;
import de.norvovik.utils.SubTitleInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * A {@link BerlinuxPlayer.RendererBuilder}.
 */
public class ProofitDefaultRendererBuilder implements  BerlinuxPlayer.RendererBuilder  {
  private final Context mContext;
  private final Uri mMediaUri;
  private final SubTitleInfo [] mSubtitles;

  /**
   *
   * @param context Context.
   * @param mediaUri Uri of the media.
   * @param textView Debug text view (unused).
   */
  public ProofitDefaultRendererBuilder(Context context, Uri mediaUri, TextView textView) {
    // With null subtitles, prepareSubtitles returns null and no text renderer is created.
    this(context, mediaUri, null, textView);
  }

  /**
   * Constructor.
   */
  public ProofitDefaultRendererBuilder(Context context, Uri mediaUri, SubTitleInfo[] subTitleInfo, TextView textView) {
    // The TextView argument is neither stored nor used.
    mContext = context;
    mMediaUri = mediaUri;
    mSubtitles = subTitleInfo;
  }

  @Override
  public void buildRenderers(BerlinuxPlayer player, BerlinuxPlayer.RendererBuilderCallback callback) {

    // Build the video renderer.
    DefaultSampleSource sampleSource = new DefaultSampleSource(
        new FrameworkSampleExtractor(mContext, mMediaUri, null),
        2);

    MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(
        sampleSource,
        null,
        true,
        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
        5000,
        null,
        player.getMainHandler(),
        player,
        50);

    // Build the audio renderer.
    MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(
        sampleSource,
        null,
        true,
        player.getMainHandler(),
        player);

    // Build the subTitle renderer.
    TrackRenderer textRenderer = null;
    String [] aNamesOfTextTracks = null;

    ByteArrayMultiTrackSampleSource textSource = null;
    // Names and tracks are taken only from files that exist and could be read, so their indexes
    // match.
    ArrayList<String> aNamesOfSubtitles = new ArrayList<String>();
    ArrayList<byte []> textTracks = prepareSubtitles(aNamesOfSubtitles);

    // If subtitles were given but none could be read, this yields an empty array while textSource
    // stays null. For example, two entries with only the second file present give a one-element
    // array holding the second language, which matches track 0.
    if (mSubtitles != null) {
      aNamesOfTextTracks = new String[aNamesOfSubtitles.size()];
      aNamesOfTextTracks = aNamesOfSubtitles.toArray(aNamesOfTextTracks);
    }

    if (textTracks != null && textTracks.size() > 0) {
      textSource = new ByteArrayMultiTrackSampleSource(textTracks);
      textRenderer = new TextTrackRenderer(textSource, player, player.getMainHandler().getLooper(), new SrtParser());
    }

    // Invoke the callback; slots: 0 video, 1 audio, 2 text.
    TrackRenderer[] renderers = new TrackRenderer[BerlinuxPlayer.RENDERER_COUNT];
    // Slots are indexed by the player's type constants; the text slot stays null when no subtitles
    // were loaded.
    renderers[BerlinuxPlayer.TYPE_VIDEO] = videoRenderer;
    renderers[BerlinuxPlayer.TYPE_AUDIO] = audioRenderer;

    if (textRenderer != null) {
      renderers[BerlinuxPlayer.TYPE_TEXT] = textRenderer;
    }

    // Only the text slot gets names; the video and audio entries stay null.
    String [][] aTrackNames = new String[BerlinuxPlayer.RENDERER_COUNT][];
    aTrackNames[BerlinuxPlayer.TYPE_TEXT] = aNamesOfTextTracks;
    // textSource is null when there are no text tracks.
    callback.onRenderers(aTrackNames, null, renderers, textSource);
  }


  /**
   * Reads each existing subtitle file in order and appends its language to names only when its
   * bytes were read, so names.get(i) labels element i of the returned list. Returns null rather
   * than an empty list when nothing was read.
   */
  private ArrayList<byte[]> prepareSubtitles(ArrayList<String> names) {
    if (mSubtitles == null || mSubtitles.length == 0)
      return null;

    ArrayList<byte[]> textTracks = new ArrayList<byte[]>();
    for (SubTitleInfo subTitleInfo: mSubtitles) {
      File subTitleFile = new File(subTitleInfo.aFilePath);
      if (subTitleFile.exists()) {
        byte [] subtitle = prepareSubtitleSrtFile(subTitleFile);
        if (subtitle != null) {
          textTracks.add(subtitle);
          names.add(subTitleInfo.aLanguage);
        }
      } else {
        Log.w(this, "File in subTitleInfo doesn´t exists.");
      }
    }

    return (textTracks.size() > 0) ? textTracks : null;
  }

  /**
   * Returns the file's full contents, or null when the file is absent, is not a regular file, or
   * cannot be read.
   */
  private byte [] prepareSubtitleSrtFile(File f) {
    if (f == null || !f.exists() || !f.isFile()) return null;

    byte[] data = null;
    RandomAccessFile file = null;

    try {
      file = new RandomAccessFile(f, "r");

      final long longlength = file.length();
      final int length = (int) longlength;
      // The cast truncates sizes of 2^31 bytes or more. For example, 3,000,000,000 bytes becomes a
      // negative int, the comparison fails, and the IOException turns the result into null.
      if (length != longlength) throw new IOException("File size >= 2 GB");

      data = new byte[length];
      file.readFully(data);

    } catch (FileNotFoundException e) {
      // Opening the file is what fails here, before data is assigned, so the result stays null.
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
      // Clears an array allocated before readFully failed, so a partly filled buffer is never
      // returned.
      data = null;
    } finally {
      try {
        // Runs on every path, so the file is closed whether or not reading succeeded.
        if(file != null) file.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return data;
  }

}
