/*
 * Turns a directory tree of XHTML help pages into the source files of an HTML Help project. Each
 * page is parsed on construction, which records its title and registers it, through a map shared
 * by all pages, with the named anchors in its banner and frame divs and with the topic-list
 * properties its links carry. After the whole tree is parsed, each topic-list anchor is written
 * out as a page from a template and listed in the .hhc contents file. Then every page, generated
 * ones included, is rewritten in place so help: links become relative paths, and is listed in the
 * .hhp project file. Parsing must finish before anything is written, because link rewriting and
 * topic lists need the complete anchor map.
 */
package com.fenrerix.buildtools;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.NodeFactory;
import nu.xom.Nodes;
import nu.xom.ParsingException;
import nu.xom.XPathContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class AppleHelpConverter {
    /**
     * Prefix of XHTML 1 DTD system identifiers; a matching identifier is served from a classpath
     * resource instead of being fetched from that address.
     */
    private static final String XHTML1_DTD_PATH = "http://www.w3.org/TR/xhtml1/DTD/";
    private static final Logger LOG = LoggerFactory.getLogger(AppleHelpConverter.class);

    /**
     * Shared by all pages: one Anchor per name, created on first use by getAnchor, so a name seen
     * on several pages collects all of them.
     */
    private Map<String, Anchor> anchors = new HashMap<>();
    /**
     * Every parsed page in parse order; topic-list pages generated later are appended, so they are
     * also filtered and listed in the .hhp file.
     */
    private List<Page> pages = new ArrayList<>();
    private File baseDir;
    /**
     * Default topic, relative to baseDir; written into both the .hhc header and the .hhp file.
     */
    private String firstFile = "beaTunesHelp.html";
    /**
     * Must equal the bookID in help:anchor links for them to be rewritten.
     */
    private String bookId = "beaTunes Help";
    /**
     * Base name of the generated .hhc, .hhp and .chm files and title of the book.
     */
    private String hhName = "beaTunes Help";
    /**
     * Written verbatim as the Language entry of the .hhp file.
     */
    private String language = "0x409 English (United States)";


    /**
     * Each argument is a help book directory, converted with a fresh converter so no anchors or
     * pages carry over between books.
     */
    public static void main(final String[] args) throws IOException, ParsingException, SAXException {
        for (final String s : args) {
            final AppleHelpConverter converter = new AppleHelpConverter(new File(s));
            converter.filter(new File(s));
        }
    }

    /**
     * hhName defaults to the directory's own name, while bookId and language keep their English
     * defaults. A path containing English, French or German picks that language's book name and
     * code instead, checked in that order and over the whole path string, so a parent folder's
     * name counts too.
     */
    public AppleHelpConverter(final File baseDir) {
        this.baseDir = baseDir;
        this.hhName = baseDir.getName();
        if (baseDir.toString().contains("English")) {
            bookId = "beaTunes Help";
            hhName = "beaTunes Help";
            language = "0x409 English (United States)";
        }
        else if (baseDir.toString().contains("French")) {
            bookId = "Aide beaTunes";
            hhName = "Aide beaTunes";
            language = "0x40C French";
        }
        else if (baseDir.toString().contains("German")) {
            bookId = "beaTunes Hilfe";
            hhName = "beaTunes Hilfe";
            language = "0x407 German";
        }
    }

    /**
     * Returns a new SAX reader whose resolver serves XHTML 1 DTDs locally; for any other entity it
     * returns null, which leaves resolution to the parser's default.
     */
    public XMLReader getEntityResolvingReader() throws SAXException {
        final EntityResolver er = new EntityResolver() {
            @Override
            public InputSource resolveEntity(final String publicId, final String systemId) {
                if (systemId != null && systemId.startsWith(XHTML1_DTD_PATH)) {
                    final InputSource inputSource = new InputSource();
                    inputSource.setPublicId(publicId);
                    inputSource.setSystemId(systemId);
                    // The rest of the system ID after the prefix is the resource name, e.g. an ID
                    // ending in DTD/xhtml1-strict.dtd gives xhtml1-strict.dtd. It is looked up
                    // relative to this class's package because it has no leading slash.
                    inputSource.setByteStream(getClass().getResourceAsStream(systemId.substring(XHTML1_DTD_PATH.length())));
                    return inputSource;
                }
                return null;
            }
        };
        final XMLReader xr = XMLReaderFactory.createXMLReader();
        xr.setEntityResolver(er);
        return xr;
    }

    /**
     * Get-or-create, so all pages that mention a name share one Anchor with its page list and
     * properties.
     */
    private Anchor getAnchor(final String name) {
        Anchor anchor;
        if (anchors.containsKey(name)) {
            anchor = anchors.get(name);
        } else {
            anchor = new Anchor(name);
            anchors.put(name, anchor);
        }
        return anchor;
    }

    /**
     * Parses the tree first, then writes the .hhc and .hhp files into baseDir; if dir is missing
     * or not a directory, parseDir only logs and nothing is written.
     */
    private void filter(final File dir) throws IOException, ParsingException, SAXException {
        parseDir(dir);
        if (dir.exists() && dir.isDirectory()) {
            final File hhcFile = new File(baseDir, hhName + ".hhc");
            Writer hhcWriter = null;
            try {
                // Written in ISO-8859-1, matching the charset the header declares.
                hhcWriter = new OutputStreamWriter(new FileOutputStream(hhcFile), "ISO-8859-1");
                // The header opens the list with an entry for the default topic, named after the
                // book; topic-list entries are appended inside the same list.
                final String HHC_HEADER = "<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">\n"
                        + "<HTML>\n"
                        + "<HEAD>\n"
                        + "<meta http-equiv=\"content-type\" content=\"text/html;charset=ISO-8859-1\"/>\n"
                        + "<meta name=\"GENERATOR\" content=\"Sample Software Ltd. AppleHelpConverter\">\n"
                        + "<!-- Sitemap 1.0 -->\n"
                        + "</HEAD><BODY>\n"
                        + "<OBJECT type=\"text/site properties\">\n"
                        + "\t<param name=\"Auto Generated\" value=\"Yes\">\n"
                        + "</OBJECT>\n"
                        + "<UL>\n"
                        + "\t<LI> <OBJECT type=\"text/sitemap\">\n"
                        + "\t\t<param name=\"Name\" value=\"" + hhName + "\">\n"
                        + "\t\t<param name=\"Local\" value=\"" + firstFile + "\">\n"
                        + "\t\t</OBJECT>\n";
                hhcWriter.write(HHC_HEADER);
                // Writing each topic list here, before the .hhp loop, is what adds its generated
                // page to pages, so that page is filtered and listed there too. Map order decides
                // the order of the entries.
                for (final Anchor anchor : anchors.values()) {
                    if (anchor.isTopicList()) {
                        anchor.writeTopicList();
                        hhcWriter.write(anchor.getHHCEntry());
                    }
                }
                final String HHC_FOOTER = "</UL>\n</BODY></HTML>";
                hhcWriter.write(HHC_FOOTER);
            } finally {
                if (hhcWriter != null) {
                    try {
                        hhcWriter.close();
                    } catch (final IOException e) {
                        LOG.error(e.toString(), e);
                    }
                }
            }
            final File hhpFile = new File(baseDir, hhName + ".hhp");
            FileWriter hhpWriter = null;
            try {
                // FileWriter uses the platform default charset here, unlike the .hhc file.
                hhpWriter = new FileWriter(hhpFile);
                final String HHP_HEADER = "[OPTIONS]\n"
                        + "Compatibility=1.1 or later\n"
                        + "Compiled file=" + hhName + ".chm\n"
                        + "Contents file=" + hhName + ".hhc\n"
                        + "Default topic=" + firstFile + "\n"
                        + "Display compile progress=No\n"
                        + "Full-text search=Yes\n"
                        + "Language=" + language + "\n"
                        + "Title=" + hhName + "\n\n";
                hhpWriter.write(HHP_HEADER);
                hhpWriter.write("[FILES]\n");
                // Each page is rewritten in place before it is listed; names are relative to
                // baseDir and listed with backslashes, e.g. pages/a.html becomes pages\a.html.
                for (final Page page : pages) {
                    filter(page);
                    hhpWriter.write(page.getFilename().replace('/', '\\') + "\n");
                }
                hhpWriter.write("\n\n");
                hhpWriter.write("[INFOTYPES]\n\n");
            } finally {
                if (hhpWriter != null) {
                    try {
                        hhpWriter.close();
                    } catch (final IOException e) {
                        LOG.error(e.toString(), e);
                    }
                }
            }
        }
    }

    /**
     * Walks the tree depth first, taking the .html files of a directory before descending into its
     * subdirectories; order within a directory is whatever listFiles returns.
     */
    private void parseDir(final File dir) throws IOException, ParsingException, SAXException {
        if (LOG.isInfoEnabled()) {
            LOG.info("Parsing dir " + dir);
        }
        if (!dir.exists()) {
            LOG.error("Directory does not exist: " + dir);
            return;
        }
        if (!dir.isDirectory()) {
            LOG.error("Is not a directory: " + dir);
            return;
        }
        for (final File file : dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                return name.endsWith(".html");
            }
        })) {
            parsePage(file);
        }
        for (final File file : dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(final File pathname) {
                return pathname.isDirectory();
            }
        })) {
            parseDir(file);
        }
    }

    /**
     * Parsing happens in the Page constructor, so a malformed file ends the whole conversion with
     * its exception.
     */
    private void parsePage(final File file) throws IOException, ParsingException, SAXException {
        // Path relative to baseDir with forward slashes, e.g. baseDir /h/English and file
        // /h/English/pages/a.html give pages/a.html; the file must lie under baseDir.
        final String filename = file.getCanonicalPath().substring(baseDir.getCanonicalPath().length() + 1).replace('\\', '/');
        if (LOG.isInfoEnabled()) {
            LOG.info("Parsing file " + file + " (" + filename + ")");
        }
        if (firstFile == null) firstFile = filename;
        pages.add(new Page(file, filename));
    }

    /**
     * Rewrites one page in place: help: links first, then non-ASCII characters to numeric
     * references.
     */
    private void filter(final Page page) throws IOException {
        if (LOG.isInfoEnabled()) {
            LOG.info("Filtering " + page);
        }
        // Climbs from the page's folder back to baseDir, because every target filename is relative
        // to baseDir.
        final String baseDir = getBaseDir(page);
        final Filter helpAnchorFilter = new Filter() {
            @Override
            public CharSequence filter(CharSequence content) {
                for (final Anchor anchor : anchors.values()) {
                    // Only an anchor found on exactly one page has a single target; one found on
                    // several pages is left unresolved. E.g. in pages/a.html a link to an anchor
                    // found only in pages/b.html becomes ../pages/b.html.
                    if (anchor.isPage()) {
                        //  href="help:anchor=PageDetails bookID='beaTunes Help'"
                        final Pattern pattern = Pattern.compile("help:anchor=" + anchor.getName() + " bookID='" + bookId + "'");
                        final Matcher matcher = pattern.matcher(content);
                        content = matcher.replaceAll(Matcher.quoteReplacement(baseDir + anchor.getPage().getFilename()));
                    }
                    if (anchor.isTopicList()) {
                        //  help:topic_list=TopicList
                        final Pattern pattern = Pattern.compile("help:topic_list=" + anchor.getName() + " .*?\"");
                        final Matcher matcher = pattern.matcher(content);
                        content = matcher.replaceAll(Matcher.quoteReplacement(baseDir + anchor.getFilename() + "\""));
                    }
                }
                return content;
            }
        };
        // Reading and writing the same file works because read returns all content before write
        // truncates the file.
        filter(page.getFile(), page.getFile(), Arrays.asList(helpAnchorFilter, new HTMLEntityFilter()));
    }

    /**
     * Filters run in collection order, each one seeing the previous one's output.
     */
    private void filter(final File in, final File out, final Collection<Filter> filters) throws IOException {
        CharSequence content = read(in);
        for (final Filter filter : filters) {
            content = filter.filter(content);
        }
        write(out, content);
    }

    /**
     * Always UTF-8; content that has passed HTMLEntityFilter is pure ASCII by then.
     */
    private void write(final File file, final CharSequence content) throws IOException {
        Writer out = null;
        try {
            out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            out.write(content.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException e) {
                    LOG.error(e.toString(), e);
                }
            }
        }
    }

    private CharSequence read(final File source) throws IOException {
        // The byte length is only a starting capacity; the builder grows if the text needs more.
        final StringBuilder sb = new StringBuilder((int) source.length());
        Reader in = null;
        try {
            in = new InputStreamReader(new FileInputStream(source), "UTF-8");
            final int SIXTYFOUR_KB = 64*1024;
            final char[] buf = new char[SIXTYFOUR_KB];
            int justRead;
            while ((justRead = in.read(buf)) != -1) {
                sb.append(buf, 0, justRead);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                    LOG.error(e.toString(), e);
                }
            }
        }
        return sb.toString();
    }

    /**
     * One ../ per slash in the relative filename, e.g. pages/sub/a.html gives ../../ and a
     * root-level a.html gives an empty prefix.
     */
    private static String getBaseDir(final Page page) {
        final String filename = page.getFilename();
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < filename.length(); i++) {
            if (filename.charAt(i) == '/') {
                sb.append("../");
            }
        }
        return sb.toString();
    }

    /**
     * Escapes '&' and '<', so text put into a topic-list template keeps it well-formed XML.
     */
    private static String escape(final String text) {
        // '&' goes first so the ampersands of the new &lt; references are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }

    /**
     * One text-to-text step of a pipeline run by filter(File, File, Collection).
     */
    private interface Filter {
        public CharSequence filter(CharSequence content);
    }

    /**
     * One help page; its constructor parses the file and registers the page with its anchors, so
     * constructing a Page changes the shared anchor map.
     */
    private class Page {
        private File file;
        private String filename;
        private String title;
        /**
         * Anchors this page carries; read only by toString.
         */
        private List<Anchor> anchors = new ArrayList<Anchor>();

        public Page(final File file, final String filename) throws ParsingException, IOException, SAXException {
            this.filename = filename;
            this.file = file;
            final XMLReader reader = getEntityResolvingReader();
            // Non-validating build; the factory returns no nodes for the DOCTYPE, so the built
            // document has no DocType.
            final Builder builder = new Builder(reader, false, new NodeFactory() {
                public Nodes makeDocType(final String rootElementName, final String publicID, final String systemID) {
                    return new Nodes();
                }
            });
            
            // Declarations reported to this handler are discarded.
            reader.setProperty("http://xml.org/sax/properties/declaration-handler", new DeclHandler() {
				
				@Override
				public void attributeDecl(String eName, String aName, String type, String mode,
						String value) throws SAXException {
				}
				
				@Override
				public void elementDecl(String name, String model) throws SAXException {
				}
				
				@Override
				public void externalEntityDecl(String name, String publicId, String systemId) throws SAXException {
				}
				
				@Override
				public void internalEntityDecl(String name, String value) throws SAXException {
				}
			});
            final Document document = builder.build(file);
            // XHTML elements are namespaced, so XPath needs a prefix bound to that namespace; a
            // page without it matches none of the queries.
            final XPathContext context = new XPathContext("html", "http://www.w3.org/1999/xhtml");
            final Nodes titles = document.query("//html:title", context);
            if (titles.size() > 0) {
                // The first title's string value names the page in topic lists and .hhc items.
                title = titles.get(0).getValue();
                if (LOG.isDebugEnabled()) LOG.debug(title + ": " + file);
            } else {
                title = "Untitled";
                LOG.warn("Failed to find title for " + file);
            }
            // examine all anchors in page
            final Nodes bannerAnchorNodes = document.query("//html:div[@id='banner']/html:a", context);
            if (LOG.isDebugEnabled()) LOG.debug(title + ": Found " + bannerAnchorNodes.size() + " banner anchors");
            for (int i = 0; i < bannerAnchorNodes.size(); i++) {
                final String anchorName = ((Element) bannerAnchorNodes.get(i)).getAttributeValue("name");
                final Anchor anchor = getAnchor(anchorName);
                // The anchor ignores a repeat of this same Page, while the page's own list keeps
                // every occurrence.
                anchor.add(this);
                anchors.add(anchor);
                if (LOG.isDebugEnabled()) LOG.debug(title + ": Added anchor " + anchorName);
            }
            final Nodes frameAnchorNodes = document.query("//html:div[@id='frame']/html:a", context);
            if (LOG.isDebugEnabled()) LOG.debug(title + ": Found " + frameAnchorNodes.size() + " frame anchors");
            for (int i = 0; i < frameAnchorNodes.size(); i++) {
                final String anchorName = ((Element) frameAnchorNodes.get(i)).getAttributeValue("name");
                final Anchor anchor = getAnchor(anchorName);
                anchor.add(this);
                anchors.add(anchor);
                if (LOG.isDebugEnabled()) LOG.debug(title + ": Added anchor " + anchorName);
            }
            // topic list properties
            final Nodes topicListRefs = document.query("//html:a[starts-with(@href, \"help:topic_list=\")]", context);
            if (LOG.isDebugEnabled()) LOG.debug(title + ": Found " + topicListRefs.size() + " topic list references");
            for (int i = 0; i < topicListRefs.size(); i++) {
                final String reference = ((Element) topicListRefs.get(i)).getAttributeValue("href");
                // All references with the same list name merge into one Anchor; a later value
                // replaces an earlier one under the same key.
                final Map<String, String> referenceProperties = parseReference(reference);
                final String anchorName = referenceProperties.get("help:topic_list");
                if (anchorName != null) {
                    getAnchor(anchorName).add(referenceProperties);
                    if (LOG.isDebugEnabled()) LOG.debug(title + ": Added properties to anchor " + anchorName + ": " + referenceProperties);
                }
            }
        }

        // String ref = "help:topic_list=TopicList template='Topiclist.html' assets='Topiclist_files'*, ...
        private Map<String, String> parseReference(final String ref) {
            if (LOG.isDebugEnabled()) LOG.debug("Parsing: " + ref);
            final Map<String, String> properties = new HashMap<String, String>();
            int endKey;
            int pos = 0;
            // Each round reads key=value from pos: an unquoted value runs to the next space, a
            // quoted one to the next single quote. E.g. help:topic_list=TopicList
            // template='Topiclist.html' gives help:topic_list to TopicList, then template to
            // Topiclist.html.
            while ((endKey = ref.indexOf('=', pos)) != -1) { // find the corresponding equal sign
                final String key = ref.substring(pos, endKey);
                int startValue = endKey + 1;
                char del = ' '; // assume tokens are separated by space
                // test whether single quote follows the equal sign
                if (ref.charAt(endKey + 1) == '\'') {
                    del = '\''; // if yes, the value is surrounded by quotes
                    startValue++;
                }
                int endValue = ref.indexOf(del, startValue);
                if (endValue != -1) {
                    String value = ref.substring(startValue, endValue);
                    if (del == '\'') {
                        // Quoted values are URL-decoded, so %xx sequences and '+' become
                        // characters; unquoted values ended by a space stay as written.
                        value = URLDecoder.decode(value);
                        // skip the quote at the end and the next char, which should be a space
                        pos = endValue + 2;
                    } else {
                        // skip the next char, which is a space
                        pos = endValue + 1;
                    }
                    if (LOG.isDebugEnabled()) LOG.debug("Key  : " + key);
                    if (LOG.isDebugEnabled()) LOG.debug("Value: " + value);
                    // A repeated key keeps its last value.
                    properties.put(key, value);
                } else {
                    // very last entry without a closing delimiter: take the rest of the string
                    String value = URLDecoder.decode(ref.substring(startValue));
                    if (LOG.isDebugEnabled()) LOG.debug("Key  : " + key);
                    if (LOG.isDebugEnabled()) LOG.debug("Value: " + value);
                    properties.put(key, value);
                    // Moving pos to the end makes the next indexOf fail and ends the loop.
                    pos = ref.length();
                }
            }
            if (LOG.isDebugEnabled()) LOG.debug("Properties: " + properties);
            return properties;
        }

        public File getFile() {
            return file;
        }

        public String getFilename() {
            return filename;
        }

        public String getTitle() {
            return title;
        }

        public String toString() {
            return "Page [" + file + " (" + filename + "), '" + title + "': " + anchors + "]";
        }
    }

    /**
     * A named link target: pages holds every page that carries the name, kept in title order, and
     * properties holds what topic-list references to the name said. An anchor with the
     * help:topic_list property becomes a generated list page.
     */
    private class Anchor {
        private String name;
        private Map<String, String> properties = new HashMap<String, String>();
        private List<Page> pages = new ArrayList<Page>();

        public Anchor(final String name) {
            this.name = name;
        }

        public void add(final Map<String, String> referenceProperties) {
            properties.putAll(referenceProperties);
        }

        public void put(final String propertyName, final String value) {
            properties.put(propertyName, value);
        }

        public String getName() {
            return name;
        }

        /**
         * Exactly one page, so help:anchor links to it have a single target.
         */
        public boolean isPage() {
            return pages.size() == 1;
        }

        public boolean isTopicList() {
            return properties.containsKey("help:topic_list");
        }

        public Page getPage() {
            if (!pages.isEmpty()) {
                return pages.get(0);
            } else {
                return null;
            }
        }

        /**
         * Page has no equals, so contains compares identity and only the same Page object counts
         * as a duplicate. Sorting on every add keeps case-insensitive title order for the list
         * rows and .hhc items.
         */
        public void add(final Page page) {
            if (!pages.contains(page)) {
                pages.add(page);
                Collections.sort(pages, new Comparator<Page>() {
                    public int compare(final Page page1, final Page page2) {
                        return page1.getTitle().compareToIgnoreCase(page2.getTitle());
                    }
                });
            }
        }

        /**
         * Builds the list page from the template property into baseDir/<list name>.html, then
         * parses it as a new page. Filters run as added: one placeholder filter per property, then
         * the row filter, then HTMLEntityFilter.
         */
        public void writeTopicList() throws IOException, ParsingException, SAXException {
            if (LOG.isInfoEnabled()) LOG.info("Writing topic list: " + name);
            final Collection<Filter> filters = new ArrayList<Filter>();
            final String CSS = "CSS";
            // Copying stylesheet under the key CSS lets a template placeholder AppleTopicListCSS
            // receive it as well.
            if (properties.containsKey("stylesheet"))
                properties.put(CSS, properties.get("stylesheet"));
            for (final Map.Entry<String, String> entry : properties.entrySet()) {
                // E.g. the property template=Topiclist.html replaces every AppleTopicListtemplate
                // with Topiclist.html; HashMap order decides which placeholder filter runs first.
                filters.add(new AppleTopicListFilter(entry.getKey(), entry.getValue()));
            }
            filters.add(new Filter() {
                public CharSequence filter(final CharSequence content) {
                    final Pattern pattern = Pattern.compile("<p><a href=\"AppleTopicListURL\">AppleTopicListItemTitle</a></p>", Pattern.MULTILINE);
                    final Matcher matcher = pattern.matcher(content);
                    final StringBuilder replacement = new StringBuilder();
                    // Each occurrence of the row template adds one row per page, in title order,
                    // with the page's baseDir-relative filename as link and its escaped title as
                    // text.
                    while (matcher.find()) {
                        final String rowTemplate = matcher.group();
                        if (LOG.isDebugEnabled()) LOG.debug("Found row template: " + rowTemplate);
                        for (final Page page : pages) {
                            replacement.append(rowTemplate.replace("AppleTopicListURL", page.getFilename()).replace("AppleTopicListItemTitle", escape(page.getTitle())));
                        }
                    }
                    // replaceFirst resets the matcher, so all gathered rows go in place of the
                    // first row template; with no row template the content comes back unchanged.
                    return matcher.replaceFirst(Matcher.quoteReplacement(replacement.toString()));
                }
            });
            // Runs last, so values and titles inserted above are turned into ASCII too.
            filters.add(new HTMLEntityFilter());
            final File template = getTemplate();
            if (LOG.isDebugEnabled()) LOG.debug("Template: " + template);
            final File out = getFile();
            if (LOG.isDebugEnabled()) LOG.debug("TopicList: " + out);
            filter(template, out, filters);
            // Parsing the output adds it to pages, so the .hhp loop in filter(File) lists and
            // rewrites it; the generated page must be well-formed XHTML for this.
            parsePage(out);
        }

        /**
         *   <LI> <OBJECT type="text/sitemap">
         *      <param name="Name" value="Providing Input to the Distributed Computing Client">
         *      </OBJECT>
         *      <UL>
         *      ...
         *      </UL>
         */
        public String getHHCEntry() {
            // The entry's name is the Other property from the topic-list references; its children
            // are one item per page of this anchor.
            return "\t<LI> <OBJECT type=\"text/sitemap\">\n"
                    + "\t\t<param name=\"Name\" value=\"" + properties.get("Other") + "\">\n"
                    + "\t\t</OBJECT>\n"
                    + "\t<UL>\n"
                    + getHHCItems()
                    + "\t</UL>\n";
        }

        private String getHHCItems() {
            final StringBuilder sb = new StringBuilder();
            for (final Page page : pages) {
                sb.append(getHHCItem(page));
            }
            return sb.toString();
        }

        private String getHHCItem(final Page page) {
            return "\t\t<LI> <OBJECT type=\"text/sitemap\">\n"
                    + "\t\t\t<param name=\"Name\" value=\"" + page.getTitle() + "\">\n"
                    + "\t\t\t<param name=\"Local\" value=\"" + page.getFilename() + "\">\n"
                    + "\t\t\t</OBJECT>\n";
        }

        /**
         * The template property is a path relative to baseDir.
         */
        private File getTemplate() {
            return new File(baseDir, properties.get("template"));
        }

        private File getFile() {
            return new File(baseDir, getFilename());
        }

        /**
         * The help:topic_list value names the output, e.g. TopicList gives TopicList.html, the
         * same name help:topic_list links are rewritten to.
         */
        public String getFilename() {
            return properties.get("help:topic_list") + ".html";
        }

        /**
         * Fills one template placeholder made of AppleTopicList followed by a property key.
         */
        private class AppleTopicListFilter implements Filter {
            private String name;
            private String value;

            public AppleTopicListFilter(final String name, final String value) {
                this.name = name;
                this.value = value;
            }

            public CharSequence filter(final CharSequence content) {
                // The key is compiled as a regex, every occurrence is replaced, and the value is
                // inserted literally but for '&' and '<', which are escaped.
                final Pattern pattern = Pattern.compile("AppleTopicList" + name);
                final Matcher matcher = pattern.matcher(content);
                return matcher.replaceAll(Matcher.quoteReplacement(escape(value)));
            }
        }
    }

    /**
     * Each char above 127 becomes a decimal reference, e.g. 'é' becomes "&#233;". The byte order
     * mark U+FEFF is dropped.
     */
    private static class HTMLEntityFilter implements Filter {
        /**
         * Works per UTF-16 char, so the output is pure ASCII whatever charset it is later written
         * in.
         */
        public CharSequence filter(final CharSequence in) {
            final StringBuilder sb = new StringBuilder();
            for (final char c : in.toString().toCharArray()) {
                if (c < 128) sb.append(c);
                else if (c == '\ufeff') {
                    // ignore Unicode BOM
                }
                else sb.append("&#").append((int)c).append(';');
            }
            return sb.toString();
        }
    }

}
