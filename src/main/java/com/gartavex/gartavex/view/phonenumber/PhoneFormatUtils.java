/*
 * Builds E.164-style strings from free-form phone text. Both public methods first keep only the
 * ASCII digits. convertToE164 just prefixes them with '+'. formatE164 also uses CodePrefix to find
 * the country-code length, writes '+', the prefix and a space, and then lays out the rest by the
 * PhoneFormat pattern. It walks that pattern as formatSuffix does with postType set.
 */
package com.gartavex.gartavex.view.phonenumber;

public class PhoneFormatUtils {
    /**
     * Every character outside '0'–'9' is skipped; for example, "+44 (20) 7946" appends "44207946".
     */
    private static void stripNumber(StringBuilder to, CharSequence from) {
        int length = from.length();
        for (int idx = 0; idx < length; ++idx) {
            char ch = from.charAt(idx);
            if (ch < '0' || ch > '9') continue;
            to.append(ch);
        }

    }
    
    public static String convertToE164(CharSequence from) {
        StringBuilder cookedNumber = new StringBuilder();
        // Input with no digits yields just "+".
        cookedNumber.append('+');
        stripNumber(cookedNumber, from);
        return cookedNumber.toString();
    }

    public static String formatE164(CharSequence from) {
        StringBuilder workBuf = new StringBuilder();
        stripNumber(workBuf, from);
        if (workBuf.length() == 0) { return ""; }
        int workLen;
        int prefLen = CodePrefix.shared.prefixLength(workBuf);
        // If no prefix is recognized, the bare digits come back without '+' or spacing.
        if (prefLen == 0) { return workBuf.toString(); }
        StringBuilder result = new StringBuilder();
        result.append('+');
        result.append(workBuf.subSequence(0, prefLen));
        result.append(' ');
        workLen = workBuf.length();
        // As in formatSuffix, the pattern is chosen from the full digit string, prefix included.
        String format = PhoneFormat.shared.findFormat(workBuf);
        if (format == null) {
            result.append(workBuf.subSequence(prefLen, workLen));
            return result.toString();
        }
        int inputIdx = prefLen;
        int formatLen = format.length();
        for (int formatIdx = 0; formatIdx < formatLen; ++formatIdx) {
            int formatChar = format.charAt(formatIdx);
            if (formatChar >= '1' && formatChar <= '9') {
                int toAppend = formatChar - '0';
                while (toAppend > 0 && inputIdx < workLen) {
                    result.append(workBuf.charAt(inputIdx));
                    ++inputIdx;
                    --toAppend;
                }
                // Stopping once the digits run out means no separator or padding follows the last
                // digit; pattern "3 4" with suffix "123" ends in "123".
                if (inputIdx >= workLen) {
                    break;
                }
            }
            else {
                result.append((char) formatChar);
            }
        }
        // Digits beyond the pattern are appended as they are.
        if (inputIdx < workLen) {
            result.append(workBuf.subSequence(inputIdx, workLen));
        }
        return result.toString();
    }
}
