package com.gartavex.gartavex.utils;

import java.util.ArrayList;

public class LinkExtractor {

    private static boolean startsWith(CharSequence word, String prefix) {
        int wordLength = word.length();
        int prefixLength = prefix.length();
        if (wordLength < prefixLength) {
            return false;
        }
        for (int i = 0; i < prefixLength; ++i) {
            if (word.charAt(i) != prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isLink(CharSequence word) {
        return startsWith(word, "http://") || startsWith(word, "https://");
    }

    public static CharSequence[] getLinks(CharSequence text) {
        ArrayList<CharSequence> links = new ArrayList<>();

        int length = text.length();

        // split on whitespace and keep the words that start with an http(s) scheme
        for (int i = 0; i < length; ) {
            if (Character.isWhitespace(text.charAt(i))) {
                i += 1;
                continue;
            }
            int j = i;
            while (j < length && !Character.isWhitespace(text.charAt(j))) {
                j += 1;
            }
            CharSequence word = text.subSequence(i, j);
            if (isLink(word)) {
                links.add(word);
            }

            // Scanning resumes at the whitespace after the word, so each character is visited
            // once.
            i = j;
        }

        return links.toArray(new CharSequence[links.size()]);
    }
}
