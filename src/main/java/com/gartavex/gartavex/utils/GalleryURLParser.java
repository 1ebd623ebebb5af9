package com.gartavex.gartavex.utils;

/**
 * An `imageUrl` field may hold several URLs separated by whitespace.
 * This extracts only the first one.
 */
public class GalleryURLParser {
	/**
	 * Extracts the first URL from a string that may contain several.
	 *
	 * @param buffer a string that looks like "imageURL-or-whatever"
	 * @return the first URL, or null if none is found
	 */
	public static String extractURL(String buffer) {
		if (buffer == null) {
			return null;
		}

		char [] chars = buffer.toCharArray();
		if (chars.length < 5) {
			return null;
		}

		// Stops 3 short of the end so chars[i+2] stays in range when matching "://".
		for (int i=0; i < chars.length-3; i++) {
			// Whitespace before a scheme means the first token is not a URL, so null is returned
			// rather than looking further.
			if (Character.isSpaceChar(chars[i]) || Character.isWhitespace(chars[i])) {
				return null;
			}

			if (chars[i] == ':' && chars[i+1] == '/' && chars[i+2] == '/') {
				i += 3;
				for (; i < chars.length; i++) {
					if (Character.isSpaceChar(chars[i]) || Character.isWhitespace(chars[i])) {
						return buffer.substring(0, i);
					}
				}
				return buffer;
			}
		}

		return null;
	}
}
