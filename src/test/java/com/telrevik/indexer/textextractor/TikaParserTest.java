/*
 * Runs TikaParser.main the way the program is run, with an input document and an output file in a
 * temporary directory, and reads the output back as UTF-8. The tests cover HTML tag stripping,
 * Shift_JIS input and a broken PDF whose failure is written to error.txt.
 */
package com.telrevik.indexer.textextractor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs TikaParser.main as the program is run: an input document and an output text file.
 */
public class TikaParserTest
{
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards.
     */
    @TempDir
    Path dir;

    private String extract(Path input) throws Exception
    {
        // The output is named after the input, so page.html gives page.html.out.
        Path output = dir.resolve(input.getFileName() + ".out");
        TikaParser.main(new String[] { input.toString(), output.toString() });
        return new String(Files.readAllBytes(output), StandardCharsets.UTF_8);
    }

    @Test
    public void htmlGivesItsTextWithoutTags() throws Exception
    {
        Path html = dir.resolve("page.html");
        Files.write(html, "<html><body><p>Grüße <b>aus</b> Tromsø</p></body></html>".getBytes(StandardCharsets.UTF_8));

        String text = extract(html);

        assertTrue(text.contains("Grüße aus Tromsø"), text);
        assertFalse(text.contains("<"), text);
    }

    @Test
    public void shiftJisTextKeepsBothLinesInUtf8() throws Exception
    {
        Path input = dir.resolve("japanese.txt");
        // The file holds Shift_JIS bytes with no charset marker, so the parser has to detect the
        // encoding itself.
        Files.write(input, "これは日本語のテキストです。\n二行目のテキストです。\n".getBytes(Charset.forName("Shift_JIS")));

        String text = extract(input);

        // Trim drops the trailing newline, and the split accepts both LF and CRLF line endings.
        assertArrayEquals(new String[] { "これは日本語のテキストです。", "二行目のテキストです。" }, text.trim().split("\r?\n"));
    }

    @Test
    public void brokenPdfIsLoggedToErrorFileAndNotThrown() throws Exception
    {
        // This path is relative to the working directory, not the temp dir. Deleting it first
        // keeps a leftover log from passing the test.
        Path errorLog = Paths.get("error.txt");
        Files.deleteIfExists(errorLog);
        Path input = dir.resolve("broken.pdf");
        Files.write(input, "%PDF-1.4\nnot a pdf\n".getBytes(StandardCharsets.US_ASCII));
        try
        {
            TikaParser.main(new String[] { input.toString(), dir.resolve("broken.out").toString() });

            // The log is expected to use CRLF lines: the input path first, then a non-empty error
            // line.
            String[] logged = new String(Files.readAllBytes(errorLog), StandardCharsets.UTF_8).split("\r\n");
            assertEquals(input.toString(), logged[0]);
            assertTrue(logged.length > 1 && !logged[1].isEmpty());
        }
        finally
        {
            Files.deleteIfExists(errorLog);
        }
    }
}
