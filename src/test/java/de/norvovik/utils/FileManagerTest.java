/*
 * Tests FileManager's singleton root and its static file helpers under Robolectric. prepare clears
 * the private static instance by reflection and reruns the application's onCreate; the tests
 * expect this to set up the root afresh as a "tmp" folder inside the app's external Downloads
 * files directory. Every test then works inside root with nested paths, and these tests assert
 * that writes, copies and moves to paths whose parent directories do not yet exist succeed. The
 * last test clears the instance without onCreate to check the fallback root.
 */
package de.norvovik.utils;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    private File root;

    /** The instance outlives a test; drop it and let the app prepare its tmp root afresh. */
    @Before
    public void prepare() throws Exception {
        Field f = FileManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        // The static field is set to null, so the next getInstance call starts over.
        f.set(null, null);
        RuntimeEnvironment.getApplication().onCreate();
        root = FileManager.getInstance().getRoot();
    }

    private static String text(File f) throws Exception {
        return FileManager.getContent(f).toString();
    }

    @Test
    public void rootIsTheAppsFreshTmpFolderAndHoldsTempFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File tmp = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tmp");
        assertEquals(tmp, root);
        // The file written here should vanish when prepare runs again.
        File stale = new File(root, "old/stale.txt");
        assertTrue(FileManager.putContent(stale, "x"));
        prepare();
        assertEquals(tmp, root);
        assertTrue(root.isDirectory());
        assertFalse(stale.exists());

        // Temp files go directly into root with the given prefix and suffix.
        File file = FileManager.getInstance().createTempFile("sub_", ".srt");
        assertTrue(file.isFile());
        assertEquals(root, file.getParentFile());
        assertTrue(file.getName().startsWith("sub_") && file.getName().endsWith(".srt"));
        File dir = FileManager.getInstance().createTempDirectory();
        assertTrue(dir.isDirectory());
        assertEquals(root, dir.getParentFile());
    }

    @Test
    public void contentRoundTripsAndCopies() throws Exception {
        File f = new File(root, "a/b/c.txt");
        assertTrue(FileManager.putContent(f, "erste Zeile\nzweite"));
        assertEquals("erste Zeile\nzweite", text(f));
        // A shorter second write replaces the content entirely and leaves no tail of the old one.
        assertTrue(FileManager.putContent(f, "kurz"));
        assertEquals("kurz", text(f));

        // larger than the 64 KiB copy buffer
        String big = "0123456789abcdef".repeat(10000);
        File g = new File(root, "d/big.txt");
        // 16 characters × 10000 = 160,000 bytes, well above 65,536.
        assertTrue(FileManager.putContent(g, new ByteArrayInputStream(big.getBytes(StandardCharsets.US_ASCII))));
        assertEquals(big, text(g));

        File h = new File(root, "x/y/copy.txt");
        assertTrue(FileManager.copy(g, h));
        assertEquals(big, text(h));
        // Copying onto an existing file overwrites it.
        assertTrue(FileManager.copy(f, h));
        assertEquals("kurz", text(h));
        // A missing source gives false and leaves the destination as it was.
        assertFalse(FileManager.copy(new File(root, "missing"), h));
        assertEquals("kurz", text(h));
    }

    @Test
    public void moveAndDeleteRecursive() throws Exception {
        File a = new File(root, "m/a.txt");
        File b = new File(root, "n/o/b.txt");
        FileManager.putContent(a, "neu");
        FileManager.putContent(b, "alt");
        // With false as the third argument, moving onto an existing file fails and leaves both
        // files untouched; with true, the move replaces the target.
        assertFalse(FileManager.move(a, b, false));
        assertTrue(a.exists());
        assertEquals("alt", text(b));
        assertTrue(FileManager.move(a, b, true));
        assertFalse(a.exists());
        assertEquals("neu", text(b));
        // The source is already gone, so the move fails.
        assertFalse(FileManager.move(a, b, true));
        File c = new File(root, "p/q/c.txt");
        assertTrue(FileManager.move(b, c, false));
        assertEquals("neu", text(c));

        File tree = new File(root, "tree");
        FileManager.putContent(new File(tree, "f1"), "1");
        FileManager.putContent(new File(tree, "d/e/f2"), "2");
        assertTrue(new File(tree, "d/empty").mkdir());
        // Deletes nested files and an empty directory; deleting a path that is already absent
        // counts as success, and null gives false.
        assertTrue(FileManager.deleteRecursive(tree));
        assertFalse(tree.exists());
        assertTrue(FileManager.deleteRecursive(tree));
        assertFalse(FileManager.deleteRecursive(null));
        assertTrue(root.isDirectory());

        // a failed mkdir removes only what it would have made
        File blocker = new File(root, "datei");
        FileManager.putContent(blocker, "bleibt");
        // The parent "datei" is a file, so the directories cannot be made.
        assertFalse(FileManager.mkdir(new File(blocker, "a/b")));
        assertEquals("bleibt", text(blocker));
    }

    @Test
    public void unpreparedRootIsOwnFolderInSystemTemp() throws Exception {
        Field f = FileManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Only the instance is cleared this time, without onCreate, so getInstance has to make its
        // own root.
        f.set(null, null);
        File own = FileManager.getInstance().getRoot();
        // Both paths are made canonical so that a symlinked or relative tmpdir still compares
        // correctly; the root must be its own folder, not tmpdir itself.
        assertNotEquals(new File(System.getProperty("java.io.tmpdir")).getCanonicalFile(), own.getCanonicalFile());
        assertTrue(own.isDirectory());
        // destroy removes the root folder.
        FileManager.destroy();
        assertFalse(own.exists());
    }
}
