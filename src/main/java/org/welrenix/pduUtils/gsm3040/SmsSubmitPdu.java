/*
 * SMS-SUBMIT (TP-MTI 1): a message a phone sends; it carries a message reference and an optional
 * validity period whose format the first octet gives (TP-VPF).
 */
package org.welrenix.pduUtils.gsm3040;

public class SmsSubmitPdu extends Pdu {
	int messageReference;

	public int getMessageReference() {
		return messageReference;
	}

	/**
	 * Octets of the validity period: none, 7 (enhanced), 1 (relative) or 7 (absolute).
	 */
	int getValidityPeriodLength() {
		switch ((getFirstOctet() >> 3) & 3) {
		case 2:
			return 1;
		case 0:
			return 0;
		default:
			return 7;
		}
	}
}
