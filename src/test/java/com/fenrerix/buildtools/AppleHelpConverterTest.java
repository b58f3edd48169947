/*
 * Tests AppleHelpConverter.main by writing small XHTML help books into a temporary folder, running
 * the converter on each folder, and then checking the rewritten pages and the generated .hhp and
 * .hhc files. page writes each test page with a fixed XHTML 1.0 prologue around a given title and
 * body. bookId converts an empty English book first and reads back the Title= line, which the
 * tests then use as the bookID in help:anchor links. find returns the single top-level file with a
 * given ending and fails the test if there are none or more than one.
 */
package com.fenrerix.buildtools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AppleHelpConverterTest {
    @TempDir
    Path tmp;

    @Test
    public void convertsBookInPlace() throws Exception {
        // The book ID comes from a separate "id/English" folder, so that conversion writes no .hhp
        // into dir and find(dir, ".hhp") still sees exactly one.
        final String id = bookId();
        final Path dir = tmp.resolve("English");
        // The "start" and "details" anchors sit in pages at different depths, so resolving each
        // cross link has to give a relative path: "sub/p.html" from the root and "../index.html"
        // from the subfolder.
        page(dir.resolve("index.html"), "Start", "<div id=\"banner\"><a name=\"start\"></a></div>"
                + "<p>Caf&eacute;&nbsp;&rarr; &mdash;</p><a href=\"help:anchor=details bookID='" + id + "'\">x</a>");
        page(dir.resolve("sub/p.html"), "Details", "<div id=\"frame\"><a name=\"details\"></a></div>"
                + "<p>\u00fc</p><a href=\"help:anchor=start bookID='" + id + "'\">x</a>");
        AppleHelpConverter.main(new String[] {dir.toString()});
        assertTrue(Files.readString(dir.resolve("index.html")).contains("href=\"sub/p.html\""));
        final String sub = Files.readString(dir.resolve("sub/p.html"));
        assertTrue(sub.contains("href=\"../index.html\""));
        // The non-ASCII character U+00FC must come out as the numeric reference &#252;.
        assertTrue(sub.contains("<p>&#252;</p>"));
        final String hhp = find(dir, ".hhp");
        // The folder name English chooses the 0x409 language line.
        assertTrue(hhp.contains("Language=0x409 English (United States)\n"));
        // Only the part after [FILES] is searched, and the file list there separates folders with
        // a backslash.
        assertTrue(hhp.substring(hhp.indexOf("[FILES]")).contains("\nsub\\p.html\n"));
        assertTrue(find(dir, ".hhc").contains("</UL>"));
    }

    @Test
    public void writesTopicLists() throws Exception {
        final Path dir = tmp.resolve("English");
        // Two topic lists are linked: Tips is anchored by two pages and Solo by only one.
        page(dir.resolve("index.html"), "Start",
                "<a href=\"help:topic_list=Tips template='tpl.html' Other='All &amp; Tips' stylesheet='x.css'\">x</a>"
                + "<a href=\"help:topic_list=Solo template='tpl.html' Other='Solo' stylesheet='x.css'\">y</a>");
        page(dir.resolve("a.html"), "Zulu &amp; Co", "<div id=\"frame\"><a name=\"Tips\"></a></div>");
        page(dir.resolve("b.html"), "alpha", "<div id=\"frame\"><a name=\"Tips\"></a></div>");
        page(dir.resolve("c.html"), "Only", "<div id=\"frame\"><a name=\"Solo\"></a></div>");
        // The template's placeholder words are expected to be replaced by the Other title, the
        // stylesheet and one paragraph for each page.
        page(dir.resolve("tpl.html"), "AppleTopicListOther", "<link rel=\"stylesheet\" href=\"AppleTopicListCSS\"/>\n"
                + "<p><a href=\"AppleTopicListURL\">AppleTopicListItemTitle</a></p>\n");
        AppleHelpConverter.main(new String[] {dir.toString()});
        final String tips = Files.readString(dir.resolve("Tips.html"));
        assertTrue(tips.contains("<title>All &amp; Tips</title>"));
        assertTrue(tips.contains("href=\"x.css\""));
        // alpha is expected before Zulu, although 'Z' sorts before 'a' in a case-sensitive
        // comparison.
        assertTrue(tips.contains("<p><a href=\"b.html\">alpha</a></p><p><a href=\"a.html\">Zulu &amp; Co</a></p>"));
        final String index = Files.readString(dir.resolve("index.html"));
        assertTrue(index.contains("<a href=\"Tips.html\">x</a>"));
        assertTrue(index.contains("<a href=\"Solo.html\">y</a>"));
        assertTrue(find(dir, ".hhp").contains("\nTips.html\n"));
        final String hhc = find(dir, ".hhc");
        // In the .hhc the title's &amp; is expected as a plain &.
        assertTrue(hhc.contains("<param name=\"Name\" value=\"All & Tips\">"));
        assertTrue(hhc.indexOf("value=\"b.html\"") < hhc.indexOf("value=\"a.html\""));
    }

    @Test
    public void leavesUnmatchedLinksAndSkipsMissingFolders() throws Exception {
        final String id = bookId();
        final Path dir = tmp.resolve("English");
        // "twice" is anchored in two pages and "once" names a different bookID, so both links are
        // expected to stay unchanged.
        final String links = "<a href=\"help:anchor=twice bookID='" + id + "'\">x</a>"
                + "<a href=\"help:anchor=once bookID='Another Book'\">y</a>";
        page(dir.resolve("index.html"), "Start", links);
        page(dir.resolve("a.html"), "A", "<div id=\"frame\"><a name=\"twice\"></a><a name=\"once\"></a></div>");
        page(dir.resolve("b.html"), "B", "<div id=\"frame\"><a name=\"twice\"></a></div>");
        AppleHelpConverter.main(new String[] {dir.toString()});
        assertTrue(Files.readString(dir.resolve("index.html")).contains(links));

        final Path missing = tmp.resolve("missing");
        final Path french = tmp.resolve("French");
        page(french.resolve("index.html"), "Accueil", "");
        // A folder that does not exist is given before a real one: it must not be created, and the
        // French book after it must still be converted.
        AppleHelpConverter.main(new String[] {missing.toString(), french.toString()});
        assertFalse(Files.exists(missing));
        assertTrue(find(french, ".hhp").contains("Language=0x40C French\n"));
    }

    /** Converts an empty English book; the book ID is the .hhp's title. */
    private String bookId() throws Exception {
        final Path dir = Files.createDirectories(tmp.resolve("id/English"));
        AppleHelpConverter.main(new String[] {dir.toString()});
        // MULTILINE makes ^ and $ match at each line, so the Title line is found anywhere in the
        // file.
        final Matcher matcher = Pattern.compile("^Title=(.*)$", Pattern.MULTILINE).matcher(find(dir, ".hhp"));
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    private static void page(final Path file, final String title, final String body) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" "
                + "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title + "</title></head><body>\n"
                + body + "</body></html>\n");
    }

    /** The content of the one file in dir whose name ends with ending. */
    static String find(final Path dir, final String ending) throws IOException {
        String found = null;
        // listFiles is not recursive, so only files directly in dir are searched.
        for (final File file : dir.toFile().listFiles()) {
            if (file.getName().endsWith(ending)) {
                // A second match fails here, which enforces that only one file has the ending.
                assertNull(found);
                found = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
            }
        }
        assertNotNull(found, "no file ending with " + ending);
        return found;
    }
}
