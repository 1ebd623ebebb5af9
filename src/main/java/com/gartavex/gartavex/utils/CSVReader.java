/*
 * Splits character input into CSV records, one record per call. Commas separate fields, double
 * quotes quote text, and a doubled quote inside quotes stands for a literal quote. A one-character
 * pushback lets the parser peek after a quote or line break without losing input.
 */
package com.gartavex.gartavex.utils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

public class CSVReader {

    private Reader in;
    public CSVReader(Reader in) {
        this.in = in;
    }

    private int pushback = -1;
    private int readChar() throws IOException {
        if (pushback != -1) {
            int value = pushback;
            pushback = -1;
            return value;
        }
        return in.read();
    }
    private void pushBack(int val) {
        pushback = val;
    }

    /**
     * Returns the fields of the next record, or null at end of input when nothing was read; a
     * blank line gives one empty field. Example: a,"b""c",d followed by CR LF yields a, b"c and d.
     */
    public String[] read() throws IOException {
        ArrayList<String> buffer = new ArrayList<>();
        StringBuilder build = new StringBuilder();
        while (true) {
            // Reset for each quoted stretch, so a quote anywhere in an unquoted field starts
            // quoting, and commas or line breaks inside it are kept.
            boolean inQuote = false;
            while (true) {
                int value = readChar();
                if (value == -1) {
                    if (build.length() <= 0 && buffer.size() <= 0) {
                        return null;
                    }
                    buffer.add(build.toString());
                    String[] result = buffer.toArray(new String[buffer.size()]);
                    return result;
                }
                if (inQuote) {
                    if (value == '"') {
                        int peek = readChar();
                        if (peek == '"') {
                            build.append('"');
                        } else {
                            // Closing quote: keep reading the same field unquoted
                            pushBack(peek);
                            break;
                        }
                    } else {
                        build.append((char)value);
                    }
                    continue;
                }
                if (value == ',') {
                    buffer.add(build.toString());
                    build = new StringBuilder();
                    continue;
                }
                if (value == '\n' || value == '\r') {
                    buffer.add(build.toString());
                    int peek = readChar();
                    // A CR LF or LF CR pair ends one record. A repeated break such as LF LF is
                    // pushed back, so the second break ends an empty record on the next call.
                    if (peek == value || (peek != '\n' && peek != '\r')) {
                        pushBack(peek);
                    }
                    String[] result = buffer.toArray(new String[buffer.size()]);
                    return result;
                }
                if (value == '"') {
                    inQuote = true;
                } else {
                    build.append((char)value);
                }
            }
        }
    }



}
