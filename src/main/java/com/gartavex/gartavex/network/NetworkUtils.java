package com.gartavex.gartavex.network;

import com.gartavex.gartavex.utils.URLParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility methods used to simplify and standardize common networking tasks
 */
public class NetworkUtils {
    /**
     * Multipart lines must end in CRLF.
     */
    private final static byte[] crlf = "\r\n".getBytes(StandardCharsets.UTF_8);
    private final static byte[] hyphens = "--".getBytes(StandardCharsets.UTF_8);

    /**
     * Read the server response and end of stream and store it into a string, which we return back
     * to the called for parsing.
     *
     * @param inputStream Server stream to read
     * @return a string with the stream loaded
     */
    public static String loadResults(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }

        try {
            StringWriter stringWriter = new StringWriter();
            InputStreamReader reader;

            // Read in the results from the server.  Assume UTF8 for the input stream format
            reader = new InputStreamReader(inputStream, "UTF-8");

            char[] buffer = new char[512];
            int count;
            // Stops at the first zero or negative read; the input stream is closed in every case.
            while ((count = reader.read(buffer)) > 0) {
                stringWriter.write(buffer, 0, count);
            }
            return stringWriter.toString();
        }
        finally {
            //done!
            inputStream.close();
        }
    }

    /**
     * Format the given request properties as a URL-encoded form string and encode as a byte array
     * @param requestProperties Properties to pass to server
     * @return passed properties encoded as UTF8 represented by the map
     */
    public static byte[] formatFormEncoding(Map<String,String> requestProperties) {
        if (requestProperties == null) {
            return null;
        }

        StringBuilder params = new StringBuilder();
        boolean first = true;
        Set<Map.Entry<String,String>> properties = requestProperties.entrySet();
        for (Map.Entry<String,String> elem : properties) {
            // Joins pairs with '&'; an empty map gives an empty array, while a null map gives
            // null.
            if (first)
                first = false;
            else
                params.append('&');
            params.append(URLParser.urlEncode(elem.getKey()));
            params.append('=');
            params.append(URLParser.urlEncode(elem.getValue()));
        }

        return params.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void writeLine(OutputStream os, String line) throws IOException {
        os.write(line.getBytes(StandardCharsets.UTF_8));
        os.write(crlf);
    }

    /**
     * Format the list of NetworkUploadFile data for a multipart form http upload.
     * @param boundary          Boundary within the multipart between parts
     * @param requestList      List of files to upload
     * @param allParams         Additional parameter data to include
     * @return the encoded multipart body
     * @throws IOException if writing the body fails
     */
    public static byte[] formatMultipartData(String boundary, List<NetworkUploadFile> requestList, Map<String,String> allParams) throws IOException {
        // Opens each part: two hyphens, the boundary, then CRLF.
        final byte[] partDelimiter = ("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8);
        final byte[] endMarker = ("--" + boundary + "--\r\n" ).getBytes(StandardCharsets.UTF_8);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Text fields come first, then the files, then a single closing marker.
        if (allParams != null && allParams.size() > 0) {
            // Output each of the parameters and their content in their own section
            for (Map.Entry<String,String> entry : allParams.entrySet()) {
                outputStream.write(partDelimiter);
                writeLine(outputStream, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"");
                writeLine(outputStream, "Content-Type: text/plain; charset=utf-8");
                // The blank line ends the part headers; the value follows it.
                outputStream.write(crlf);
                writeLine(outputStream, entry.getValue());
            }
        }

        if (requestList != null) {
            // Output each of the files and their content in their own section
            for (NetworkUploadFile file : requestList) {
                outputStream.write(partDelimiter);
                writeLine(outputStream, "Content-Disposition: form-data; name=\"" + file.getFieldName() + "\"; filename=\"" + file.getFileName() + "\"");
                writeLine(outputStream, "Content-Type: " + file.getMimeType());
                writeLine(outputStream, "Content-Transfer-Encoding: binary");

                outputStream.write(crlf);
                // File bytes are written unchanged; the boundary must not occur in them.
                outputStream.write(file.getFileData());
                outputStream.write(crlf);
            }
        }

        // End this data
        outputStream.write(endMarker);

        return outputStream.toByteArray();
    }

    /**
     * Valid characters of a scheme body after its first letter:
     * scheme        = alpha *( alpha | digit | "+" | "-" | "." )
     */
    private static boolean isSchemeBody(char aChar) {
        return isAlpha(aChar) || (aChar >= '0' && aChar <= '9') || (aChar == '+') || (aChar == '-') || (aChar == '.');
    }

    /**
     * Returns whether the string begins with a valid scheme prefix.
     * It must be a non-empty string, begin with an alphabetic character,
     * and be followed by a colon character. (Scheme bodies may contain
     * letters, numbers, and the characters '+' or '-' or '.')
     */
    public static boolean hasSchemePrefix(String source) {
        int n = source.length();
        // At least three characters are needed, a letter and a colon plus one more, so "a:" is
        // rejected.
        if (n <= 2)
            return false; // body must be non-empty

        char c = source.charAt(0);

        if (!isAlpha(c))
            return false; // not alpha

        int i = 1;
        while ((i < n) && isSchemeBody(c = source.charAt(i)))
            i++;

        // The scan stops at the first character that is not part of a scheme; it must be the
        // colon.
        return (i < n) && (c == ':');
    }

    /**
     * Returns true if <code>aChar</code> represents a character in the
     * range [<code>a</code>-<code>z</code>] or [<code>A</code>-<code>Z</code>].
     */
    private static boolean isAlpha(char aChar) {
        return (aChar >= 'a' && aChar <= 'z') || (aChar >= 'A' && aChar <= 'Z');
    }
}
