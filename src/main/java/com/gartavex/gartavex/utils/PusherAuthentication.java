/*
 * Builds a channel authorization JSON string. It signs "socketId:channelName" with HMAC-SHA256,
 * keyed by a secret taken from Secrets, and hex-encodes the digest in lowercase. It returns
 * {"auth": "<appKey>:<hex>"}.
 */
package com.gartavex.gartavex.utils;

import com.gartavex.gartavex.authtokens.Secrets;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class PusherAuthentication {
	/**
	 * Two characters per byte, high nibble first, so a 32-byte digest becomes 64 hex characters.
	 */
	private static String arrayToString(byte[] a) {
		StringBuilder sb = new StringBuilder();
		for (byte b : a) {
			// The shift sign-extends negative bytes, but toHex keeps only the low four bits: byte
			// 0xA7 gives 'a' and then '7'.
			sb.append(toHex((b >> 4)));
			sb.append(toHex(b));
		}
		return (sb.toString());
	}

	private static char toHex(int nibble) {
		final int n = nibble & 0x0F;
		char ch;

		if (n >= 0 && n <= 9) {
			// 48 and 97 are the character codes of '0' and 'a', so 0–9 map to digits and 10–15 map
			// to a–f.
			ch = (char) (n + 48);
		} else {
			ch = (char) ((n - 10) + 97);
		}

		return (ch);
	}

	public static String generateToken(String channelName, String socketId) throws NoSuchAlgorithmException, JSONException, InvalidKeyException {
		String stringToSign = socketId + ":" + channelName;
		String pusherSecretKey = Secrets.shared().getPusherSecretKey();
		Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
		SecretKeySpec secret_key = new SecretKeySpec(pusherSecretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
		sha256_HMAC.init(secret_key);
		byte[] digest = sha256_HMAC.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));
		String signature = Secrets.shared().getPusherAppKey() + ":" + arrayToString(digest);
		JSONObject json = new JSONObject();
		json.put("auth", signature);
		return json.toString();
	}
}
