/*
 * Turns SRT text, read as UTF-8, into a SrtSubtitle. A cue is an optional identifier line, a
 * timing line holding start and end timestamps, then text lines up to a blank line. The text lines
 * are joined with "<br />" after optional entity decoding. Cue times are converted to
 * microseconds, shifted by startTimeUs, and packed as start/end pairs next to a parallel text
 * array.
 */
package de.norvovik.player_impl;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.text.Subtitle;
import com.google.android.exoplayer.text.SubtitleParser;

import de.norvovik.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses subrip files into {@link Subtitle}s.
 */
public class SrtParser implements SubtitleParser {

	/**
	 * Hours are optional, minutes and seconds run 00–59, and exactly three millisecond digits
	 * follow a comma, e.g. "01:02:03,450".
	 */
	private static final String SRT_TIMESTAMP_STRING = "(\\d+:)?[0-5]\\d:[0-5]\\d\\,\\d{3}";
	private static final Pattern SRT_TIMESTAMP = Pattern.compile(SRT_TIMESTAMP_STRING);
	/**
	 * Matches any line without "-->", so every non-timing line is taken as an identifier line.
	 */
	private static final String SRT_IDENTIFIER_STRING = "^(?!.*(-->)).*$";
	private static final Pattern SRT_IDENTIFIER = Pattern.compile(SRT_IDENTIFIER_STRING);
	private static final String SRT_SUBTITLE_IDX_STRING = "[0-9]"; 
	private static final Pattern SRT_SUBTITLE_IDX = Pattern.compile(SRT_SUBTITLE_IDX_STRING);

	private boolean mFilterTags;

	/**
	 * @param filterTags
	 *            decode HTML entities (i.e. {@code &lt;, &gt;, &nbsp;, &amp;}) in cue text
	 */
	public SrtParser(boolean filterTags) {
		mFilterTags = filterTags;
	}

	public SrtParser(){
		this(true);
	}

	@Override
	public boolean canParse(String mimeType) {
		// Only the exact MIME type "text/srt" is accepted.
		return "text/srt".equals(mimeType);
	}

	@Override
	public Subtitle parse(InputStream inputStream, String inputEncoding, long startTimeUs) throws IOException {
		ArrayList<SrtItem> subtitles = new ArrayList<SrtItem>();
		// Always decodes as UTF-8, whatever inputEncoding says.
		BufferedReader srtData = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));

		int lineCntr = 0;
		while(true){
			String curLine = srtData.readLine();
			if (null == curLine){
				break;
			}

			// a byte order mark before the first cue is no part of the text
			if (lineCntr == 0 && curLine.startsWith("\uFEFF"))
				curLine = curLine.substring(1);
			curLine = curLine.trim();
			lineCntr++;
			if (curLine.isEmpty()) {
				// an empty line also drops the line following it
				srtData.readLine();
				continue;
			}
			Matcher tagMatcher = null;
			String nextLine = "";
			String text = "";
			if (SRT_IDENTIFIER.matcher(curLine).find()){
				// The parsed value is discarded. A non-numeric identifier line throws
				// NumberFormatException and ends the whole parse.
				Integer.parseInt(curLine);	
				curLine = srtData.readLine();	
				lineCntr++;
			}else {
				Log.w(this,"Missing CaptionNumber at line " + lineCntr);
			}
			curLine = curLine.trim();
			// Both timestamps come from successive find calls on the timing line. "00:00:01,000
			// --> 00:00:02,500" gives 1000000 and 2500000 µs.
			tagMatcher = SRT_TIMESTAMP.matcher(curLine);
			if (!tagMatcher.find())
				throw new ParserException("Expected caption start time: " + curLine);
			long startTime = parseTimestampUs(tagMatcher.group());

			if (!tagMatcher.find()){
				throw new ParserException("Expected caption end time: " + curLine);
			}
			long endTime = parseTimestampUs(tagMatcher.group());

			while(null != (nextLine = srtData.readLine())){
				// A cue's text ends at the first line that is empty before trimming, or at the end
				// of input.
				if (nextLine.isEmpty())
					break;

				lineCntr++;
				if (null != text && !text.isEmpty()){
					text += "<br />";
				}
				text += processCueText(nextLine.trim());
			}

			SrtItem item = new SrtItem(startTime, endTime, text);
			subtitles.add(item);
		}
		srtData.close();
		inputStream.close();

		String[] texts = new String[subtitles.size()];
		// Cue i takes slots 2i (start) and 2i+1 (end), e.g. cue 1 uses 2 and 3.
		long[] textTimes = new long[subtitles.size()*2];
		for (int idx = 0;idx < subtitles.size();idx++){
			int startIdx = idx << 1;
			int endIdx = startIdx + 1;
			SrtItem itm = subtitles.get(idx);
			textTimes[startIdx] = startTimeUs + itm.startTime;
			textTimes[endIdx] = startTimeUs + itm.endTime;
			texts[idx] = itm.text;
		}

		return (new SrtSubtitle(texts,textTimes));
	}

	/**
	 * Minutes and hours fold in base 60, and then milliseconds are added. "01:02:03,450" gives
	 * 3723 s, then (3723*1000+450)*1000 = 3723450000 µs.
	 */
	private static long parseTimestampUs(String s) throws NumberFormatException {
		if (!s.matches(SRT_TIMESTAMP_STRING)){
			throw new NumberFormatException("has invalid format");
		}

		String[] elements = s.split("\\,", 2);
		long value = 0;
		String [] timestamp = elements[0].split(":");
		for (String timeElement:timestamp)
			value = value * 60L + Long.parseLong(timeElement);

		value = (value * 1000L + Long.parseLong(elements[1]))*1000L; /* convert seconds to us! */
		return value;
	}

	/**
	 * Protected so subclasses can change cue text. &amp; is decoded last, so "&amp;lt;" becomes
	 * "&lt;" and not "<".
	 */
	protected String processCueText(String cueText) {
		// decode HTML entities
		if (mFilterTags)
			cueText = cueText.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&nbsp;", " ").replaceAll("&amp;", "&");
		return cueText;
	}

	/**
	 * One cue, with times relative to the start of the file, before the startTimeUs offset is
	 * added.
	 */
	private static class SrtItem{
		public final long startTime;
		public final long endTime;
		public final String text;

		public SrtItem(long startTime,long endTime,String text){
			this.startTime = startTime;
			this.endTime = endTime;
			this.text = text;
		}
	}


}
