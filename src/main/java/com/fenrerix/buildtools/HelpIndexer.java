/*
 * Builds a help index for each help book by running the hiutil tool once per book and stopping at
 * the first failure.
 */
package com.fenrerix.buildtools;

import java.io.IOException;
import java.util.Arrays;

public class HelpIndexer {
    /**
     * Tool path from the hiutil system property, else the default.
     */
    private static final String HIUTIL = System.getProperty("hiutil", "/usr/bin/hiutil");

    public static void main(final String[] args) throws InterruptedException, IOException {
        // Arguments come in pairs: a locale, then a help book directory.
        for (int i = 0; i < args.length; i+=2) {
            indexHelpBook(args[i], args[i+1]);
        }
    }

    private static void indexHelpBook(final String locale, final String helpBookDir) throws IOException, InterruptedException {
        // The index is written into the book itself under a fixed name; the locale follows -s.
        final String[] helpIndexerCommand = new String[] {
                HIUTIL,
                "-Caf", helpBookDir + "/beaTunes Help.helpindex",
                "-v",
                "-s", locale,
                helpBookDir
        };
        System.out.println(Arrays.asList(helpIndexerCommand));
        final ProcessBuilder pb = new ProcessBuilder(helpIndexerCommand);
        // hiutil's output goes straight to this console, so no unread pipe can fill and block it.
        pb.inheritIO();
        final Process helpIndexer = pb.start();
        final int exitValue = helpIndexer.waitFor();
        // Throwing here skips the remaining books.
        if (exitValue != 0) {
            throw new IOException("hiutil failed with exit value " + exitValue + " for " + helpBookDir);
        }
    }
}
