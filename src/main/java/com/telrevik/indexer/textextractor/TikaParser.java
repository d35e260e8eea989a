/*
 * Extracts plain text from one document with Tika's auto-detecting parser and writes it to an
 * output file, with the input and output paths taken from the command line. main first guesses the
 * input's charset with getEncoding, then parses the file and passes the collected body text to
 * WriteOutput, which chooses the output byte encoding from that charset. Shift-JIS text goes
 * through a temporary file and convertShiftJisToUtf8 to become UTF-8 lines. Exceptions caught in
 * main, such as parse errors, are appended to error.txt by WriteFailedLog.
 */
package com.telrevik.indexer.textextractor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.tika.detect.AutoDetectReader;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.SAXException;

/**
 * Parses documents set using Tika library and generate raw text files 
 */
public class TikaParser
{

    /**
     * Expects args[0] as the input path and args[1] as the output path; with fewer than two
     * arguments the print below throws before any file is touched.
     */
    public static void main(String[] args) throws IOException, SAXException, TikaException
    {
            System.out.println(" Inside TextExtractor with Params " + args[0] +" " + args[1] );
             String sFile = args[0];
            // The input is opened twice, once here for charset detection and once for parsing,
            // because detection consumes its own stream.
            String encoding  = getEncoding(sFile);
            System.out.println("Encoding is " + encoding);
            try (InputStream stream = new FileInputStream(sFile))
            {
                try
                {
                    AutoDetectParser parser = new AutoDetectParser();
                    // A limit of -1 removes Tika's write limit, so long documents are not cut off.
                    BodyContentHandler handler = new BodyContentHandler(-1);
                    ParseContext context = new ParseContext();
                    Metadata metadata = new Metadata();
                    // Gives the parser a plain-text content type hint alongside its own detection.
                    metadata.add(Metadata.CONTENT_TYPE, "text/plain");
                    parser.parse(stream, handler, metadata, context);
                    WriteOutput(handler, args[1],encoding);
                }
                catch (Exception ex)
                {
                    System.out.println("Exception while handling file " + sFile + " " + ex.getMessage());
                    // The failure is logged instead of rethrown, so main returns normally after a
                    // failed file.
                    WriteFailedLog(sFile, ex);
                }
            }
    }

    private static void WriteOutput(BodyContentHandler handler, String fileName, String encoding) throws IOException
    {
        System.out.println("Inside WriteOutput  " + fileName);
        BufferedWriter out = null;
        try  
        {
            // Opening the output truncates any existing file at that path.
            FileOutputStream fout = new FileOutputStream(fileName);

            try
            {
                
                if (encoding == "utf-8")
                {
                    System.out.println("INSIDE utf-8 BLOCK");
                    byte [] bytes = handler.toString().getBytes(encoding);
                    fout.write(bytes);
                }
                else if (encoding == "Shift-JIS")
                {
                    // Write Shift-JIS text to a temporary file, then re-encode it as UTF-8 into the output
                    String tempFileName = fileName+".txt";
                     // For an output path "out" the temporary file is "out.txt" beside it.
                     FileOutputStream fout1 = new FileOutputStream(tempFileName);
                    System.out.println("Inside SHift-JIS Block");
                    byte [] bytes = handler.toString().getBytes(encoding);
                    fout1.write(bytes);
                    fout1.close();
                    // convertShiftJisToUtf8 writes into fout but leaves it open; the finally block
                    // below closes it.
                    convertShiftJisToUtf8(tempFileName,fout);
                    new File(tempFileName).delete();
                 
                }
                else
                {
                    System.out.println("OTHER BLOCK");
                    // Any other charset, including the "UTF-8" default from getEncoding, is
                    // written as UTF-8 bytes.
                    byte [] bytes = handler.toString().getBytes("utf-8");
                    fout.write(bytes);
                }
            }
            finally
            {
                if ( fout != null)
                fout.close();
            }
        }
        catch (Exception e)
        {
            // Write errors only reach stderr here, so they never reach main or error.txt.
            System.err.println("Error: " + e.getMessage());
        }
        finally
        {
            if ( out != null)
                out.close();
        }
    }

    private static void WriteFailedLog( String fileName, Exception ex) throws IOException
    {
        BufferedWriter out = null;
        try
        {
            // The true flag appends, so entries from earlier runs are kept.
            FileWriter fstream = new FileWriter("error.txt", true); 
            out = new BufferedWriter(fstream);
            out.write(fileName);
            out.write("\r\n");
            // Uses toString when the exception has no message, so a null is never written.
            out.write(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            out.write("\r\n");
        }
        catch (IOException e)
        {
            System.err.println("Error: " + e.getMessage());
        }
        finally
        {
            if (out != null)
                out.close();
        }
    }

    private static String getEncoding(String file)
    {
        // UTF-8 is returned whenever detection fails or finds a charset other than Shift_JIS.
        String encoding = "UTF-8";
        try (
            FileInputStream fin = new FileInputStream(file))
        {
            AutoDetectReader encodingDetector = new AutoDetectReader(fin);
            // Lowercasing lets the case labels match whatever capitalisation the charset name has.
            String encoded = encodingDetector.getCharset().name().toLowerCase();
            switch (encoded)
            {
                case "shift_jis":
                {
                    encoding = "Shift-JIS";
                    break;
                }
                // windows-1252 leaves the UTF-8 default unchanged, the same as any unmatched
                // charset.
                case "windows-1252":
                    {
                        break;
                    }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return encoding;
    }

    /**
     * Decodes the file as Shift-JIS and writes UTF-8 to a stream the caller owns and must close.
     */
    public static void convertShiftJisToUtf8(String file, FileOutputStream foutStr) throws IOException
    {
        FileInputStream fin = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fin, "SHIFT-JIS"));
        String line = null;
        // readLine strips line terminators, so each line is written back with a line break.
        while ((line = reader.readLine()) != null)
        {
            foutStr.write((line + "\n").getBytes("UTF-8"));
        }
        // Closing the reader also closes the underlying file stream.
        reader.close();
    }
  
}
