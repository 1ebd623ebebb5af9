/*
 * Formats the digits that follow a country-code prefix. The single shared instance selects a
 * pattern with the state machine built from phoneformat_states, and the patterns are the lines of
 * phoneformat_patterns. In a pattern, each digit 1–9 takes that many input digits, and any other
 * character is copied as a literal. formatSuffix builds the displayed suffix. findSequencePosition
 * maps a cursor position in the raw digits to the matching position in that suffix. Both walk the
 * pattern the same way, so a change to one needs the same change in the other.
 */
package com.gartavex.gartavex.view.phonenumber;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class PhoneFormat extends StateMachineEngine {
    private static final int MAGICPREFIX = -513478641;
    private static final int STATEVERSION = 1;

    public static final PhoneFormat shared = new PhoneFormat();

    private String[] formats;

    private PhoneFormat (){
        super(MAGICPREFIX, STATEVERSION, MainApplication.getContext().getResources().openRawResource(R.raw.phoneformat_states));
        ArrayList<String> buildList = new ArrayList<>();
        InputStream text = MainApplication.getContext().getResources().openRawResource(R.raw.phoneformat_patterns);
        InputStreamReader tr = new InputStreamReader(text, StandardCharsets.UTF_8);
        BufferedReader reader = new BufferedReader(tr);
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                buildList.add(line);
            }
            formats = buildList.toArray(new String[buildList.size()]);
        }
        catch (IOException exc) {
            formats = null;
        }
    }

    public String findFormat (CharSequence sequence) {
        if (formats == null) {
            return null;
        }
        // The whole digit string, including the prefix, selects the pattern.
        int formatIdx = runStateMachine(sequence);
        if (formatIdx != 0 && formatIdx < formats.length) {
            return formats[formatIdx];
        }
        return null;
    }

    public String formatSuffix (CharSequence sequence, boolean postType) {
        int length = sequence.length();
        // Zero from prefixLength means no usable prefix, and both methods then give up.
        if (length == 0) { return null; }
        int prefLen = CodePrefix.shared.prefixLength(sequence);   // needed for format search
        if (prefLen == 0) { return null; }
        String format = findFormat(sequence);
        if (format == null) {
            // Without a pattern, the digits after the prefix are returned unformatted.
            return sequence.subSequence(prefLen, length).toString();
        }
        StringBuilder result = new StringBuilder();
        int inputIdx = prefLen;
        int formatLen = format.length();
        for (int formatIdx = 0; formatIdx < formatLen; ++formatIdx) {
            int formatChar = format.charAt(formatIdx);
            // For example, pattern "3 4" with suffix digits "1234567" gives "123 4567".
            if (formatChar >= '1' && formatChar <= '9') {
                int toAppend = formatChar - '0';
                while (toAppend > 0 && inputIdx < length) {
                    result.append(sequence.charAt(inputIdx));
                    ++inputIdx;
                    --toAppend;
                }
                // With postType, the output stops where the input ends. Suffix "12345" gives "123
                // 45", and "123" gives "123" with no trailing space.
                if (postType && inputIdx >= length) {
                    break;
                }
                // Without postType, missing digits become spaces to keep the layout, so "12345"
                // gives "123 45" followed by two spaces.
                while (toAppend-- > 0) {
                    result.append(' ');
                }
            }
            else {
                result.append((char) formatChar);
            }
        }
        if (inputIdx < length) {
            // Digits beyond the pattern are appended unformatted.
            result.append(sequence.subSequence(inputIdx, length));
        }
        return result.toString();
    }

    public int findSequencePosition (CharSequence sequence, int inputPosition) {
        int length = sequence.length();
        if (length == 0) { return -1; }
        int prefLen = CodePrefix.shared.prefixLength(sequence);   // needed for format search
        if (prefLen == 0) { return -1; }
        // Positions inside the prefix have no place in the suffix and return -1.
        if (inputPosition < prefLen) { return -1; }
        String format = findFormat(sequence);
        if (format == null) {
            // Without a pattern, the suffix is the raw digits, so the offset is simply relative to
            // the prefix.
            return inputPosition - prefLen;
        }
        int workPos = 0;
        int inputIdx = prefLen;
        int formatLen = format.length();
        // The position is limited to the number of digits, so the result never points past the
        // last digit.
        if (inputPosition > length) { inputPosition = length; }
        for (int formatIdx = 0; formatIdx < formatLen; ++formatIdx) {
            int formatChar = format.charAt(formatIdx);
            if (formatChar >= '1' && formatChar <= '9') {
                int toAppend = formatChar - '0';
                // Example: prefix length 2, pattern "3 4", inputPosition 6. The first group gives
                // workPos 3, the space makes it 4, and one more digit gives 5, just after the
                // fourth digit in "123 4…".
                while (toAppend > 0 && inputIdx < inputPosition) {
                    ++workPos;
                    ++inputIdx;
                    --toAppend;
                }
                // When the position falls exactly at a group's end, this returns before the
                // separator is counted. With inputPosition 5 in the example above, the result is
                // 3, so the cursor sits before the space.
                if (inputIdx >= inputPosition) { return workPos; }
            }
            else {
                ++workPos;
            }
        }
        if (inputIdx < inputPosition) {
            // Leftover digits map one to one, matching how formatSuffix appends them.
            workPos += (inputPosition - inputIdx);
        }
        return workPos;
    }
}
