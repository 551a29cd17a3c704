/*
 * Runs the Tokenizer command-line entry point end to end. Each test writes files into a JUnit
 * temporary folder and calls main with a properties path and a comma-separated list of files or
 * folders. It then checks the file contents and the captured standard-error text. Tags such as
 * {T}key{/T} are expected to become property values.
 */
package com.ixvoza.deploy.tokenizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TokenizerTest {

    /**
     * Rewritten lines are expected to end with the platform separator.
     */
    private static final String LS = System.lineSeparator();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File properties;

    @Before
    public void writeProperties() throws IOException {
        // On disk this is C:\\dir\\$HOME, which Properties loads as C:\dir\$HOME. The later
        // asserts expect that value verbatim, so substitution must not treat the backslash or $
        // specially.
        properties = write(tmp.getRoot(), "app.properties", "host=example.org\npath=C:\\\\dir\\\\$HOME\n");
    }

    @Test
    public void replacesTagsInFoldersAndFiles() throws IOException {
        File conf = tmp.newFolder("conf");
        // write creates conf/sub, so this checks recursion into subfolders and replacement of
        // lowercase tags alongside uppercase ones.
        File nested = write(new File(conf, "sub"), "nested.txt", "url={T}host{/T}\nhome={t}path{/t}");
        File web = write(tmp.getRoot(), "web.xml", "<a>{T}path{/T}</a>");

        run(properties.getPath(), conf.getPath() + "," + web.getPath());

        assertEquals("url=example.org" + LS + "home=C:\\dir\\$HOME" + LS, read(nested));
        assertEquals("<a>C:\\dir\\$HOME</a>" + LS, read(web));
    }

    @Test
    public void leavesFilesWithoutMarkerJarsAndHiddenFilesAsTheyWere() throws IOException {
        File conf = tmp.newFolder("conf");
        // Only lowercase tags are present, and the file must stay byte-for-byte unchanged, CRLF
        // included.
        File plain = write(conf, "plain.txt", "{t}host{/t}\r\nno marker");
        File jar = write(conf, "lib.jar", "{T}host{/T}");
        File hidden = write(conf, ".hidden", "{T}host{/T}");

        run(properties.getPath(), conf.getPath());

        assertEquals("{t}host{/t}\r\nno marker", read(plain));
        assertEquals("{T}host{/T}", read(jar));
        assertEquals("{T}host{/T}", read(hidden));
    }

    @Test
    public void wrongArgumentCountPrintsUsageAndChangesNothing() throws IOException {
        File web = write(tmp.getRoot(), "web.xml", "{T}host{/T}");

        // Only one argument is passed.
        String err = run(properties.getPath() + "," + web.getPath());

        assertTrue(err, err.startsWith("Usage: java -jar Tokenizer"));
        assertEquals("{T}host{/T}", read(web));
    }

    @Test
    public void unreadablePropertiesAreReported() throws IOException {
        String missing = new File(tmp.getRoot(), "missing.properties").getPath();

        String err = run(missing, tmp.newFolder("conf").getPath());

        assertTrue(err, err.contains("Unable to load properties from: " + missing));
    }

    @Test
    public void missingDestinationIsReportedAndOthersAreProcessed() throws IOException {
        File web = write(tmp.getRoot(), "web.xml", "{T}host{/T}");
        String missing = new File(tmp.getRoot(), "missing-dir").getPath();

        // The missing path comes last, but web.xml must still be rewritten.
        String err = run(properties.getPath(), web.getPath() + "," + missing);

        assertTrue(err, err.contains("File not found: " + missing));
        assertEquals("example.org" + LS, read(web));
    }

    /**
     * Restores System.err in finally so an exception from main cannot leave later tests writing
     * into this buffer.
     */
    private static String run(String... args) {
        PrintStream original = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            Tokenizer.main(args);
        } finally {
            System.setErr(original);
        }
        return err.toString();
    }

    private static File write(File folder, String name, String content) throws IOException {
        // Creates missing parents such as conf/sub.
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
