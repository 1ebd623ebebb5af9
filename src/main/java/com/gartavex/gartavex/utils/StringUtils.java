/*
 * Static helpers that reshape text, either into a lowercase underscore key or into spaced,
 * capitalized words.
 */
package com.gartavex.gartavex.utils;

public class StringUtils {

  public static String normalizeUrl(String url) {
    StringBuilder builder = new StringBuilder();
    int N = url.length();
    boolean foundDigitOrAlpha = false;
    for (int i = 0; i < N; i++) {
      char c = url.charAt(i);
      if (!foundDigitOrAlpha) {
        if (Character.isLetterOrDigit(c)) {
          foundDigitOrAlpha = true;
          builder.append(Character.toLowerCase(c));
        }
      } else if (Character.isLetterOrDigit(c)) {
        builder.append(Character.toLowerCase(c));
      } else {
        builder.append('_');
        foundDigitOrAlpha = false;
      }
    }
    return builder.toString();
  }

  /**
   * Turns each run of hyphens, underscores and spaces into one space and uppercases the first
   * character at the start and after each run, leaving all others unchanged. For example,
   * "work-order__id" gives "Work Order Id".
   */
  public static String desnakifiy(CharSequence url) {
    StringBuilder builder = new StringBuilder();
    int N = url.length();
    boolean capitalize = true;
    boolean added_space = false;
    for (int i = 0; i < N; i++) {
      char c = url.charAt(i);
      if (c == '-' || c == '_' || Character.isSpaceChar(c)) {
        if (!added_space) {
          builder.append(' ');
          added_space = true;
          capitalize = true;
        }
      } else {
        if (capitalize) {
          builder.append(Character.toUpperCase(c));
          capitalize = false;
        } else {
          builder.append(c);
        }
        added_space = false;
      }
    }
    return builder.toString();
  }
}
