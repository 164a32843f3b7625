/*
 * The MD5 of an app's signing certificates, as lower-case hex, which the signature database
 * records match against.
 */
package com.zenralix.security.service.core.sdk.internal;

import android.content.pm.Signature;

import java.security.MessageDigest;

public class SignatureMD5 {

	/**
	 * Returns null when there is no signature.
	 */
	public static String signatureMD5(Signature[] signatures) {
		if (signatures == null || signatures.length == 0)
			return null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			for (Signature s : signatures)
				md.update(s.toByteArray());
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
