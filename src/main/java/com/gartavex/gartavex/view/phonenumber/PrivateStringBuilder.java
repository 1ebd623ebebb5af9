package com.gartavex.gartavex.view.phonenumber;

/**
 * A string builder implementation that stores an array of characters that
 * grows as needed.
 * <p>
 * Unlike java.lang.StringBuilder, the underlying array of characters is not
 * truncated when data is 'deleted' from the string.
 */
public class PrivateStringBuilder implements CharSequence {

    /**
     * Default storage capacity allocated to the string builder
     */
    static final int DEFAULT_BUFFER_SIZE = 32;

    /**
     * Storage for the character sequence represented by this string builder
     */
    private char[] chars = new char[DEFAULT_BUFFER_SIZE];

    /**
     * Position to append characters to the end of this string builder
     */
    private int pos = 0;

    //Operations

    /**
     * Clears the string builder ready for re-use. The underlying buffer is
     * not wiped, only the append position is reset.
     */
    public void clear() {
        this.pos = 0;
    }

    /**
     * Appends a CharSequence to the string builder
     *
     * @param sequence The sequence of characters we want to add to this builder
     */
    public void append(final CharSequence sequence) {
        // Growth happens only when the combined length exceeds the array, so appends that exactly
        // fill it reuse the buffer; the array never shrinks.
        if ((sequence.length() + length()) > chars.length) {
            // Grow to the next multiple of the default buffer size
            final char[] rval = new char[(sequence.length() + length() + (DEFAULT_BUFFER_SIZE - 1)) &
                    ~(DEFAULT_BUFFER_SIZE - 1)];
            // The whole old array is copied, including characters past pos left behind by clear()
            // or deleteLastCharacter().
            System.arraycopy(chars, 0, rval, 0, chars.length);
            this.chars = rval;
        }
        for (int i = 0; i < sequence.length(); i++) {
            chars[pos++] = sequence.charAt(i);
        }
    }

    /**
     * Appends a single character to the string builder
     *
     * @param ch The character to append to the string builder
     */
    public void append(final char ch) {
        // The single character is wrapped as a one-length sequence so it goes through the same
        // growth check as other appends.
        append(new CharSequence() {

            @Override
            public int length() {
                return 1;
            }

            @Override
            public char charAt(int index) {
                return ch;
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return "";
            }
        });
    }

    /**
     * Deletes the last character from this string builder
     */
    public void deleteLastCharacter() {
        if (pos > 0) pos--;
    }

    /**
     * Provides the string character array with the current length based
     * on the current input pointer position. (Acts like position() on a
     * buffer)
     */
    @Override
    public int length() {
        return pos;
    }

    /**
     * Provides a character at the given index.
     *
     * @param i given index
     * @return the character at the given index.
     */
    @Override
    public char charAt(int i) {
        // Only the live region [0, pos) is readable; stale characters beyond pos stay hidden.
        if (i < 0 || i >= pos) {
            throw new IndexOutOfBoundsException();
        }
        return chars[i];
    }

    /**
     * Provides a sub sequence of characters between the given indices
     *
     * @param start Index to start from
     * @param end Index to end at
     * @return the CharSequence between the given indices
     */
    @Override
    public CharSequence subSequence(int start, int end) {
        if (start < 0 || end < 0 || (start > end) || end > pos) {
            throw new IndexOutOfBoundsException();
        }
        // A new String is made, so later edits to this builder do not change the returned
        // sequence.
        return new String(chars, start, end - start);
    }

    /**
     * Provides a string representation of this string builder
     */
    @Override
    public String toString() {
        // Only the first pos characters are copied, so characters kept after clear() never show.
        return new String(chars, 0, pos);
    }
}
