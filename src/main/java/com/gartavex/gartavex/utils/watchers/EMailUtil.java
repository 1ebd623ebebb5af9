/*
 * Checks whether text has the shape of an e-mail address in a single pass over its characters.
 * isValidEMail first reads the local part, either a double-quoted run or a run of letters, digits,
 * dots and allowed punctuation. It then requires an '@' and scans the domain label by label using
 * domainPart. printablePunctuation serves only the unquoted local part, and no state is shared
 * between calls.
 */
package com.gartavex.gartavex.utils.watchers;

public class EMailUtil
{
        /**
         * Accepts ASCII letters, digits and the listed punctuation. '.' and '@' are not in the
         * set, so the caller handles dots itself, and an '@' ends the local-part scan.
         */
        private static boolean printablePunctuation(char ch)
        {
                // letters always pass
                if ((ch >= 'a') && (ch <= 'z'))
                {
                        return true;
                }

                if ((ch >= 'A') && (ch <= 'Z'))
                {
                        return true;
                }
                // numbers always pass
                if ((ch >= '0') && (ch <= '9'))
                {
                        return true;
                }

                if ("!#$%&'*+-/=?^_`{|}~".indexOf(ch) == -1)
                {
                        return false;
                }

                return true;
        }

        public static boolean isValidEMail(CharSequence any)
        {
                @SuppressWarnings("UnusedAssignment")
                char ch = ' ';
                int length;
                int index = 0;
                int ptr = 0;
                boolean gotDot = false;
                boolean badDomain = true;
                boolean precedingPunctuation = false;

                if (any == null)
                {
                        return false;
                }

                length = any.length();

                if (length < 5)
                {
                        // needs at least a@b.c
                        return false;
                }

                ch = any.charAt(index);

                // In a quoted local part the characters inside the quotes are not checked. A
                // backslash makes the loop step over the next character, so an escaped quote does
                // not end the run.
                if (ch == '"')
                {
                        index++;
                        while (index < length)
                        {
                                ch = any.charAt(index);
                                if (ch == '\"')
                                {
                                        index++;
                                        break;
                                }
                                if (ch == '\\')
                                {
                                        // skip the escaped character
                                        index += 2;
                                }
                                else
                                {
                                        index++;
                                }
                        }

                        // Running out of text before the closing quote, or right after it, means
                        // there is no '@'.
                        if (index >= length)
                        {
                                return false;
                        }

                        ch = any.charAt(index);
                        index++;
                        if ('@' != ch)
                        {
                                return false;
                        }
                }
                else
                {
                        // normal and bypass quoted state
                        if (!printablePunctuation(ch))
                        {
                                return false;
                        }
                        index++;

                        // After the first character, dots are accepted anywhere, including several
                        // in a row. The loop stops at the first other character, which must be the
                        // '@'.
                        while (index < length)
                        {
                                ch = any.charAt(index);
                                if (printablePunctuation(ch) || (ch == '.'))
                                {
                                        index++;
                                }
                                else
                                {
                                        break;
                                }
                        }

                        if (index >= length)
                        {
                                return false;
                        }

                        ch = any.charAt(index);
                        index++;
                        if (ch != '@')
                        {
                                return false;
                        }
                }

                // domain part
                badDomain = true;
                // badDomain is true at the start of each label and right after a dot, so a label
                // may not start with '-' or be empty. precedingPunctuation marks a '-' that
                // neither a dot nor the end of the text may follow.
                precedingPunctuation = false;

                // must be checked!
                for (ptr = index; ptr < length; ptr++)
                {
                        ch = any.charAt(ptr);
                        if (ch == '-')
                        {
                                if (badDomain)
                                {
                                        return false;
                                }

                                precedingPunctuation = true;
                        }
                        else if (ch == '.')
                        {
                                if (badDomain)
                                {
                                        return false;
                                }

                                if (precedingPunctuation)
                                {
                                        return false;
                                }

                                // force TLD
                                precedingPunctuation = false;
                                gotDot = true;
                                badDomain = true;
                        }
                        else
                        {
                                // Besides '-' and '.', only ASCII letters and digits are allowed;
                                // anything else, including a second '@', rejects the address.
                                if (!domainPart(ch))
                                {
                                        return false;
                                }

                                precedingPunctuation = false;
                                badDomain = false;
                        }
                }

                // At least one dot is required, and the last label must be non-empty and must not
                // end in '-'.
                if (!gotDot)
                {
                        return false;
                }
                if (badDomain)
                {
                        return false;
                }
                if (precedingPunctuation)
                {
                        return false;
                }

                return true;
        }

        /**
         * Domain labels allow ASCII letters and digits only.
         */
        private static boolean domainPart(char ch)
        {
                // letters always pass
                if ((ch >= 'a') && (ch <= 'z'))
                {
                        return true;
                }
                if ((ch >= 'A') && (ch <= 'Z'))
                {
                        return true;
                }
                // numbers always pass
                return (ch >= '0') && (ch <= '9');
        }
}
