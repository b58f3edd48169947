package com.fenrerix.buildtools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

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
        HelpIndexer.main(new String[] {"en", english.toString(), "de", german.toString()});
        final String englishIndex = AppleHelpConverterTest.find(english, ".helpindex");
        assertTrue(englishIndex.startsWith("en\n"));
        assertTrue(englishIndex.contains("\tsub/p.html\tPage\n"));
        assertTrue(englishIndex.contains("\tenglish\tsub/p.html\n"));
        assertFalse(englishIndex.contains("german"));
        final String germanIndex = AppleHelpConverterTest.find(german, ".helpindex");
        assertTrue(germanIndex.startsWith("de\n"));
        assertTrue(germanIndex.contains("\tgerman\ts.html\n"));
        assertFalse(germanIndex.contains("english"));
    }
}
