/*
 * Answers time queries over SRT cues stored as absolute start/end pairs. Event indices come from a
 * sorted copy of every start and end time. getText scans the unsorted pairs instead and joins the
 * text of every cue active at the given time, so overlapping cues are concatenated.
 */
package de.norvovik.player_impl;

import com.google.android.exoplayer.text.Subtitle;
import com.google.android.exoplayer.util.Assertions;
import com.google.android.exoplayer.util.Util;

import java.util.Arrays;

/**
 * A representation of the content of a subrip (.srt) file.
 */
public class SrtSubtitle implements Subtitle {

	private final String[] mTexts;
	private final long[] mTextTimes;
	/**
	 * Sorted copy used only for event indices. mTextTimes keeps the pair layout, where slots 2i
	 * and 2i+1 belong to mTexts[i].
	 */
	private final long[] mTextTimesSorted; 

	public SrtSubtitle(String[] text,long[] times){
		mTexts = text;
		mTextTimes = times;
		mTextTimesSorted = Arrays.copyOf(mTextTimes, mTextTimes.length);
		Arrays.sort(mTextTimesSorted);
	}

	@Override
	public long getStartTime() {
		return 0;		
	}

	@Override
	public int getNextEventTimeIndex(long timeUs) {
		Assertions.checkArgument(timeUs >= 0);
		// Finds the first event strictly after timeUs. With sorted {1,2,3} and time 2, the result
		// is index 2, and past the end it becomes -1.
		int index = Util.binarySearchCeil(mTextTimesSorted, timeUs, false, false);
		if (index >= mTextTimesSorted.length){
			index = -1; // there are no more events
		}
		return index;
	}

	@Override
	public int getEventTimeCount() {
		return mTextTimesSorted.length;
	}

	@Override
	public long getEventTime(int index) {
		Assertions.checkArgument(index >= 0);
		Assertions.checkArgument(index < mTextTimesSorted.length);
		return mTextTimesSorted[index];
	}

	@Override
	public long getLastEventTime() {
		return getEventTimeCount() == 0 ? -1 : mTextTimesSorted[mTextTimesSorted.length - 1];
	}

	@Override
	public String getText(long timeUs) {
		StringBuilder subText = new StringBuilder();
		int len;
		for (int i = 0;i<mTextTimes.length;i+=2){
			// Start is inclusive and end is exclusive, so at a cue's end time its text is gone.
			if (mTextTimes[i] <= timeUs && timeUs < mTextTimes[i+1]){
				subText.append(mTexts[i/2]);
			}
		}
		// One trailing newline is dropped, and null is returned when no cue covers timeUs.
		if ((len=subText.length())>0 && subText.charAt(len-1)=='\n'){
			len--;
		}
		return len == 0 ? null : subText.substring(0,len);
	}

}
