/*
 * Feeds SRT text to SrtParser as UTF-8 bytes and checks the resulting Subtitle's event times in
 * microseconds, its text at given times, its warnings and its exceptions. The boolean passed to
 * parse decides whether HTML entities are decoded, as the entity test shows. Cues given in the
 * file out of time order are checked to be merged into sorted event times, with overlapping texts
 * joined.
 */
package de.norvovik.player_impl;

import static org.junit.Assert.*;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.text.Subtitle;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SrtParserTest {

    private static Subtitle parse(boolean filterTags, String srt) throws Exception {
        return new SrtParser(filterTags).parse(
                new ByteArrayInputStream(srt.getBytes(StandardCharsets.UTF_8)), "UTF-8", 0);
    }

    @Test
    public void parsesNumberedAndUnnumberedCues() throws Exception {
        // Three cues: 1.0 to 2.5 s, an unnumbered cue in the short MM:SS,mmm form from 3.0 to 4.0
        // s, and 3600 to 3601 s. Each cue gives a start and an end, so six event times in all.
        Subtitle s = parse(true, "1\n00:00:01,000 --> 00:00:02,500\nHallo\n  Welt  \n\n"
                + "00:03,000 --> 00:04,000\nohne Nummer\n\n"
                + "3\n01:00:00,000 --> 01:00:01,000\nspät\n");
        assertEquals(6, s.getEventTimeCount());
        assertEquals(2_500_000L, s.getEventTime(1));
        assertEquals(3_000_000L, s.getEventTime(2));
        // 01:00:01,000 is 3601 s, which is 3,601,000,000 µs.
        assertEquals(3_601_000_000L, s.getLastEventTime());
        // The lines are joined by "<br />", and the spaces around "  Welt  " are trimmed.
        assertEquals("Hallo<br />Welt", s.getText(1_000_000));
        assertEquals("ohne Nummer", s.getText(3_500_000));
        assertEquals("spät", s.getText(3_600_000_000L));
        // A missing cue number is only logged under the tag SrtParser, and parsing goes on.
        assertTrue(ShadowLog.getLogsForTag("SrtParser").get(0).msg.contains("Missing CaptionNumber"));
        // A leading byte order mark is skipped.
        assertEquals("mit BOM", parse(true, "\uFEFF1\n00:00:01,000 --> 00:00:02,000\nmit BOM\n").getText(1_000_000));
    }

    @Test
    public void entitiesDecodedOnlyWhenFiltering() throws Exception {
        String srt = "1\n00:00:00,000 --> 00:00:01,000\n&lt;b&gt;Tom&nbsp;&amp;&nbsp;Jerry &amp;lt;\n";
        // Entities are decoded in a single pass, so &amp;lt; becomes &lt; and not <, and &nbsp;
        // becomes a plain space.
        assertEquals("<b>Tom & Jerry &lt;", parse(true, srt).getText(0));
        assertEquals("&lt;b&gt;Tom&nbsp;&amp;&nbsp;Jerry &amp;lt;", parse(false, srt).getText(0));
    }

    @Test
    public void malformedCuesThrow() {
        // A cue number that is not numeric fails with NumberFormatException, not with
        // ParserException.
        assertThrows(NumberFormatException.class, () -> parse(true, "eins\n00:00:01,000 --> 00:00:02,000\nx\n"));
        // The minutes value 60 is out of range, the next case has only two millisecond digits, and
        // the last has no end time.
        assertThrows(ParserException.class, () -> parse(true, "1\n00:60:00,000 --> 00:61:00,000\nx\n"));
        assertThrows(ParserException.class, () -> parse(true, "1\n00:00:01,00 --> 00:00:02,000\nx\n"));
        assertThrows(ParserException.class, () -> parse(true, "1\n00:00:01,000 -->\nx\n"));
    }

    @Test
    public void eventsAndTextOverTime() throws Exception {
        // file order B then A; A starts first
        Subtitle s = parse(true, "1\n00:00:05,000 --> 00:00:20,000\nB\n\n2\n00:00:00,000 --> 00:00:10,000\nA\n");
        assertEquals(0L, s.getEventTime(0));
        assertEquals(5_000_000L, s.getEventTime(1));
        assertEquals(10_000_000L, s.getEventTime(2));
        // The next event after a time is the first one strictly later: 0 gives index 1 (5 s), 7 s
        // gives index 2 (10 s), and 20 s gives -1 because no event follows.
        assertEquals(1, s.getNextEventTimeIndex(0));
        assertEquals(2, s.getNextEventTimeIndex(7_000_000));
        assertEquals(-1, s.getNextEventTimeIndex(20_000_000));
        assertEquals("A", s.getText(0));
        // At 5 s both cues are active, and their texts are joined in file order with no separator.
        assertEquals("BA", s.getText(5_000_000));
        // At 10 s cue A has ended, so an end time is exclusive.
        assertEquals("B", s.getText(10_000_000));
        assertNull(s.getText(20_000_000));

        // Empty input yields no events, so the last event time is -1 and there is no text.
        Subtitle empty = parse(true, "");
        assertEquals(-1L, empty.getLastEventTime());
        assertEquals(-1, empty.getNextEventTimeIndex(0));
        assertNull(empty.getText(0));
    }
}
