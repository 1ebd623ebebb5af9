/*
 * Provides static helpers that percent-encode and decode query text. As a HashMap, it also splits
 * a raw query string into key/value entries when constructed. The encoder escapes a small fixed
 * set of characters and turns space into '+', and the decoder reverses '+' and %xx sequences. Both
 * helpers return the input unchanged when nothing needs changing, and both map null to "". The
 * constructor stores keys and values exactly as written, without decoding.
 */
package com.gartavex.gartavex.utils;

import java.util.HashMap;

public class URLParser extends HashMap<String,String> {
    /**
     * Maps one hex digit in either case to 0–15; any other character counts as 0.
     */
    private static int fromHex(char c) {
        if (c >= '0'&&c <= '9') {
            return (c - '0');
        } else if (c >= 'a'&&c <= 'f') {
            return (c - 'a' + 10);
        } else if (c >= 'A'&&c <= 'F') {
            return (c - 'A' + 10);
        }
        return 0;
    }

    /**
     * Expects 0–15 and produces uppercase digits, so 11 gives 'B'.
     */
    private static char toHex(int val) {
        char ch = (char)(val + '0');
        if (val >= 10) {
            ch = (char)(val - 10 + 'A');
        }
        return ch;
    }

    public static String urlEncode(String str) {
        if (str == null) {
            return "";
        }

        /* find the first character that needs encoding
           note: we have to convert \n to %0D%0A
        */
        for (int i = 0, length = str.length(); i < length; ++i) {
            char ch = str.charAt(i);
            /* special stuff that needs to be encoded
             */
            if (
                    ch == ' '  ||
                            ch == '='  ||
                            ch == '&'  ||
                            ch == '+'  ||
                            ch == '%'  ||
                            ch == ']'  ||
                            ch == '['  ||
                            ch == '#'
                    )
            {
                // Once any listed character appears, the string is rebuilt from index 0, because
                // the characters before it copy through unchanged.
                StringBuilder builder = new StringBuilder();

                /* convert the first character to %xx and all subsequent
                * characters as necessary
                 */
                for (int e = 0; e < length; ++e) {
                    ch = str.charAt(e);
                    if (ch == '\n') {
                        builder.append("%0D%0A");
                    }
                    else if (ch==' ') {
                        // Space becomes '+', and a literal '+' is escaped below, so the decoder
                        // can tell the two apart.
                        builder.append('+');
                    }
                    else if (
                            ch=='=' ||
                                    ch=='&' ||
                                    ch=='+' ||
                                    ch=='%' ||
                                    ch == ']'  ||
                                    ch == '['  ||
                                    ch == '#'
                            )
                    {
                        builder.append('%');
                        // Writes the character's low byte as two hex digits, so '&' (0x26) becomes
                        // "%26" and '=' becomes "%3D".
                        builder.append(toHex(0xf & (ch >> 4)));
                        builder.append(toHex(0xf & ch));
                    }
                    else {
                        builder.append(ch);
                    }
                }
                return builder.toString();
            }
        }

        return str;
    }

    public static String urlDecode(String str) {
        if (str == null) {
            return "";
        }

        /* find the first character that needs replacing
         */
        for (int i = 0, length = str.length(); i<length; ++i) {

            char ch = str.charAt(i);

            // Decoding likewise restarts from index 0 once a '%' or '+' is found; each %xx becomes
            // one char with that value.
            if (ch == '%' || ch == '+') {

                StringBuilder builder = new StringBuilder();

                for (int e = 0;e<length;++e) {

                    ch = str.charAt(e);

                    if (ch == '+') {
                        builder.append(' ');
                    }
                    else if (ch == '%') {
                        // A '%' needs two characters after it. Otherwise it is dropped and the
                        // rest is kept as text, so "a%4" decodes to "a4".
                        if (e + 2 < length)  {
                            char ch1 = str.charAt(e+1);
                            char ch2 = str.charAt(e+2);
                            char ch3 = (char)((fromHex(ch1) << 4) | fromHex(ch2));
                            builder.append(ch3);
                            e += 2;
                        }
                    }
                    else {
                        builder.append(ch);
                    }
                }

                return builder.toString();
            }

        }

        return str;
    }

    /**
     * Splits on '&' and at each part's first '='. A part without '=' maps to "", so "" or a
     * trailing '&' yields the entry "" → "", and a repeated key keeps its last value.
     */
    public URLParser(String query) {
        int start = 0;
        while (true) {
            int end = query.indexOf('&', start);
            String part;
            if (end == -1) {
                part = query.substring(start);
            } else {
                part = query.substring(start, end);
            }
            int eq = part.indexOf('=');
            if (eq == -1) {
                put(part, "");
            } else {
                put(part.substring(0, eq), part.substring(eq + 1));
            }
            if (end == -1) {
                break;
            } else {
                start = end + 1;
            }
        }
    }
}
