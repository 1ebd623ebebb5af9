/*
 * Replaces each $(key) in src with mapping's value for that key and copies all other text. For
 * example, "a$(x)b" with x mapped to "1" becomes "a1b". A key absent from the mapping, or an
 * unclosed $( at the end, adds nothing.
 */
package com.gartavex.gartavex.utils;

import java.util.Map;

/**
 * Rewrite $(...) sequences using a mapping.
 */

public class StringRewrite {

  public static String rewrite(String src, Map<String, String> mapping) {
    StringBuilder result = new StringBuilder();
    StringBuilder accum = new StringBuilder();

    boolean accumDollar = false;
    int N = src.length();
    for (int i = 0; i < N; i++) {
      char c = src.charAt(i);
      if (accumDollar) {
        if (c == ')') {
          String replaceWith = mapping.get(accum.toString());
          if (replaceWith != null) {
            result.append(replaceWith);
          }
          accum.setLength(0);
          accumDollar = false;
        } else if (c != '(' || accum.length() > 0) {
          accum.append(c);
        }
      } else {
        if (c == '$') {
          accumDollar = true;
        } else {
          result.append(c);
        }
      }
    }
    return result.toString();
  }
}
