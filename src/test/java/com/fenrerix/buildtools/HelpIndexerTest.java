/*
 * Tests HelpIndexer.main, which takes alternating locale and folder arguments and writes a
 * .helpindex file into each folder. The tests read that file through AppleHelpConverterTest.find.
 * One test checks that each index carries its own locale, pages and anchors. The other checks that
 * a large amount of verbose tool output does not stall the run, and that a missing folder ends in
 * an IOException.
 */
package com.fenrerix.buildtools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class HelpIndexerTest {
    @TempDir
    Path tmp;

    @Test
    public void indexesEachBookWithItsLocale() throws Exception {
        final Path english = Files.createDirectories(tmp.resolve("en book"));
        final Path german = Files.createDirectories(tmp.resolve("de book"));
        Files.writeString(Files.createDirectories(english.resolve("sub")).resolve("p.html"), "<html><head><title>Page</title></head><body><a name=\"english\"></a></body></html>");
        Files.writeString(german.resolve("s.html"), "<html><head><title>Seite</title></head><body><a name=\"german\"></a></body></html>");
        // Both folder names contain a space, and the pairs are given as locale then folder.
        HelpIndexer.main(new String[] {"en", english.toString(), "de", german.toString()});
        final String englishIndex = AppleHelpConverterTest.find(english, ".helpindex");
        // The first line holds the locale. The lines checked below are tab-separated: path then
        // title for a page, and anchor then path for an anchor, with a forward slash in the path.
        assertTrue(englishIndex.startsWith("en\n"));
        assertTrue(englishIndex.contains("\tsub/p.html\tPage\n"));
        assertTrue(englishIndex.contains("\tenglish\tsub/p.html\n"));
        assertFalse(englishIndex.contains("german"));
        final String germanIndex = AppleHelpConverterTest.find(german, ".helpindex");
        assertTrue(germanIndex.startsWith("de\n"));
        assertTrue(germanIndex.contains("\tgerman\ts.html\n"));
        assertFalse(germanIndex.contains("english"));
    }

    @Test
    public void drainsVerboseOutputAndFailsWhenHiutilFails() throws Exception {
        // hiutil -v prints a line per page: 1000 pages fill more than a 64 KB pipe.
        final Path book = Files.createDirectories(tmp.resolve("book"));
        for (int i = 0; i < 1000; i++) {
            Files.writeString(book.resolve("how-to-organize-your-music-library-with-playlists-topic-" + i + ".html"), "<html><head><title>Topic</title></head></html>");
        }
        // If the output were left unread, the child process could block on a full pipe and main
        // would never return. The preemptive timeout turns that hang into a test failure.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> HelpIndexer.main(new String[] {"en", book.toString()}));
        assertTrue(AppleHelpConverterTest.find(book, ".helpindex").contains("topic-999.html"));
        // A folder that does not exist makes the indexing tool fail, and main is expected to
        // report this as an IOException.
        assertThrows(IOException.class, () -> HelpIndexer.main(new String[] {"en", tmp.resolve("missing").toString()}));
    }
}
