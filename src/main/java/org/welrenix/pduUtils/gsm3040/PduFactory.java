/*
 * Builds the SMS PDU subclass that matches the message type in a PDU's first octet, then stores
 * that octet on it.
 */
package org.welrenix.pduUtils.gsm3040;

public class PduFactory {

	/**
	 * Clears the bits set in fieldName, so the argument is a mask of bits to drop, not to keep.
	 */
	private static int getFirstOctetField(int firstOctet, int fieldName) {
		return firstOctet & ~(fieldName);
	}

	public static Pdu createPdu(int firstOctet) {
		Pdu pdu;

		// the TP-MTI is held in the two lowest bits of the first octet
		int typeValue = getFirstOctetField(firstOctet, 252);
		// For example, 17 & ~252 = 1 gives SmsSubmitPdu; a value of 3 throws.
		switch (typeValue) {
		case 0:
			pdu = new SmsDeliveryPdu();
			break;
		case 1:
			pdu = new SmsSubmitPdu();
			break;
		case 2:
			pdu = new SmsStatusReportPdu();
			break;
		default:
			throw new RuntimeException("Invalid TP-MTI value: " + typeValue);
		}

		pdu.setFirstOctet(firstOctet);

		return pdu;
	}

}
