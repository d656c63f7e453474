/*
 * Writes a stream into a named cache entry under a temporary folder, reads the file back through
 * the same entry and key, and expects write to return null for an entry that was never added. It
 * runs as plain JUnit, with a real file system and no Robolectric. closeAll releases the manager
 * before the folder rule deletes the folder.
 */
package android.nirvana.core.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DiskManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writtenFileIsFoundUnderItsEntryAndUnknownEntryGivesNull() throws Throwable {
        DiskManager manager = new DiskManager();
        manager.setDirectory(folder.getRoot().getAbsolutePath());
        // 1024 * 1024 = 1,048,576, well above the 11-byte body written below.
        manager.addEntry("pages", 1024 * 1024);

        byte[] body = "hello cache".getBytes(StandardCharsets.UTF_8);
        manager.write("pages", "home_page", new ByteArrayInputStream(body));

        assertEquals("hello cache", new String(Files.readAllBytes(manager.getFile("pages", "home_page").toPath()), StandardCharsets.UTF_8));
        // "unknown" was never added with addEntry, and this null result is the only sign of that.
        assertNull(manager.write("unknown", "home_page", new ByteArrayInputStream(body)));
        manager.closeAll();
    }
}
