/*
 * Gives how many leading characters of a digit string form a code, judged from its first one or
 * two characters. One shared instance holds the set of two-character starts, which is built once.
 */
package com.gartavex.gartavex.view.phonenumber;

import java.util.HashSet;

public class CodePrefix {

    private static final String[] threeprefix = {
           "21", "22", "23", "24", "25", "26", "29",
           "35", "37", "38",
           "42", "50", "59",
           "67", "68", "69",
           "80", "85", "87", "88", "96", "97", "99"
    };

    /**
     * The threeprefix array is declared above this field, so it is filled before the constructor
     * reads it. If the two were swapped, the loop would meet a null array.
     */
    public static final CodePrefix shared = new CodePrefix();

    private HashSet<String> prefixSet;

    private CodePrefix() {
        prefixSet = new HashSet<String>();

        for (String prefix : threeprefix) {
            prefixSet.add(prefix);
        }
    }

    /**
     * For example, "4412" gives 2, "3591" gives 3, "35" gives 0, "7" gives 1 and "5" gives 0.
     */
    public int prefixLength(CharSequence number) {
        int count = number.length();

        if (count == 0) {
            return 0;
        }

        char first = number.charAt(0);

        if (first == '0') {
            return 0;
        } else if (first == '1' || first == '7') {
            return 1;
        }

        if (count == 1) {
            return 0;
        }

        CharSequence firstTwoDigits = number.subSequence(0, 2);

        if (prefixSet.contains(firstTwoDigits.toString())) {
            return count >= 3 ? 3 : 0;
        }

        return 2;
    }

}
