/*
 * Encodings of GSM 03.40 / 03.38 that the PDU parser needs: hex strings of PDUs, semi-octet
 * addresses, packed 7-bit text in the default alphabet and the alphabet of a coding scheme.
 */
package org.welrenix.pduUtils.gsm3040;

public class PduUtils {
	public static final int ALPHABET_GSM = 0;
	public static final int ALPHABET_8BIT = 1;
	public static final int ALPHABET_UCS2 = 2;

	private static final String HEX = "0123456789ABCDEF";

	// GSM 03.38 default alphabet, and its extension table reached through escape (0x1B)
	private static final String GSM_CHARS = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
			+ "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
			+ " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
			+ "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
			+ "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
	private static final String GSM_EXT_CODES = "\n\u0014()/<=>@e";
	private static final String GSM_EXT_CHARS = "\f^{}\\[~]|\u20ac";

	/**
	 * The PDU as the upper-case hex string that modems and the parser use.
	 */
	public static String bytesToPdu(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX.charAt((b >> 4) & 0xf));
			sb.append(HEX.charAt(b & 0xf));
		}
		return sb.toString();
	}

	public static byte[] pduToBytes(String pdu) {
		byte[] bytes = new byte[pdu.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(pdu.substring(i * 2, i * 2 + 2), 16);
		return bytes;
	}

	public static int extractAlphabet(int dcs) {
		if ((dcs & 0x80) == 0)
			return (dcs >> 2) & 3;
		if ((dcs & 0xF0) == 0xF0)
			return (dcs & 4) != 0 ? ALPHABET_8BIT : ALPHABET_GSM;
		if ((dcs & 0xF0) == 0xE0)
			return ALPHABET_UCS2;
		return ALPHABET_GSM;
	}

	/**
	 * Reads the digits of a semi-octet address, low nibble first; a nibble of 0xF fills the last
	 * octet of an odd number of digits.
	 */
	public static String decodeSemiOctets(byte[] data, int offset, int octets) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + octets; i++) {
			int[] nibbles = { data[i] & 0xf, (data[i] >> 4) & 0xf };
			for (int n : nibbles) {
				if (n < 10)
					sb.append((char) ('0' + n));
				else if (n < 15)
					sb.append("*#abc".charAt(n - 10));
			}
		}
		return sb.toString();
	}

	/**
	 * The first septetCount characters packed 7 bits each into data, mapped through the default
	 * alphabet.
	 */
	public static String unpackSeptets(byte[] data, int septetCount) {
		StringBuilder sb = new StringBuilder();
		boolean escape = false;
		for (int i = 0; i < septetCount; i++) {
			int bit = i * 7, index = bit / 8, shift = bit % 8;
			if (index >= data.length)
				break;
			int value = (data[index] & 0xff) >> shift;
			if (shift > 1 && index + 1 < data.length)
				value |= (data[index + 1] & 0xff) << (8 - shift);
			value &= 0x7f;
			if (escape) {
				int ext = GSM_EXT_CODES.indexOf((char) value);
				sb.append(ext >= 0 ? GSM_EXT_CHARS.charAt(ext) : GSM_CHARS.charAt(value));
				escape = false;
			} else if (value == 0x1b) {
				escape = true;
			} else {
				sb.append(GSM_CHARS.charAt(value));
			}
		}
		return sb.toString();
	}
}
