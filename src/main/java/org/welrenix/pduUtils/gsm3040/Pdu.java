/*
 * An SMS transfer-layer PDU (GSM 03.40) as read from the wire: the service centre, the first
 * octet, the other party's address, protocol id, coding scheme and user data; getDecodedText turns
 * the user data into text by its coding scheme.
 */
package org.welrenix.pduUtils.gsm3040;

public abstract class Pdu {
	private int firstOctet;
	String smscAddress;
	String address;
	int protocolIdentifier;
	int dataCodingScheme;
	byte[] userData = new byte[0];
	int userDataLength;

	public int getFirstOctet() {
		return firstOctet;
	}

	public void setFirstOctet(int firstOctet) {
		this.firstOctet = firstOctet;
	}

	/**
	 * True when the user data starts with a header (TP-UDHI).
	 */
	public boolean hasUserDataHeader() {
		return (firstOctet & 0x40) != 0;
	}

	/**
	 * Null when the PDU names no service centre, so the phone's default one is used.
	 */
	public String getSmscAddress() {
		return smscAddress;
	}

	/**
	 * The destination of a submitted message, the sender of a delivered one, the recipient named
	 * in a status report.
	 */
	public String getAddress() {
		return address;
	}

	public int getProtocolIdentifier() {
		return protocolIdentifier;
	}

	public int getDataCodingScheme() {
		return dataCodingScheme;
	}

	public String getDecodedText() {
		int alphabet = PduUtils.extractAlphabet(dataCodingScheme);
		int headerOctets = hasUserDataHeader() && userData.length > 0 ? (userData[0] & 0xff) + 1 : 0;
		if (alphabet == PduUtils.ALPHABET_GSM) {
			String text = PduUtils.unpackSeptets(userData, userDataLength);
			int headerSeptets = (headerOctets * 8 + 6) / 7;
			return text.substring(Math.min(headerSeptets, text.length()));
		}
		int end = Math.min(userDataLength, userData.length);
		int start = Math.min(headerOctets, end);
		if (alphabet == PduUtils.ALPHABET_UCS2) {
			StringBuilder sb = new StringBuilder();
			for (int i = start; i + 1 < end; i += 2)
				sb.append((char) (((userData[i] & 0xff) << 8) | (userData[i + 1] & 0xff)));
			return sb.toString();
		}
		return PduUtils.bytesToPdu(java.util.Arrays.copyOfRange(userData, start, end));
	}
}
