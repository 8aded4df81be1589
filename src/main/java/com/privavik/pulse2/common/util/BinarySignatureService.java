package com.privavik.pulse2.common.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Content signatures of binary data: equal bytes give equal signatures.
 */
public class BinarySignatureService {

	/**
	 * The SHA-256 digest of the bytes as 64 lower-case hex digits.
	 */
	public static String calculateBinarySignature(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
			return String.format("%064x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
